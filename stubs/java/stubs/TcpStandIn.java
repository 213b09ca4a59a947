/*
 * The shared TCP accept loop of the device stand-ins: a server socket on the loopback address
 * and a daemon thread that accepts connections and serves each on its own daemon thread.
 */
package stubs;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

final class TcpStandIn {
    private TcpStandIn() {
    }

    static void listen(int port, String name, Consumer<Socket> serve) throws IOException {
        ServerSocket server;
        try {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (BindException e) {
            return; // another start command serves this port: its stand-in answers
        }
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread t = new Thread(() -> serve.accept(socket));
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
