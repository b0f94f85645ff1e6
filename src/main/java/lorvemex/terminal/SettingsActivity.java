/*
 * Lets the user edit the terminal's connection settings: Bluetooth or Wi-Fi link, Bluetooth socket
 * kind, paired device, IP, port, reconnect time and two on/off options. onCreate loads every value
 * from TerminalPrefs into the widgets; the two switches write straight back on change, while the
 * socket and link choices wait in socketType and connectType until onPause saves them along with
 * the text fields. showBluetoothDevices lists bonded devices and stores the picked MAC at once.
 * onStop, which follows onPause, tells a running TerminalService to reload its settings.
 */
package lorvemex.terminal;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;
import java.util.Set;

public class SettingsActivity extends AppCompatActivity {

    private TerminalPrefs prefs;
    /**
     * Index of the stored MAC among bonded devices, passed to the dialog as its checked item; -1
     * leaves no row checked, and the value changes only when an address matches.
     */
    int selectedDeviceIndex = -1;
    /**
     * Pending socket kind, one of the three radio names; written to prefs only in onPause.
     */
    String socketType;
    /**
     * Pending link type, "bluetooth" or "wifi"; also written only in onPause.
     */
    String connectType;
    TextView macView, wifiIpLabel, wifiPortLabel, bluetoothLabel;
    EditText ipEdit, portEdit, recTimeEdit;
    RadioButton rfcommSocketRadio, insecureRfcommRadio, mtkRfcommRadio, bluetoothRadio, wifiRadio;
    SwitchCompat connectStartSwitch, bluetoothSwitch;
    Button setBluetoothButton, resetConsentButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        prefs = new TerminalPrefs(this);

