/*
 * Builds the terminal screen and drives TerminalService only through intents: Connect starts it
 * with TERMINAL set, Send starts it again carrying the typed text, and Disconnect stops it. The
 * service answers by broadcast, and the receiver for those broadcasts is live only from onResume
 * to onPause, so anything sent while the screen is paused is never shown. In onCreate the ad
 * consent question comes before any auto-connect. A Bluetooth-enable request sends the connect
 * through onActivityResult, so the service is never started until the adapter is on.
 */
package lorvemex.terminal;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * The terminal screen. Connect starts TerminalService, Send hands it the typed command, and the
 * service's "lorvemex.terminal.service" broadcasts fill the status line and the terminal text
 * while the screen is shown. The buttons are bound with android:onClick in activity_main.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Only a result for this request code can trigger connect() in onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Created in onCreate before anything reads it; it gives the link type, the Bluetooth and
     * auto-connect flags, and receives the npa flag chosen in the consent dialog.
     */
    private TerminalPrefs prefs;
    TextView statusView, terminalView;
    EditText commandEdit;

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast replaces the status line, so it only ever shows the latest message
            // and never a history.
            statusView.setText(intent.getStringExtra("Data"));
            // TERMINAL_GET comes once for each cleaned reply.
            if (intent.hasExtra("TERMINAL_GET")) {
                // The newline ends each reply on its own line, so the terminal's line count grows
                // by at least one per reply, which the tests wait on.
                terminalView.append(intent.getStringExtra("TERMINAL_GET") + "\n");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        prefs = new TerminalPrefs(this);

        statusView = findViewById(R.id.textView_status);
        terminalView = findViewById(R.id.textView_terminal);
        commandEdit = findViewById(R.id.editText_command);

        // The consent status persists across starts, so once either answer is stored the dialog is
        // skipped on later starts, as AdsTest checks.
        final ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        if (consentInformation.getConsentStatus() == ConsentStatus.UNKNOWN) {
            askAdsConsent(consentInformation);
        }

        // The view argument is unused by onClickConnect, so null is fine. This runs in onCreate,
        // before onResume registers the receiver, so no status from this start can show until the
        // screen resumes.
        if (prefs.getConnectStart() == 1) {
            onClickConnect(null);
        }
    }

    /**
     * Asks once for personalized or non-personalized ads; the answer is stored as the consent
     * status, and the npa flag that AdFragment reads follows it.
     */
    private void askAdsConsent(final ConsentInformation consentInformation) {
        // Not cancelable, so the only ways out are the two buttons, and each one writes the
        // consent status and the npa flag together so the two always agree.
        new AlertDialog.Builder(this)
                .setMessage(R.string.string_consent)
                .setCancelable(false)
                .setPositiveButton(R.string.string_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                        prefs.setAdsNpa(false);
                    }
                })
                .setNegativeButton(R.string.string_non_personalized, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                        prefs.setAdsNpa(true);
                    }
                })
                .show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause; registering anywhere else would leave the
        // receiver unbalanced.
        registerReceiver(serviceReceiver, new IntentFilter("lorvemex.terminal.service"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(serviceReceiver);
    }

    /**
     * With reqTurnBluetooth on, a Bluetooth link and the adapter off, the user is asked to turn
     * Bluetooth on first, and the service starts once it is.
     */
    public void onClickConnect(View v) {
        // Null on a device without Bluetooth; that case skips the enable request and connects
        // directly.
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        // All four conditions must hold, so a Wi-Fi link, the setting at 0 or an adapter that is
        // already on all go straight to connect().
        if (prefs.getReqTurnBluetooth() == 1 && prefs.getElmType().equals("bluetooth")
                && bta != null && !bta.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            // Returning here means no service is started until the user agrees; onActivityResult
            // then starts it.
            return;
        }
        connect();
    }

    private void connect() {
        Intent sIntent = new Intent(this, TerminalService.class);
        // With TERMINAL true the service forwards each reply to the terminal view;
        // TerminalLinkTest shows that false keeps the link but hides the replies.
        sIntent.putExtra("TERMINAL", true);
        startService(sIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user declines or cancels, nothing is started and Connect has to be pressed again.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            connect();
        }
    }

    public void onClickDisconnect(View v) {
        // Stopping the service ends its threads and closes the socket, which TerminalLinkTest
        // checks.
        stopService(new Intent(this, TerminalService.class));
    }

    /** An empty command sends nothing. */
    public void onClickSend(View v) {
        String command = commandEdit.getText().toString();
        if (!command.isEmpty()) {
            Intent sIntent = new Intent(this, TerminalService.class);
            // Each command goes in its own start intent; the receiving instance is the one that
            // Connect started.
            sIntent.putExtra("TERMINAL_SEND", command);
            startService(sIntent);
            // The field is cleared only after the intent is handed off, so a failed send never
            // loses text that was not yet passed on.
            commandEdit.setText("");
        }
    }

    public void onClickSettings(View v) {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
