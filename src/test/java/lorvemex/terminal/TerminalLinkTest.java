/*
 * End-to-end tests from the terminal screen through TerminalService to a link: a LoopbackAdapter
 * or a bare loopback server socket for Wi-Fi, and Robolectric's Bluetooth sockets for Bluetooth.
 * setUp points the Wi-Fi prefs at the adapter, openAndConnect clicks Connect and waits for the
 * status, and every app start or stop is passed on through Host. tearDown disconnects when a test
 * leaves a service behind, and it always closes the adapter. Status and terminal text arrive by
 * broadcast, so every check on them waits through Host.waitFor.
 */
package lorvemex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import elm327.LoopbackAdapter;

@RunWith(RobolectricTestRunner.class)
public class TerminalLinkTest {

    private final Host host = new Host();
    private final TerminalPrefs prefs = new TerminalPrefs(host.app);
    private LoopbackAdapter adapter;
    private MainActivity activity;
    private TextView status, terminal;

    @Before
    public void setUp() throws Exception {
        // A new adapter for every test, each on its own port.
        adapter = new LoopbackAdapter();
        prefs.setElmType("wifi");
        prefs.setIp("127.0.0.1");
        prefs.setWifiPort(adapter.getPort());
    }

    @After
    public void tearDown() throws Exception {
        // A non-null service means the test left it running; stopping it here ends its threads
        // before the next test starts.
        if (host.service != null) {
            activity.findViewById(R.id.button_disconnect).performClick();
            host.deliverStop();
        }
        adapter.close();
    }

