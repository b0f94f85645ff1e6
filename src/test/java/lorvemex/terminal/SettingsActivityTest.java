/*
 * Checks the settings screen, always opened through the terminal screen's settings control: the
 * first-start defaults, which values are saved when the screen is left and which only when it is
 * clicked, which field values are refused, the paired-device picker, the consent reset, and the
 * update sent to a running service. Each result is read back through a TerminalPrefs on the same
 * application, so what the screen stores is checked directly.
 */
package lorvemex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Host host = new Host();
    private final TerminalPrefs prefs = new TerminalPrefs(host.app);

    /** Opens the settings through the terminal screen's settings control. */
    private ActivityController<SettingsActivity> open() {
        // A fresh terminal screen every time; its consent question stays open but does not block
        // the settings click.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_settings).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, so the fields already show
        // the stored values.
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static void type(SettingsActivity s, int id, String text) {
        ((EditText) s.findViewById(id)).setText(text);
    }

    @Test
    public void firstStartShowsDefaultsAndSavedValuesComeBack() {
        ActivityController<SettingsActivity> screen = open();
        SettingsActivity s = screen.get();
        // The defaults are a Bluetooth link with an insecure RFCOMM socket.
        assertTrue(s.bluetoothRadio.isChecked());
        assertTrue(s.insecureRfcommRadio.isChecked());
        assertEquals("192.168.0.10", text(s, R.id.editText_ip));
        assertEquals("35000", text(s, R.id.editText_port));
        assertEquals("15", text(s, R.id.editText_rec_time));
        // With no adapter picked yet, the label shows only its prefix.
        assertEquals("Adapter: ", text(s, R.id.MacView));
        // The IP field stays hidden while Bluetooth is the link type.
        assertEquals(View.GONE, s.ipEdit.getVisibility());

        type(s, R.id.editText_ip, "10.1.2.3");
        type(s, R.id.editText_port, "35001");
        type(s, R.id.editText_rec_time, "20");
        // Pausing stores the typed fields; destroying the screen makes the next open read them
        // back from storage rather than from the old screen.
        screen.pause().stop().destroy();

        s = open().get();
        assertEquals("10.1.2.3", text(s, R.id.editText_ip));
        assertEquals("35001", text(s, R.id.editText_port));
        assertEquals("20", text(s, R.id.editText_rec_time));
    }

    @Test
    public void linkTypeRadiosSwapFieldsAndSaveOnLeaving() {
        ActivityController<SettingsActivity> screen = open();
        SettingsActivity s = screen.get();
        s.wifiRadio.performClick();
        assertEquals(View.VISIBLE, s.portEdit.getVisibility());
        assertEquals(View.GONE, s.macView.getVisibility());
        // A radio click only swaps the fields; the link type is stored when the screen pauses, as
        // the last assertion shows.
        assertEquals("bluetooth", prefs.getElmType());
        s.bluetoothRadio.performClick();
        assertEquals(View.GONE, s.portEdit.getVisibility());
        // Going back to Bluetooth hides the port again and shows the socket-type radios.
        assertEquals(View.VISIBLE, s.mtkRfcommRadio.getVisibility());
        s.wifiRadio.performClick();
        screen.pause();
        assertEquals("wifi", prefs.getElmType());
    }

    @Test
    public void socketTypeRadioSavedOnLeaving() {
        ActivityController<SettingsActivity> screen = open();
        screen.get().mtkRfcommRadio.performClick();
        // The old socket type stays stored until the pause.
        assertEquals("Insecure_Rfcomm_Socket", prefs.getSelectedBtConn());
        screen.pause();
        assertEquals("MTK_Rfcomm_Socket", prefs.getSelectedBtConn());
    }

    @Test
    public void emptyOrOutOfRangeFieldsKeepStoredValues() {
        prefs.setIp("10.1.2.3");
        prefs.setWifiPort(35001);
        prefs.setTimeReconnect(20);
        ActivityController<SettingsActivity> screen = open();
        SettingsActivity s = screen.get();
        type(s, R.id.editText_ip, "");
        // A port of 0 and a reconnect time of 15 are both refused, so the stored 35001 and 20
        // remain, and an empty IP leaves the stored IP in place.
        type(s, R.id.editText_port, "0");
        type(s, R.id.editText_rec_time, "15");
        screen.pause();
        assertEquals("10.1.2.3", prefs.getIp());
        assertEquals(35001, prefs.getWifiPort());
        assertEquals(20, prefs.getTimeReconnect());

        type(s, R.id.editText_port, "");
        type(s, R.id.editText_rec_time, "");
        // Resuming and pausing again runs another save with the fields as they now stand.
        screen.resume().pause();
        assertEquals(35001, prefs.getWifiPort());
        assertEquals(20, prefs.getTimeReconnect());

        // Too large for an int: kept as well, and the fields after them are still saved.
        type(s, R.id.editText_rec_time, "99999999999");
        type(s, R.id.editText_port, "99999999999");
        // Picked after the bad numbers, so the last assertion shows a refused field does not stop
        // the fields saved after it.
        s.mtkRfcommRadio.performClick();
        screen.resume().pause();
        assertEquals(20, prefs.getTimeReconnect());
        assertEquals(35001, prefs.getWifiPort());
        assertEquals("MTK_Rfcomm_Socket", prefs.getSelectedBtConn());
    }

    @Test
    public void switchesAreStoredAtOnce() {
        SettingsActivity s = open().get();
        // Each click flips a switch and stores it at once, with no pause: from 0 to 1, and the
        // second click on connectStart goes back to 0.
        s.bluetoothSwitch.performClick();
        s.connectStartSwitch.performClick();
        assertEquals(1, prefs.getReqTurnBluetooth());
        assertEquals(1, prefs.getConnectStart());
        s.connectStartSwitch.performClick();
        assertEquals(0, prefs.getConnectStart());
    }

    @Test
    public void pairedDevicePickedIsStoredAndShown() {
        BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        BluetoothDevice second = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(BluetoothAdapter.getDefaultAdapter())
                .setBondedDevices(new LinkedHashSet<>(Arrays.asList(first, second)));
        SettingsActivity s = open().get();
        s.setBluetoothButton.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, dialog.getAdapter().getCount());
        // Each list entry ends with the device's MAC address, which is what gets stored when the
        // entry is picked.
        assertTrue(dialog.getAdapter().getItem(1).toString().endsWith("66:77:88:99:AA:BB"));
        dialog.clickOnItem(1);
        assertEquals("66:77:88:99:AA:BB", prefs.getMacAddress());
        assertEquals("Adapter: 66:77:88:99:AA:BB", text(s, R.id.MacView));
    }

    @Test
    public void pairedDeviceWithoutAdapterShowsToast() {
        // With Bluetooth reported as unsupported, picking a device gives only the toast checked
        // below.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SettingsActivity s = open().get();
        s.setBluetoothButton.performClick();
        assertEquals("(try - NullPointerException) Bluetooth - OFF!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetAdConsent() {
        ConsentInformation consent = ConsentInformation.getInstance(host.app);
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        prefs.setAdsNpa(true);
        SettingsActivity s = open().get();
        s.resetConsentButton.performClick();
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
        assertFalse(prefs.isAdsNpa());
        assertEquals("RESET - OK, Restart App!", ShadowToast.getTextOfLatestToast());
        // The reset control is disabled after one use.
        assertFalse(s.resetConsentButton.isEnabled());
    }

    @Test
    public void leavingTellsOnlyARunningService() {
        open().pause().stop();
        // With no service listed as running, leaving the screen starts nothing.
        assertNull(shadowOf(host.app).getNextStartedService());

        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(host.app, TerminalService.class);
        // Lists the service as running, which is the one condition under which leaving the screen
        // sends an update.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        open().pause().stop();
        Intent update = shadowOf(host.app).getNextStartedService();
        assertEquals(TerminalService.class.getName(), update.getComponent().getClassName());
        // The update is a start intent flagged SETTINGS_UPDATE, so a running service receives it
        // in onStartCommand.
        assertTrue(update.getBooleanExtra("SETTINGS_UPDATE", false));
    }
}
