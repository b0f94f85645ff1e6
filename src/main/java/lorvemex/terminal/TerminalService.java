/*
 * Runs as a foreground Android service that keeps a Bluetooth RFCOMM or TCP link to a device open,
 * sends it text commands and passes its replies to the app by broadcast. The first onStartCommand
 * starts ConnectThread, which starts ServiceWorker and then loops: whenever the disconnected flag
 * is set, it closes the old streams, opens a new link and starts a ConnectedThread for I/O, then
 * waits the configured reconnect delay. ConnectedThread takes commands from pendingCommand, writes
 * each one with a carriage return and reads bytes up to a '>' prompt, then hands the reply to
 * messageHandler, which cleans it into receivedData and terminalOutput. ServiceWorker broadcasts
 * status, timing and replies every 100 ms. The threads share plain fields and boolean flags, and
 * resetConnection and onDestroy end their loops by changing those flags.
 */
package lorvemex.terminal;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.UUID;

public class TerminalService extends Service{

    /**
     * Latest reply after the handler's cleanup, with the prompt removed and line breaks and space
     * runs collapsed; ServiceWorker broadcasts it on every tick as DataInputStream.
     */
    String receivedData;
    /**
     * Status text for ServiceWorker, written by the connect loop, the Bluetooth socket setup and
     * the handler; each write replaces the previous text.
     */
    String statusMessage = "";
    /**
     * Single-slot outbox filled by a TERMINAL_SEND extra and emptied by ConnectedThread; a second
     * command that arrives before the first is taken replaces it.
     */
    String pendingCommand = "";
    /**
     * Reply waiting to be broadcast once as TERMINAL_GET; it is set only while terminalOn is true
     * and cleared by ServiceWorker after it is sent.
     */
    String terminalOutput = "";

    /**
     * Compared against "bluetooth" and "wifi"; with any other value the connect loop opens nothing
     * and stays disconnected.
     */
    String connectionType = "bluetooth";
    /**
     * Selects one of three Bluetooth socket factories in connectBluetooth; a value that matches
     * none leaves no socket, so every attempt fails.
     */
    String socketType = "";

    BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice remoteDevice;
    private Socket wifiSocket;
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;
    private InputStream inputStream;

    private TerminalPrefs preferences;

    /**
     * Service record UUID passed to both UUID-based RFCOMM socket factories.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Started from ConnectThread.run, not here, so broadcasting begins when the connect loop
     * begins.
     */
    private Thread workerThread = new Thread(null, new ServiceWorker(), "TerminalService");
    private ConnectThread connectThread = new ConnectThread();
    /**
     * The current I/O thread; the connect loop joins it before opening a new link, so a new I/O
     * thread starts only after the old one has ended.
     */
    private static Thread dataThread;

    /**
     * Seconds between passes of the connect loop, read again from preferences on each pass; 0
     * makes the loop retry with no pause.
     */
    int retryDelaySeconds;
    /**
     * Count of read exceptions since the last good reply; the second one resets the link, and a
     * delivered reply sets it back to 0.
     */
    int errorCount = 0;

    /**
     * Wait budget for the first reply byte, counted in 2 ms polls, so 2000 allows at least about 4
     * s.
     */
    int readTimeout = 2000;
    /**
     * Number of replies that timed out; readData resets the link as soon as it reaches 1.
     */
    int timeoutCount = 0;
    int wifiPort;

    /**
     * lastSendTime is stamped when sendData starts, and responseTime is the milliseconds from then
     * to the end of readData; 0 means no value, and ServiceWorker then leaves the time out of its
     * status.
     */
    long lastSendTime, responseTime;

    String wifiHost;