    private void openAndConnect() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        status = activity.findViewById(R.id.textView_status);
        terminal = activity.findViewById(R.id.textView_terminal);
        activity.findViewById(R.id.button_connect).performClick();
        host.deliverStart();
        // The status starts with "Connected" for both Wi-Fi and Bluetooth, so this helper serves
        // both link types.
        assertTrue(Host.waitFor(() -> status.getText().toString().startsWith("Connected"), 8000));
    }

    private void send(String command) {
        ((EditText) activity.findViewById(R.id.editText_command)).setText(command);
        activity.findViewById(R.id.button_send).performClick();
    }

    @Test
    public void connectAndSendOverWifi() throws Exception {
        openAndConnect();
        assertEquals("Connected (WiFi)", status.getText().toString());
        // Once connected, the service is in the foreground with a notification.
        assertTrue(shadowOf(host.service.get()).getLastForegroundNotification() != null);

        send("");
        // peek leaves the queue untouched; an empty command starts nothing.
        assertNull(shadowOf(host.app).peekNextStartedService());

        send("ATZ");
        host.deliverStart();
        assertTrue(Host.waitFor(() -> terminal.getText().toString().equals("ATZ\n"), 8000));
        // The command reaches the adapter with a carriage return added: "ATZ" goes out as "ATZ\r".
        assertEquals("ATZ\r", adapter.received.get(0));
        // The status shows an optional elapsed-time line and then the command, an arrow and the
        // raw reply, for example "12 ms\nATZ->ATZ\r\r>"; the regex allows the time line to be
        // missing.
        assertTrue(Host.waitFor(() -> status.getText().toString().matches("(\\d+ ms\n)?ATZ->ATZ\r\r>"), 2000));
    }

    @Test
    public void terminalOffKeepsLinkAndHidesReplies() throws Exception {
        openAndConnect();
        // TERMINAL false goes to the running service as a second start intent.
        host.app.startService(new Intent(host.app, TerminalService.class).putExtra("TERMINAL", false));
        host.deliverStart();
        send("ATI");
        host.deliverStart();
        assertTrue(Host.waitFor(() -> status.getText().toString().matches("(\\d+ ms\n)?ATI->ATI\r\r>"), 5000));
        // The reply still reaches the status line, but the terminal stays empty.
        assertEquals("", terminal.getText().toString());
    }

    @Test
    public void commandSentWhileReplyIsReadIsKept() throws Exception {
        // A bare server socket lets the test decide when reply bytes are sent; port 0 picks a free
        // port.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            prefs.setWifiPort(slow.getLocalPort());
            slow.setSoTimeout(5000);
            openAndConnect();
            Socket link = slow.accept();
            link.setSoTimeout(5000);
            InputStream in = link.getInputStream();
            send("ATZ");
            host.deliverStart();
            // readNBytes blocks until all 4 bytes arrive, or fails after the 5-second socket
            // timeout.
            assertEquals("ATZ\r", new String(in.readNBytes(4)));
            // Sent while the reply to ATZ is still outstanding.
            send("ATI");
            host.deliverStart();
            link.getOutputStream().write("ATZ\r\r>".getBytes());
            // ATI is written only after the ATZ reply, and it is not dropped.
            assertEquals("ATI\r", new String(in.readNBytes(4)));
            link.close();
        }
    }

    @Test
    public void disconnectDuringConnectAttemptLetsNextConnectSucceed() throws Exception {
        // A Bluetooth link to an enabled Robolectric adapter, using the default insecure socket
        // type.
        prefs.setElmType("bluetooth");
        prefs.setMacAddress("00:11:22:AA:BB:CC");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        status = activity.findViewById(R.id.textView_status);
        activity.findViewById(R.id.button_connect).performClick();
        host.deliverStart();
        // The attempt then waits a second after cancelling discovery before it connects.
        assertTrue(Host.waitFor(() -> status.getText().toString().equals("Create Insecure Rfcomm Socket.."), 5000));
        activity.findViewById(R.id.button_disconnect).performClick();
        // true shows that a running service was there to stop.
        assertTrue(host.deliverStop());
        // The attempt still connects after the stop, but posts no notification for it.
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two seconds without any notification after the stop.
        assertFalse(Host.waitFor(() -> shadowOf(notifications).size() > 0, 2000));
        // The prefs still choose Bluetooth, so this second connect goes over Bluetooth and must
        // succeed.
        openAndConnect();
        assertEquals("Connected (Bluetooth)", status.getText().toString());
    }

    @Test
    public void disconnectEndsThreadsAndClosesSocket() throws Exception {
        openAndConnect();
        activity.findViewById(R.id.button_disconnect).performClick();
        assertTrue(host.deliverStop());
        // closed counts the adapter's connections that were closed, so 1 means the service closed
        // its socket.
        assertTrue(Host.waitFor(() -> adapter.closed == 1, 3000));
        assertEquals("Terminal service stopped", ShadowToast.getTextOfLatestToast());
        // All threads named TerminalService must be gone within three seconds.
        assertTrue(Host.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("TerminalService")), 3000));
    }

    @Test
    public void silentAdapterResetsLinkAndServiceReconnects() throws Exception {
        // This server never replies, so the read limit decides when the link is dropped.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            prefs.setWifiPort(silent.getLocalPort());
            silent.setSoTimeout(15000);
            openAndConnect();
            Socket first = silent.accept();
            send("ATZ");
            host.deliverStart();
            // The read limit runs out, the link is reset and its socket closed, then it connects again.
            first.setSoTimeout(10000);
            InputStream in = first.getInputStream();
            assertEquals("ATZ\r", new String(in.readNBytes(4)));
            // -1 means the service closed the connection after getting no reply.
            assertEquals(-1, in.read());
            // Accepting the new connection is what lets the service report itself as connected
            // again.
            silent.accept().close();
            first.close();
            // After reconnecting, the status is an elapsed-time line followed by "Connected
            // (WiFi)".
            assertTrue(Host.waitFor(() -> status.getText().toString().matches("\\d+ ms\nConnected \\(WiFi\\)"), 3000));
        }
    }

    @Test
    public void settingsUpdateReloadsRunningService() throws Exception {
        openAndConnect();
        activity.findViewById(R.id.button_settings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        ((EditText) screen.get().findViewById(R.id.editText_port)).setText("35001");
        screen.get().findViewById(R.id.MTK_Rfcomm_Socket).performClick();
        // The service is listed as running, so leaving the screen sends a SETTINGS_UPDATE start
        // intent.
        screen.pause().stop();
        // Delivering that intent makes the running service reload its settings, which shows in its
        // fields.
        TerminalService service = host.deliverStart();
        assertEquals(35001, service.wifiPort);
        assertEquals("MTK_Rfcomm_Socket", service.socketType);
    }

    @Test
    public void bluetoothLinkWithEachSocketTypeSwitchesAdapterOn() throws Exception {
        prefs.setElmType("bluetooth");
        prefs.setMacAddress("00:11:22:aa:bb:cc");
        // The adapter starts off; with reqTurnBluetooth left at 0, the screen does not ask, and
        // the check after connecting shows it is on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        for (String type : new String[]{"Rfcomm_Socket", "Insecure_Rfcomm_Socket", "MTK_Rfcomm_Socket"}) {
            prefs.setSelectedBtConn(type);
            openAndConnect();
            assertEquals("Connected (Bluetooth)", status.getText().toString());
            assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
            // bluetoothSocket is private, so it is read by reflection to reach its Robolectric
            // shadow.
            Field field = TerminalService.class.getDeclaredField("bluetoothSocket");
            field.setAccessible(true);
            ShadowBluetoothSocket socket = Shadow.extract(field.get(host.service.get()));

            send("ATZ");
            host.deliverStart();
            // The sink gives back what the service wrote to the socket.
            InputStream sent = socket.getOutputStreamSink();
            // Exactly four bytes, "ATZ\r", must be written.
            assertTrue(Host.waitFor(() -> available(sent) == 4, 5000));
            byte[] command = new byte[4];
            sent.read(command);
            assertEquals("ATZ\r", new String(command));
            // Feeding the reply makes the terminal show the cleaned line "ATZ".
            socket.getInputStreamFeeder().write("ATZ\r\r>".getBytes());
            assertTrue(Host.waitFor(() -> terminal.getText().toString().equals("ATZ\n"), 5000));

            activity.findViewById(R.id.button_disconnect).performClick();
            // Ending the service every round means the next round's openAndConnect builds a new
            // one with the next socket type.
            host.deliverStop();
        }
    }

    @Test
    public void connectsAtStartWhenSet() throws Exception {
        prefs.setConnectStart(1);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // connectStart set to 1 starts the service from onCreate, with no click.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(TerminalService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("TERMINAL", false));
    }

    @Test
    public void connectAsksToTurnBluetoothOnFirst() throws Exception {
        prefs.setElmType("bluetooth");
        prefs.setReqTurnBluetooth(1);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.button_connect).performClick();
        // The click starts only the enable request; no service is started yet.
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // An OK result for that request is what starts the service.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertTrue(shadowOf(host.app).getNextStartedService().getBooleanExtra("TERMINAL", false));
    }

    @Test
    public void notificationTapOpensTerminalScreen() throws Exception {
        openAndConnect();
        // Sending the foreground notification's content intent opens the terminal screen.
        shadowOf(host.service.get()).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Turns an IOException into -1, so waitFor keeps polling instead of throwing.
     */
    private static int available(InputStream in) {
        try {
            return in.available();
        } catch (java.io.IOException e) {
            return -1;
        }
    }
}
