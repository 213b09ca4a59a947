/*
 * Stand-in for the RBS cash register that Ecr.EcrRbs and Ecr.EcrRbsRestaurant drive over TCP
 * (127.0.0.1:9240; Settings EcrIP/EcrPort): "/"-separated commands in windows-1253, no terminator,
 * one per write. Each is answered at once with "00/<command code>/<running number>/" (status "00",
 * hex, is success). Keeps every command; failNext, when set to a hex status (e.g. "2C"), is the
 * status of the next reply.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class EcrRbsStandIn {
    public static final int PORT = 9240;
    private static final Charset CP1253 = Charset.forName("windows-1253");

    /** Every command received, in order. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    public static volatile String failNext;
    private static final AtomicInteger number = new AtomicInteger();
    private static boolean started;

    private EcrRbsStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        TcpStandIn.listen(PORT, "ecr-rbs-stand-in", EcrRbsStandIn::serve);
        started = true;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String command = new String(buffer, 0, n, CP1253);
                commands.add(command);
                String status = failNext;
                failNext = null;
                String code = command.contains("/") ? command.substring(0, command.indexOf('/')) : command;
                out.write(((status != null ? status : "00") + "/" + code + "/" + number.incrementAndGet() + "/").getBytes(CP1253));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }
}