    /**
     * Keeps ServiceWorker broadcasting; only onDestroy clears it.
     */
    boolean serviceRunning = true;
    /**
     * Keeps the connect loop running; only onDestroy clears it.
     */
    boolean connectLoopRunning = true;
    /**
     * True while there is no usable link; the connect loop reconnects on each pass where it is
     * set, and receivers get it as RepeatConnect.
     */
    boolean disconnected = true;
    /**
     * Set to cut the connect loop's wait short; the loop clears it at the start of each pass.
     */
    boolean interruptRequested = false;
    boolean paused = false;
    /**
     * Keeps ConnectedThread's send loop running; resetConnection and onDestroy clear it.
     */
    boolean connected = true;
    /**
     * Decides whether replies are copied into terminalOutput; the TERMINAL extra toggles it.
     */
    boolean terminalOn = true;
    boolean settingsChanged = false;
    /**
     * Guards the one-time start in onStartCommand, because start() on the same Thread object a
     * second time throws IllegalThreadStateException.
     */
    boolean firstStart = true;

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the main thread's
     * looper; readData posts replies to it, and ServiceWorker locks on it while it takes
     * terminalOutput.
     */
    static Handler messageHandler;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven only through onStartCommand intents; returning null refuses
        // binding.
        return null;
    }

    @SuppressLint({"HandlerLeak", "ClickableViewAccessibility"})
    @Override
    public void onCreate() {
        super.onCreate();

        // loadSettings reads from preferences, so this must be created first.
        preferences = new TerminalPrefs(this);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        loadSettings();

        messageHandler = new Handler() {
            // Synchronized on the handler object, the same lock ServiceWorker holds while it reads
            // and clears terminalOutput, so storing a reply and handing it over cannot interleave.
            public synchronized void handleMessage(final Message msg) {
                // Cleared on every message, so a message with any other code leaves the status
                // line empty.
                statusMessage = "";

                // Code that readData uses for a finished reply; obj is a two-element array holding
                // the sent command and the raw reply text.
                if (msg.what == 99999999) {
                    String[] command_data = (String[]) msg.obj;
                    String command = command_data[0];

                    receivedData = command_data[1];

                    // The status line keeps the raw reply from before the cleanup below.
                    statusMessage = command + "->" + receivedData;

                    // Example: reply "OK\r\r>" loses '>', its two CRs become two spaces giving "OK
                    // ", the collapsing gives "OK " and trim gives "OK".
                    receivedData = receivedData.replaceAll(">", "");
                    receivedData = receivedData.replace('\r', ' ');
                    receivedData = receivedData.replace('\n', ' ');

                    // Four, then three, then two spaces become one; five spaces, for example,
                    // become two after the first pass and one after the last.
                    receivedData = receivedData.replaceAll("    ", " ");
                    receivedData = receivedData.replaceAll("   ", " ");
                    receivedData = receivedData.replaceAll("  ", " ");
                    receivedData = receivedData.trim();

                    // With the terminal off, the reply still reaches receivedData but is not
                    // queued for TERMINAL_GET.
                    if (terminalOn) terminalOutput = receivedData;
                }
            }
        };
    }

    @Override
    public void onDestroy() {

        log(1, "d", "Request -> (TerminalService STOP)..");

        // These flags are what end the loops: connected stops the I/O thread, interruptRequested
        // and connectLoopRunning end the connect loop after its current step, and serviceRunning
        // stops ServiceWorker.
        interruptRequested = true;
        connected = false;
        connectLoopRunning = false;
        serviceRunning = false;
        disconnected = true;

        try {
            String s = "onDestroy: THREAD_DATA_READWRITE == null";
            // The interrupts only wake threads from sleep or join; each thread logs the
            // InterruptedException and leaves through its flag.
            if (dataThread != null) {
                s = "onDestroy: THREAD_DATA_READWRITE.interrupt() - OK";
                dataThread.interrupt();
            }
            log(1, "d", s);
        } catch (Exception e) {
            log(0, "e", "Exception!!! - onDestroy() - THREAD_DATA_READWRITE.interrupt(): " + e.toString());
        }

        try {
            String s = "onDestroy: THREAD_CALCULATION == null";
            if (workerThread != null) {
                s = "onDestroy: THREAD_CALCULATION.interrupt() - OK";
                workerThread.interrupt();
            }
            log(1, "d", s);
        } catch (Exception e) {
            log(0, "e", "Exception!!! - onDestroy() - THREAD_CALCULATION.interrupt(): " + e.toString());
        }

        try {
            String s = "onDestroy: THREAD_CONNECT.interrupt() == null";
            if (connectThread != null) {
                s = "onDestroy: THREAD_CONNECT.interrupt() - OK";
                connectThread.interrupt();
            }
            log(1, "d", s);
        } catch (Exception e) {
            log(0, "e", "onDestroy: - THREAD_CONNECT.interrupt() - Exception: " + e.toString());
        }

        try {
            // stopForeground(true) also removes the ongoing notification.
            stopSelf();
            stopForeground(true);
        } catch (Exception e) {
            log(0, "e", "Destroy() -> TerminalService");
        }

        try {
            Toast.makeText(TerminalService.this, getString(R.string.string_service_olivia_stop), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            log(0, "e", "BadTokenException Toast: " + e.toString());
        }

        log(0, "d", "ServiceTerminal -> Destroy() -> OK");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // ConnectThread is one Thread object, so it is started only on the first command; later
        // intents only update fields.
        if (firstStart) {
            // createNotification also posts under 987655, so every later status notification
            // replaces this foreground one.
            startForeground(987655,  createNotification(getString(R.string.string_start_service), false));

            connectionType = preferences.getElmType();

            connectThread.start();
            firstStart = false;
        }

        // The extras are independent, and one intent may carry several; a new host, port or link
        // type takes effect on the next connect attempt.
        if (intent.hasExtra("SETTINGS_UPDATE")) {
            settingsChanged = intent.getBooleanExtra("SETTINGS_UPDATE", false);
            log(1, "d", "SETTINGS_UPDATE: " + settingsChanged);
        }

        if (intent.hasExtra("TERMINAL")) {
            terminalOn = intent.getBooleanExtra("TERMINAL", false);
            log(1, "d", "TERMINAL: " + terminalOn);
        }

        if (intent.hasExtra("TERMINAL_SEND")) {
            // Replaces any command that ConnectedThread has not yet taken.
            pendingCommand = intent.getStringExtra("TERMINAL_SEND");
        }

        if (settingsChanged) {
            loadSettings();
            settingsChanged = false;
        }
        // START_REDELIVER_INTENT makes the system restart a killed service and deliver the last
        // intent again.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Builds a notification that opens MainActivity, posts it under id 987655 and returns it;
     * isMusic adds a sound and vibration, which only the successful-connect notice asks for.
     */
    private Notification createNotification(String text, boolean isMusic) {
        String channelId = "lorvemex.terminalservice";

        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new copy.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates it on each
        // call.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = null;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist from Android 8.0; creating a channel with an existing id again does not
        // add a second one, so repeated calls keep a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "terminal";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setShowBadge(false);
            mChannel.setSound(null, null);
            if(notificationManager != null){
                try {
                    notificationManager.createNotificationChannel(mChannel);
                } catch (Exception e) {
                    log(0, "e", "createNotificationChannel: Exception() " + e.toString());
                }
            }
        }

        builder = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("Terminal")
                .setContentText(text)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);

        Notification notification = null;

        boolean setMusic = false;

        if (isMusic) {

            // The sound comes from a raw resource in the app's own package; before Android 8.0,
            // sound and vibration are set directly on the built notification.
            Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/raw/notification_sound");
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setSound(alarmSound);
                    builder.setVibrate(new long[]{1000L});
                    notification = builder.build();
                } else {
                    notification = builder.build();
                    notification.sound = alarmSound;
                    notification.defaults = Notification.DEFAULT_VIBRATE;
                }
                setMusic = true;
            } catch (Exception ignored) {
            }
        }

        // If building with sound threw, a plain notification is built instead.
        if (!setMusic)
            notification = builder.build();

        if(notificationManager != null) {
            try {
                // Same id as startForeground, so this call also refreshes the foreground
                // notification.
                notificationManager.notify(987655, notification);
            } catch (Exception e) {
                log(0, "e", "notificationManager.notify: Exception() " + e.toString());
            }
        }

        return notification;
    }

    /**
     * Reads link type, Wi-Fi host and port, and Bluetooth socket type; connectBluetooth reads the
     * Bluetooth address fresh on each attempt instead.
     */
    private void loadSettings() {
        connectionType = preferences.getElmType();
        wifiHost = preferences.getIp();
        wifiPort = preferences.getWifiPort();
        socketType = preferences.getSelectedBtConn();
    }

    private int getNotificationIcon() {
        // Both branches return the same icon.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            return R.mipmap.terminal;
        } else {
            return R.mipmap.terminal;
        }
    }

    /**
     * Connection supervisor: it opens links, starts one I/O thread per link and decides when to
     * retry, and its synchronized methods share its own monitor with ConnectedThread's final
     * closeSockets call.
     */
    private class ConnectThread extends Thread {

        @Override
        public void run() {

            String network_type;

            log(0, "d", "Start -> TerminalService");

            try {
                // Broadcasting starts with the connect loop; if the start fails, the error is only
                // logged.
                workerThread.start();
            } catch (Exception e) {
                log(0, "e", "TerminalService THREAD_CALCULATION.start: " + e.toString());
            }

            createNotification(getString(R.string.string_connect_fon), false);

            //Init Bluetooth

            if(connectionType.equals("bluetooth")){

                try {
                    // The adapter is enabled only if it is off, with 5 s allowed for the radio to
                    // come up; a null adapter throws here and is logged, and the loop later
                    // reports it in the status text.
                    if(!bluetoothAdapter.isEnabled()){

                        bluetoothAdapter.enable();

                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                            log(0, "e", "ConnectThread -  btAdapter.enable() ->sleep(5000);: " + e.toString());
                        }
                    }
                } catch (Exception e) {
                    Log.e("service_terminal", e.toString() + "   btAdapter.enable();");
                }
            }


            while (connectLoopRunning) {

                // Read on every pass, so a changed reconnect delay applies from the next wait.
                retryDelaySeconds = preferences.getTimeReconnect();
                interruptRequested = false;
                // network_type is only a suffix for the status text, naming the link and the
                // Bluetooth state.
                network_type = "";

                if (connectionType.equals("wifi")) {
                    network_type = " (WiFi)";
                }

                if (connectionType.equals("bluetooth")) {
                    try {
                        if (bluetoothAdapter == null) {
                            network_type = "\n(Bluetooth -> NULL)";
                        } else {
                            if (bluetoothAdapter.isEnabled()) {
                                network_type = " (Bluetooth)";
                            } else {
                                network_type = "\n(Bluetooth -> OFF!!!)";
                            }
                        }
                    } catch (Exception e) {
                        network_type = " (Bluetooth) " + e.toString();
                    }
                }

                // A reconnect happens only when no link exists; with a live link the pass only
                // waits.
                if (disconnected) {
                    createNotification(getString(R.string.string_connecting), false);

                    boolean connect_ok = false;
                    statusMessage = getString(R.string.string_connecting);

                    if (dataThread != null) {
                        try {
                            log(0, "d", "THREAD_DATA_READWRITE.join(): " + dataThread.getState().toString());
                            // Waits for the previous I/O thread to end; it ends once connected is
                            // false, which resetConnection clears before it sets disconnected.
                            dataThread.join();
                        } catch (Exception e) {
                            log(0, "e", "reset_connection() ->  THREAD_DATA_READWRITE.join(): " + e.toString());
                        }
                    }

                    // Streams and socket left from the last link are closed before new ones are
                    // opened.
                    closeSockets();

                    if (connectionType.equals("bluetooth")) {
                        connect_ok = connectBluetooth();
                    }

                    if (connectionType.equals("wifi")) {
                        connect_ok = connectWifi();
                    }

                    // A failed attempt keeps disconnected set, so the wait below counts down and
                    // the next pass tries again.
                    if (!connect_ok) {

                        statusMessage = getString(R.string.string_error_connect) + network_type;
                        disconnected = true;

                    } else {

                        try {
                            // Set before the I/O thread starts, because its send loop exits as
                            // soon as it sees false. Once onDestroy has run it stays false, so
                            // that thread only closes the new socket and ends, and no notification
                            // is posted below.
                            connected = connectLoopRunning;
                            // A new Thread is created for each link because a finished Thread
                            // cannot be started again.
                            dataThread = new Thread(new ConnectedThread());
                        } catch (Exception e) {
                            log(0, "e", "THREAD_DATA_READWRITE = new ConnectedThred(): " + e.toString());
                            connected = false;
                        }

                        disconnected = false;

                        try {
                            dataThread.start();
                        } catch (Exception e) {
                            log(0, "e", "THREAD_DATA_READWRITE.Start Exception: " + e.toString());
                        }

                        log(0, "d", getString(R.string.string_connect_ok) + network_type);
                        if (connectLoopRunning) createNotification(getString(R.string.string_connect_ok), true);

                        statusMessage = getString(R.string.string_connect_ok) + network_type;
                    }

                }

                try {
                    log(1, "d", "CONNECTED:" + !disconnected + " | SLEEP(" + retryDelaySeconds * 1000 + ")");
                } catch (Exception e) {
                    log(0, "e", "mmInStream.available -> Exception: " + e.toString());
                }

                try {

                    // While disconnected, the wait shows a countdown; with a 5 s delay the status
                    // reads 4, 3, 2, 1 and then 0, one step per second, and interruptRequested
                    // ends it early.
                    if (disconnected) {
                        int i = retryDelaySeconds;
                        while (i != 0) {
                            i--;

                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                log(0, "e", "ConnectThread ->Sleep(1000)-1: " + e.toString());
                            }
                            statusMessage = getString(R.string.string_error_repeat_connect) + ": " + i + " " + getString(R.string.string_sec) + network_type;

                            if (interruptRequested) {
                                break;
                            }
                        }
                    }else {
                        // With a live link the pass only sleeps; resetConnection sets
                        // interruptRequested, so a dropped link is retried at once instead of
                        // after the full delay.
                        for (int i = retryDelaySeconds; i != 0; i--) {
                            try {
                                sleep(1000);
                            } catch (InterruptedException e) {
                                log(0, "e", "ConnectThread ->Sleep(1000)-2: " + e.toString());
                            }

                            if (interruptRequested) {
                                break;
                            }
                        }
                    }

                } catch (Exception e) {
                    log(0, "e", "1486 " + e.toString());
                }
            }
        }
        /**
         * Synchronized on the ConnectThread object, the same lock closeSockets takes, so closing
         * and opening do not overlap.
         */
        private synchronized boolean connectBluetooth() {
            // The streams are cleared first, so a failed attempt leaves none from the previous
            // link.
            inputStream = null;
            outputStream = null;

            try {

                String btAddress = "00:00:00:00:00:00";

                if (!preferences.getMacAddress().isEmpty()) {
                    // Upper-cased because BluetoothAdapter.getRemoteDevice accepts only upper-case
                    // hex addresses and throws otherwise.
                    btAddress = preferences.getMacAddress().toUpperCase();
                }

                remoteDevice = bluetoothAdapter.getRemoteDevice(btAddress);

                log(0, "d", "NAME: " + remoteDevice.getName() + " | MAC: " + remoteDevice.getAddress() + " | Bluetooth_ON: " + bluetoothAdapter.isEnabled());

            } catch (Exception e) {
                // If this throws, remoteDevice keeps its earlier value or stays null, and with
                // null the socket creation below throws and the attempt fails.
                log(0, "e", "Exception -> btAdapter.getRemoteDevice(" + preferences.getMacAddress() + ") : " + e.toString());
            }

            BluetoothSocket socket = null;

            if (socketType.equals("Rfcomm_Socket")) {
                try {
                    // Secure variant: the connection requires an authenticated link key.
                    socket = remoteDevice.createRfcommSocketToServiceRecord(sppUuid);
                    log(0, "d", "Create Rfcomm Socket..");
                    statusMessage = "Create Rfcomm Socket..";
                } catch (Exception e) {
                    log(0, "e", "Create Rfcomm Socket create Exception: " + e.toString());
                }
            }

            if (socketType.equals("Insecure_Rfcomm_Socket")) {
                try {
                    // Insecure variant: the link is made without an authenticated link key.
                    socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
                    log(0, "d", "Create Insecure Rfcomm Socket..");
                    statusMessage = "Create Insecure Rfcomm Socket..";
                } catch (Exception e) {
                    log(0, "e", "Create Insecure Rfcomm Socket Exception: " + e.toString());
                }
            }

            if (socketType.equals("MTK_Rfcomm_Socket")) {
                try {
                    // The hidden createRfcommSocket(int) is reached through reflection and opens
                    // RFCOMM channel 1 directly, with no UUID service lookup.
                    final Class<?> clazz = remoteDevice.getClass();
                    final Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};
                    final Method method = clazz.getMethod("createRfcommSocket", paramTypes);

                    socket = (BluetoothSocket) method.invoke(remoteDevice, 1);
                    statusMessage = "CreateRfcommSocket MTK..";
                    log(0, "d", "CreateRfcommSocket MTK..");
                } catch (final Exception e) {
                    log(0, "e", "CreateRfcommSocket MTK() Exception: " + e.toString());
                }
            }

            // Kept in the field so closeSockets can close it; if it is null, connect() below
            // throws and the attempt returns false.
            bluetoothSocket = socket;

            try {
                log(0, "d", "cancelDiscovery()");
                // Discovery is cancelled and 1 s is allowed before connecting, because an active
                // scan slows a Bluetooth connection.
                bluetoothAdapter.cancelDiscovery();
                try {
                    sleep(1000);
                } catch (InterruptedException e) {
                    Log.d("service_terminal", "cancelDiscovery() -> sleep() -> connect:" + e.toString());
                }
            } catch (Exception e) {
                log(0, "e", "Exception -> btAdapter.cancelDiscovery(): " + e.toString());
            }

            try {
                bluetoothSocket.connect();
                try {
                    log(0, "d", "Create Bluetooth InOutStream()..");
                    inputStream = bluetoothSocket.getInputStream();
                    outputStream = bluetoothSocket.getOutputStream();
                    // Returns true only when both streams exist, and the caller then starts the
                    // I/O thread on them.
                    if (inputStream != null && outputStream != null) {
                        return true;
                    }
                    log(0, "e", "btSocket.connect() ->  mmInStream || mmOutStream == null");
                    return false;
                } catch (Exception e) {
                    log(0, "e", "Create Bluetooth InOutStream() -> Exception:" + e.toString());
                    return false;
                }
            } catch (Exception e) {
                log(0, "e", "btSocket.connect() ->  Exception: " + e.toString());
                return false;
            }
        }
        private synchronized boolean connectWifi() {
            wifiSocket = null;
            inputStream = null;
            outputStream = null;

            try {
                wifiSocket = new Socket();
                // bind(null) takes an ephemeral local address and port, and connect gives up after
                // 500 ms.
                wifiSocket.bind(null);
                wifiSocket.connect(new InetSocketAddress(wifiHost, wifiPort), 500);

                try {
                    log(0, "d", "Create WiFi InOutStream..");
                    inputStream = wifiSocket.getInputStream();
                    outputStream = wifiSocket.getOutputStream();

                    if (inputStream != null && outputStream != null) {
                        return true;
                    }
                    log(0, "e", "wifi.connect() ->  mmInStream || mmOutStream == null");
                    return false;
                } catch (Exception e) {
                    log(0, "e", "Create WiFi InOutStream -> Exception:" + e.toString());
                    return false;
                }
            } catch (Exception e) {
                log(0, "e", "WiFiSocket.connect() -> Exception: " + e.toString());
                return false;
            }
        }
        /**
         * Closes the streams first, then only the socket that matches connectionType at the time
         * of the call.
         */
        private synchronized void closeSockets() {

            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                log(0, "e", "socket_close() -> Exception -> mm_In_Out_Stream.close(): " + e.toString());
            }

            if (connectionType.equals("wifi")) {
                try {
                    if (wifiSocket != null) {
                        wifiSocket.close();
                    }
                } catch (final Exception e) {
                    log(0, "e", "socket_close() -> Exception -> wifi_socket close(): " + e.toString());
                }
            }

            if(connectionType.equals("bluetooth")) {
                try {
                    if (bluetoothSocket != null) {
                        bluetoothSocket.close();
                    }
                } catch (Exception e) {
                    log(0, "e", "socket_close() ->Exception -> bluetooth_socket close(): " + e.toString());
                }
            }

        }
    }

    /**
     * Broadcast loop on its own thread, which gives the app a snapshot of the shared fields about
     * ten times a second until serviceRunning is cleared.
     */
    class ServiceWorker implements Runnable {
        String data = "";

        @Override
        public void run() {
            while (serviceRunning) {

                // A known response time comes first, then the unit string, then the status line
                // after a newline.
                if(responseTime != 0)
                    data = responseTime + " " + getString(R.string.string_ms) + "\n" + statusMessage;
                else
                    data = statusMessage;

                Intent intent = new Intent("lorvemex.terminal.service");

                try {

                    intent.putExtra("Data", data.trim());

                    // Terminal output is handed over once and then cleared, under the handler's
                    // lock so that a reply stored in between is kept, while DataInputStream
                    // repeats the latest cleaned reply on every tick.
                    synchronized (messageHandler) {
                        if (!terminalOutput.isEmpty()) {
                            intent.putExtra("TERMINAL_GET", terminalOutput);
                            terminalOutput = "";
                        }
                    }

                    intent.putExtra("DataInputStream", receivedData);

                    // True tells receivers that no link is open.
                    intent.putExtra("RepeatConnect", disconnected);

                    // Sent as the implicit action "lorvemex.terminal.service", so every receiver
                    // registered for it gets each tick.
                    sendBroadcast(intent);

                } catch (final Exception e) {
                    e.printStackTrace();
                }

                try {
                    // Sets the rate to about ten broadcasts per second.
                    Thread.sleep(100);
                } catch (final InterruptedException e) {
                    log(0, "e", "InterruptedException -> ServiceWorker() -> sleep(100): " + e.toString());
                }
            }
        }
    }

    /**
     * I/O loop for one link: it sends one queued command at a time, reads its reply, and closes
     * the streams when connected is cleared.
     */
    private class ConnectedThread implements Runnable {
        /**
         * Skips waits of zero or less; synchronized on this ConnectedThread instance, the same
         * lock sendData and readData hold, so these calls re-enter it freely.
         */
        private synchronized void sleepMillis(int milli) {

            if (milli > 0) {
                try {
                    Thread.sleep(milli);
                } catch (final InterruptedException e) {
                    log(0, "e", "InterruptedException -> Thread_Sleep(): " + e.toString());
                }
            }
        }
        @Override
        public void run() {

            // The first pass waits 1000 ms after the link opens; later idle passes poll every 100
            // ms.
            int sleep = 1000;

            outer:
            while (true) {
                sleepMillis(sleep);

                // Send queued commands back to back; wait only when nothing is pending
                while (connected) {
                    // With nothing queued, control goes back to the outer loop to sleep 100 ms and
                    // check again.
                    if (pendingCommand.isEmpty()) {
                        sleep = 100;
                        continue outer;
                    }
                    String command = pendingCommand;
                    pendingCommand = "";
                    sendData(command);
                }
                // Reached only when connected is false, which ends the thread.
                break;
            }

            // Closes the streams of the link this thread used, under ConnectThread's lock.
            connectThread.closeSockets();
            log(0, "d", "THREAD_DATA_READWRITE.STOPPED");
        }
        private synchronized void sendData(String command) {

            // Stamped on every call, even for paused or empty commands, so responseTime always
            // measures from the latest call.
            lastSendTime = System.currentTimeMillis();

            // A set paused flag uses up one call: it waits 2 s, clears itself and sends nothing.
            // The caller has already cleared pendingCommand, so that command is dropped.
            if (!disconnected) {
                if (paused) {
                    log(0, "d", "STOPPED -> PAUSE");
                    sleepMillis(2000);
                    paused = false;
                } else {

                    if(!command.isEmpty()) {

                        // The command ends with a carriage return; getBytes uses the platform
                        // default charset.
                        byte[] buffer_instr = (command + "\r").getBytes();

                        log(0, "d", "SEND_DATA: |" + command + "|");

                        try {
                            // A failed write is only logged, and readData still waits for a reply,
                            // so the timeout there resets the link.
                            outputStream.write(buffer_instr);
                            outputStream.flush();
                        } catch (Exception e) {
                            log(0, "e", "SendData() - Exception -> mmOutStream.write(): " + e.toString());
                        }

                        // The reply is read before the next command is taken, so only one command
                        // is in flight at a time.
                        readData(command);
                    }else{
                        log(0, "d", "SEND_DATA: EMPTY");
                    }
                }
            }
        }
        /**
         * Waits for the first byte, reads up to the '>' prompt, posts the reply to messageHandler,
         * and counts timeouts and stream errors that trigger resetConnection.
         */
        private synchronized void readData(String command) {

            String response = "";

            if (!disconnected) {

                ArrayList<Byte> buf = new ArrayList<>();

                int incrementTimeout = 0;

                try {
                    // Polls every 2 ms until a byte arrives; leaving on disconnect returns without
                    // updating responseTime.
                    while (inputStream.available() < 1) {
                        incrementTimeout++;
                        sleepMillis(2);
                        // One timeout is enough: timeoutCount becomes 1, the check below calls
                        // resetConnection, and that restores readTimeout to 2000 and timeoutCount
                        // to 0.
                        if (incrementTimeout > readTimeout) {
                            timeoutCount++;

                            readTimeout = readTimeout - 500;

                            log(0, "e", "while (mmInStream.available < 1) ->  BREAK(" + (incrementTimeout * 2) + ") -> E:" + timeoutCount);
                            break;
                        }

                        if (disconnected) {
                            log(0, "d", "while (mmInStream.available < 1) -> RETURN;");
                            return;
                        }
                    }

                    if (timeoutCount >= 1) {
                        log(0, "e", "|mmInStream.available < 1| -> RESET_CONNECTION()-> ERROR_AVAILABLE: " + timeoutCount);
                        resetConnection();
                    }

                } catch (Exception e) {
                    log(0, "e", "|mmInStream.available < 1| -> Exception " + e.toString());
                }

                try {
                    // Reads byte by byte up to and including the first '>' (62, 0x3E).
                    if (inputStream.available() > 0) {

                        int bytes = 0;
                        long start_time = System.currentTimeMillis();
                        int b_count = 0;
                        int ava;

                        // Read until the '>' prompt arrives
                        while (bytes != 62) {
                            try {
                                // The count is fetched on each pass; when it is 0 the loop checks
                                // the time and the flag and polls again without reading.
                                ava = inputStream.available();
                            } catch (Exception e) {
                                log(0, "e", "SendData() - Exception -> mmInStream.available>0" + e.toString());
                                break;
                            }
                            if (ava > 0) {
                                try {

                                    bytes = inputStream.read();

                                    b_count++;
                                    log(2, "d", "[" + b_count + "]: " + (char) bytes + " |" + bytes);

                                    try {
                                        // Every byte is kept, the '>' included; the handler strips
                                        // it later.
                                        buf.add((byte) bytes);

                                    } catch (Exception e) {
                                        log(0, "e", "ArrayList_buffer.add() -> Exception:" + e);
                                        break;
                                    }

                                    if (bytes == 0x3E) {
                                        // ava was read before the '>' byte, so ava - 1 bytes
                                        // follow it and are skipped; ava 5 skips 4 trailing bytes,
                                        // which keeps them out of the next reply.
                                        if (ava > 1) {
                                            log(0, "d", "SendData() -> mmInStream.available(" + ava + ")>0 ->  skip();");

                                            try {
                                                inputStream.skip(ava - 1);
                                            } catch (Exception e) {
                                                log(0, "e", "SendData() - Exception -> mmInStream.skip(" + ava + ")" + e.toString());
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    log(1, "e", " Available_IOException:" + e.toString());
                                    break;
                                }
                            }

                            long dtime = System.currentTimeMillis() - start_time;

                            // Gives up after 10 s without a prompt, and the bytes gathered so far
                            // are still delivered below.
                            if (dtime > 10000) {
                                log(0, "d", " while (bytes != 62) -> BREAK(10000)!");
                                break;
                            }

                            if (disconnected) {
                                log(0, "d", " while (bytes != 62) -> RETURN;");
                                return;
                            }
                        }

                        int check_limit = buf.size();

                        if (check_limit != 0) {
                            byte[] buffer = new byte[check_limit];

                            for (int i = 0; i < check_limit; i++) {
                                buffer[i] = buf.get(i);
                            }

                            // Decoded with the platform default charset.
                            response = new String(buffer);

                            String[] command_data = new String[]{command, response};
                            // The code 99999999 matches the handler's check; the handler runs on
                            // the main thread.
                            messageHandler.obtainMessage(99999999, command_data).sendToTarget();

                            // A delivered reply clears the error and timeout counts and restores
                            // the full wait.
                            errorCount = 0;
                            timeoutCount = 0;
                            readTimeout = 2000;
                        }
                    }
                } catch (final Exception e) {
                    // The first exception only waits 100 ms; a second one before a good reply
                    // resets the link.
                    errorCount++;
                    log(0, "e", "ERROR_STREAM: " + errorCount);
                    sleepMillis(100);
                    if (errorCount > 1) {
                        log(0, "e", "RESET_CONNECTION() ERROR_STREAM: " + errorCount);
                        resetConnection();
                    }
                }

                log(0, "d", "READ_DATA: |" + response + "|");

            }

            // Set even when nothing was read; after a timeout it holds the roughly 4 s spent
            // waiting, overwriting the 0 that resetConnection stored.
            responseTime = (System.currentTimeMillis()-lastSendTime);
        }
    }

    /**
     * Called on the I/O thread: clearing connected ends its send loop once the current sendData
     * returns, setting disconnected makes the connect loop reconnect, and interruptRequested cuts
     * that loop's wait short.
     */
    private void resetConnection() {
        createNotification(getString(R.string.Elm_Disconnect), false);

        interruptRequested = true;
        connected = false;

        responseTime = 0;
        timeoutCount = 0;
        errorCount = 0;

        readTimeout = 2000;
        disconnected = true;

    }

    /**
     * Level has no effect because the switch has only a default branch; type "e", "d" or "v" picks
     * the priority, and any other type logs at info.
     */
    private void log(int level, String type, String message) {
        String tag = "service_terminal";
        switch(level){
            default:
                switch(type) {
                    case "e":
                        Log.e(tag, message);
                        break;
                    case "d":
                        Log.d(tag, message);
                        break;
                    case "v":
                        Log.v(tag, message);
                        break;
                    default:
                        Log.i(tag, message);
                        break;
                }
                break;
        }
    }

}
