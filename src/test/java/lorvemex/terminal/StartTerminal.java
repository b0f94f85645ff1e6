/*
 * Runs the whole app once against a LoopbackAdapter on a local port: sets Wi-Fi prefs, answers the
 * consent question, connects, and types each command into the field. After each Send it delivers
 * the start to the service through Host and waits until the terminal gains a line. It then prints
 * both views, draws the window to a PNG and disconnects.
 */
package lorvemex.terminal;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

import elm327.LoopbackAdapter;

/**
 * Starts the app under Robolectric with the adapter stand-in, connects over Wi-Fi, sends the
 * commands given as -Dcommands=A,B as a user would, prints the terminal and the status line and
 * writes target/terminal.png. Run it with -Dtest=StartTerminal; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTerminal {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Listens on its own local port, which the prefs below point the Wi-Fi link at.
        LoopbackAdapter adapter = new LoopbackAdapter();
        TerminalPrefs prefs = new TerminalPrefs(host.app);
        prefs.setElmType("wifi");
        prefs.setIp("127.0.0.1");
        prefs.setWifiPort(adapter.getPort());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first start asks for ad consent; answering it dismisses the dialog before the window
        // is drawn.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final TextView status = activity.findViewById(R.id.textView_status);
        final TextView terminal = activity.findViewById(R.id.textView_terminal);
        activity.findViewById(R.id.button_connect).performClick();
        // The click only records a start intent; the service gets it only when it is delivered
        // here.
        host.deliverStart();
        assertTrue(Host.waitFor(() -> status.getText().toString().startsWith(activity.getString(R.string.string_connect_ok)), 5000));

        // With no commands property, ATZ and ATI are sent.
        for (String command : System.getProperty("commands", "ATZ,ATI").split(",")) {
            // Taken before sending, so the wait below ends once at least one reply line has been
            // appended.
            final int lines = terminal.getLineCount();
            ((EditText) activity.findViewById(R.id.editText_command)).setText(command);
            activity.findViewById(R.id.button_send).performClick();
            host.deliverStart();
            assertTrue(Host.waitFor(() -> terminal.getLineCount() > lines, 10000));
        }
        // The condition never holds, so this always pumps the looper for the full 300 ms, letting
        // late broadcasts land before printing.
        Host.waitFor(() -> false, 300);
        System.out.println("Terminal:\n" + terminal.getText() + "Status:\n" + status.getText());

        View screen = activity.getWindow().getDecorView();
        // Sized from the decor view, so the image covers the whole window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory has to exist already, since FileOutputStream does not create it.
        try (FileOutputStream png = new FileOutputStream("target/terminal.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        activity.findViewById(R.id.button_disconnect).performClick();
        // Destroys the service so its threads end before the adapter is closed.
        host.deliverStop();
        adapter.close();
    }
}