        // Every lookup here must find its view, since the setters and listeners below use these
        // fields without null checks.
        macView = findViewById(R.id.MacView);
        ipEdit = findViewById(R.id.editText_ip);
        portEdit = findViewById(R.id.editText_port);
        recTimeEdit = findViewById(R.id.editText_rec_time);
        wifiIpLabel = findViewById(R.id.textView24);
        wifiPortLabel = findViewById(R.id.textView23);
        bluetoothLabel = findViewById(R.id.textView_bluetooth);
        rfcommSocketRadio = findViewById(R.id.Rfcomm_Socket);
        insecureRfcommRadio = findViewById(R.id.Insecure_Rfcomm_Socket);
        mtkRfcommRadio = findViewById(R.id.MTK_Rfcomm_Socket);
        bluetoothRadio = findViewById(R.id.radioButton_bluetooth);
        wifiRadio = findViewById(R.id.radioButton_wifi);
        connectStartSwitch = findViewById(R.id.switch2);
        bluetoothSwitch = findViewById(R.id.switch5_request_bluetooth_on_off);
        setBluetoothButton = findViewById(R.id.SetBluetoothButton);
        resetConsentButton = findViewById(R.id.btnGDPRD);
        // Resetting marks consent UNKNOWN and clears the non-personalized flag; the toast asks for
        // a restart, and the button is disabled so the reset runs once per screen.
        resetConsentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConsentInformation consentInformation = ConsentInformation.getInstance(SettingsActivity.this);
                consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                prefs.setAdsNpa(false);
                Toast.makeText(SettingsActivity.this, "RESET - OK, Restart App!", Toast.LENGTH_SHORT).show();
                resetConsentButton.setEnabled(false);
            }
        });
        setBluetoothButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBluetoothDevices();
            }
        });

        macView.setText(getString(R.string.string_adapter_now) + " " + prefs.getMacAddress());
        // Numbers are shown through Integer.toString and parsed back with Integer.parseInt in
        // onPause.
        recTimeEdit.setText(Integer.toString(prefs.getTimeReconnect()));
        ipEdit.setText(prefs.getIp());
        portEdit.setText(Integer.toString(prefs.getWifiPort()));

        // reqTurnBluetooth is stored as 1 for on and 0 for off, the same encoding the listener
        // below writes.
        if (prefs.getReqTurnBluetooth() == 1) {
            bluetoothSwitch.setChecked(true);
        } else {
            bluetoothSwitch.setChecked(false);
        }
        // connectStartSwitch mirrors connect_start (1 means on).
        if (prefs.getConnectStart() == 1) {
            connectStartSwitch.setChecked(true);
        } else {
            connectStartSwitch.setChecked(false);
        }

        socketType = prefs.getSelectedBtConn();
        // connectType drives which fields are shown below; the two blocks show one set and hide
        // the other, and a stored type that is neither string runs neither block, leaving the
        // layout's own visibility.
        connectType = prefs.getElmType();

        // A stored name outside the three cases leaves every socket radio unchecked, yet
        // socketType still holds it and onPause saves it back unchanged.
        switch (socketType) {
            case "Rfcomm_Socket":
                rfcommSocketRadio.setChecked(true);
                break;
            case "Insecure_Rfcomm_Socket":
                insecureRfcommRadio.setChecked(true);
                break;
            case "MTK_Rfcomm_Socket":
                mtkRfcommRadio.setChecked(true);
                break;
            default:
                break;
        }

        // Box Bluetooth or Wifi
        if (connectType.equals("bluetooth")) {
            bluetoothRadio.setChecked(true);
            wifiIpLabel.setVisibility(View.GONE);
            wifiPortLabel.setVisibility(View.GONE);
            ipEdit.setVisibility(View.GONE);
            portEdit.setVisibility(View.GONE);
            setBluetoothButton.setVisibility(View.VISIBLE);
            macView.setVisibility(View.VISIBLE);
            bluetoothLabel.setVisibility(View.VISIBLE);
            insecureRfcommRadio.setVisibility(View.VISIBLE);
            rfcommSocketRadio.setVisibility(View.VISIBLE);
            mtkRfcommRadio.setVisibility(View.VISIBLE);
            bluetoothSwitch.setVisibility(View.VISIBLE);
        }
        if (connectType.equals("wifi")) {
            wifiRadio.setChecked(true);
            wifiIpLabel.setVisibility(View.VISIBLE);
            wifiPortLabel.setVisibility(View.VISIBLE);
            ipEdit.setVisibility(View.VISIBLE);
            portEdit.setVisibility(View.VISIBLE);
            setBluetoothButton.setVisibility(View.GONE);
            macView.setVisibility(View.GONE);
            bluetoothLabel.setVisibility(View.GONE);
            insecureRfcommRadio.setVisibility(View.GONE);
            rfcommSocketRadio.setVisibility(View.GONE);
            mtkRfcommRadio.setVisibility(View.GONE);
            bluetoothSwitch.setVisibility(View.GONE);
        }

        // For bluetoothSwitch
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            // The listeners are attached only after the initial setChecked calls above, so loading
            // the screen does not write values back; each later toggle is saved at once.
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    prefs.setReqTurnBluetooth(1);
                } else {
                    prefs.setReqTurnBluetooth(0);
                }
            }
        });

        // For connectStartSwitch
        connectStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    prefs.setConnectStart(1);
                } else {
                    prefs.setConnectStart(0);
                }
            }
        });

    }

    /**
     * Looks up the view under the clicked view's id; an id outside the three cases keeps
     * socketType as it was but still shows the toast with the button's text.
     */
    public void onClickRadioSelectBlueType(View v) {
        RadioButton rb = findViewById(v.getId());
        switch (rb.getId()) {
            case R.id.Rfcomm_Socket:
                socketType = "Rfcomm_Socket";
                break;
            case R.id.Insecure_Rfcomm_Socket:
                socketType = "Insecure_Rfcomm_Socket";
                break;
            case R.id.MTK_Rfcomm_Socket:
                socketType = "MTK_Rfcomm_Socket";
                break;
        }
        Toast.makeText(getApplicationContext(), rb.getText().toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Follows the same pattern as the socket handler, and each case repeats the visibility
     * settings from onCreate, so a layout change must be made in both places.
     */
    public void onClickRadioSelectTypeConnect(View v) {
        RadioButton rb = findViewById(v.getId());
        switch (rb.getId()) {
            case R.id.radioButton_bluetooth:
                connectType = "bluetooth";
                wifiIpLabel.setVisibility(View.GONE);
                wifiPortLabel.setVisibility(View.GONE);
                ipEdit.setVisibility(View.GONE);
                portEdit.setVisibility(View.GONE);
                setBluetoothButton.setVisibility(View.VISIBLE);
                macView.setVisibility(View.VISIBLE);
                bluetoothLabel.setVisibility(View.VISIBLE);
                insecureRfcommRadio.setVisibility(View.VISIBLE);
                rfcommSocketRadio.setVisibility(View.VISIBLE);
                mtkRfcommRadio.setVisibility(View.VISIBLE);
                bluetoothSwitch.setVisibility(View.VISIBLE);
                break;
            case R.id.radioButton_wifi:
                connectType = "wifi";
                wifiIpLabel.setVisibility(View.VISIBLE);
                wifiPortLabel.setVisibility(View.VISIBLE);
                ipEdit.setVisibility(View.VISIBLE);
                portEdit.setVisibility(View.VISIBLE);
                setBluetoothButton.setVisibility(View.GONE);
                macView.setVisibility(View.GONE);
                bluetoothLabel.setVisibility(View.GONE);
                insecureRfcommRadio.setVisibility(View.GONE);
                rfcommSocketRadio.setVisibility(View.GONE);
                mtkRfcommRadio.setVisibility(View.GONE);
                bluetoothSwitch.setVisibility(View.GONE);
                break;
        }
        Toast.makeText(getApplicationContext(), rb.getText().toString(), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scans every running service, as Integer.MAX_VALUE sets no limit, comparing fully qualified
     * class names; returns false when the ActivityManager is unavailable.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
                if (serviceClass.getName().equals(service.service.getClassName()))
                    return true;
        }
        return false;
    }

    /**
     * An empty field, or one that does not parse as an int, leaves its stored value untouched.
     * TerminalPrefs also drops a reconnect time of 15 or less and a port of 0 or less, so those
     * inputs keep the old values.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.v("setting_terminal", "onPause()  - SettingActivity");

        try {
            if (!recTimeEdit.getText().toString().isEmpty())
                prefs.setTimeReconnect(Integer.parseInt(recTimeEdit.getText().toString()));
        } catch (NumberFormatException e) {
            Log.e("setting_terminal", e.toString());
        }
        // The IP text is saved as typed with no format check; only an empty field is skipped.
        if (!ipEdit.getText().toString().isEmpty())
            prefs.setIp(ipEdit.getText().toString());
        try {
            if (!portEdit.getText().toString().isEmpty())
                prefs.setWifiPort(Integer.parseInt(portEdit.getText().toString()));
        } catch (NumberFormatException e) {
            Log.e("setting_terminal", e.toString());
        }
        // Unlike the text fields, the radio choices are written on every pause, even when
        // unchanged.
        prefs.setSelectedBtConn(socketType);
        prefs.setElmType(connectType);
        Toast.makeText(this, getString(R.string.string_save), Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a single-choice dialog of bonded devices; a null adapter makes getBondedDevices
     * throw, which lands in the NullPointerException handler and shows its toast instead of a
     * dialog.
     */
    public void showBluetoothDevices() {
        String m;
        try {
            // Add the paired devices to the device and MAC lists
            final ArrayList<String> myListDevices = new ArrayList<>();
            // Filled in the same order as myListDevices, so a dialog position is also the index of
            // its MAC here.
            final ArrayList<String> myListMac = new ArrayList<>();
            BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> pairedDevices = bta.getBondedDevices();
            if (pairedDevices.size() > 0) {
                int i = 0;
                for (BluetoothDevice device : pairedDevices) {
                    // Each row shows the name and the address on two lines.
                    myListDevices.add(device.getName() + "\n" + device.getAddress());
                    myListMac.add(device.getAddress());
                    // For example, with the stored MAC on the third bonded device, i is 2 at that
                    // point and that row opens checked.
                    if (prefs.getMacAddress().equals(device.getAddress())) {
                        selectedDeviceIndex = i;
                    }
                    i++;
                }
            }

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.select_dialog_singlechoice, myListDevices.toArray(new String[myListDevices.size()]));
            b.setSingleChoiceItems(arrayAdapter, selectedDeviceIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selection) {
                    dialog.dismiss();
                    // The MAC is read through the list's checked position rather than the
                    // selection argument; in single-choice mode both point to the tapped row.
                    ListView lw = ((AlertDialog) dialog).getListView();
                    String m = myListMac.get(lw.getCheckedItemPosition());
                    // Saved immediately, unlike the other settings, which wait for onPause.
                    prefs.setMacAddress(m);
                    macView.setText(getString(R.string.string_adapter_now) + " " + m);
                    onResume();
                }
            });

            // The title falls back to the off message unless the adapter exists and is enabled.
            m = "Bluetooth - OFF!";
            if (bta != null && bta.isEnabled()) {
                m = getString(R.string.string_select_elm327);
            }
            b.setTitle(m);
            b.show();

            try {
                // bta is non-null here, since getBondedDevices above would already have thrown;
                // this check only adds a toast.
                if (!bta.isEnabled()) {
                    Toast.makeText(this, "Bluetooth - OFF!", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("setting_terminal", e.toString());
            }

            // Stops any discovery in progress; it runs after the dialog opens because show does
            // not block.
            bta.cancelDiscovery();

        } catch (NullPointerException e) {
            Log.d("setting_terminal", "SettingActivity.ShowBluetooth() - (NullPointerException ): " + e.toString());
            m = "(try - NullPointerException) Bluetooth - OFF!";
            Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.d("setting_terminal", "SettingActivity.ShowBluetooth() - (Exception): " + e.toString());
            m = "(try - Exception) Bluetooth - OFF!";
            Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onStop follows onPause, so the values saved there are already stored when the service is
        // told to update.
        if (isServiceRunning(TerminalService.class)) {
            Intent sIntent = new Intent(this, TerminalService.class);
            sIntent.putExtra("SETTINGS_UPDATE", true);
            // startService on a running service delivers this intent to it rather than creating a
            // second instance.
            startService(sIntent);
        }
    }
}
