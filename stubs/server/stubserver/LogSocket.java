// Stand-in for the device log server (log-server.example:8910): accepts TCP connections, reads the
// JSON lines the app's SocketService writes and prints each one.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LogSocket {

    static void start(InetAddress address, int port) throws IOException {
        final ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        daemon(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                read(client);
                            }
                        }, "log-client");
                    } catch (IOException e) {
                        System.out.println("[log] accept failed: " + e);
                        return;
                    }
                }
            }
        }, "log-accept");
    }

    private static void read(Socket client) {
        String who = client.getRemoteSocketAddress().toString();
        System.out.println("[log] connected " + who);
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("[log] " + who + " " + line);
            }
        } catch (IOException e) {
            System.out.println("[log] " + who + " " + e);
        }
        System.out.println("[log] closed " + who);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
