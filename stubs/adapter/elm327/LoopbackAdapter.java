// Stand-in for the ELM327-style adapter (a device, not rebuilt here): a TCP server on the loopback
// address that answers each command ending in '\r' with that text back and then "\r\r>", as the
// adapter echoes and prompts. It serves one connection at a time.
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LoopbackAdapter extends Thread {

    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    /** Each command as it arrived, with its '\r'. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** How many connections the app has closed. */
    public volatile int closed;

    public LoopbackAdapter() throws IOException {
        setDaemon(true);
        start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                StringBuilder line = new StringBuilder();
                for (int b = in.read(); b != -1; b = in.read()) {
                    line.append((char) b);
                    if (b == '\r') {
                        received.add(line.toString());
                        // Only the command's echo and the prompt come back, with no reply text
                        // between them, while a real ELM327 answers AT commands with OK and
                        // queries with data.
                        out.write((line + "\r>").getBytes());
                        out.flush();
                        line.setLength(0);
                    }
                }
                closed++;
            } catch (IOException e) {
                // The server was closed, or the app dropped the link: serve the next one.
            }
        }
    }

    public void close() throws IOException {
        server.close();
    }
}
