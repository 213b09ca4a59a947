/*
 * Stand-in for the RBS cash register that Ecr.EcrRbs and Ecr.EcrRbsRestaurant drive over TCP
 * (127.0.0.1:9240; Settings EcrIP/EcrPort): "/"-separated commands in windows-1253, no terminator,
 * one per write. Each is checked against the form of its command (item 3, discount 4, payment 5,
 * report x, drawer q, table &, customer j) and answered at once with
 * "<status>/<command code>/<running number>/", the status in hex as the drivers read it: "00"
 * success, "06" a command it does not support, "04" a command whose fields are not in its form.
 * Keeps every command.
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.regex.Pattern;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class EcrRbsStandIn {
    public static final int PORT = 9240;
    private static final Charset CP1253 = Charset.forName("windows-1253");

    /** Every command received, in order. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    private static final AtomicInteger number = new AtomicInteger();
    private static final String AMOUNT = "-?\\d+\\.\\d{2}";
    /** Every command the register takes: name (up to 20), customer fields (up to 32), numbers. */
    private static final Pattern FORMS = Pattern.compile(String.join("|",
            "3/[SR]/[^/]{0,20}//\\d+\\.\\d{3}/" + AMOUNT + "/\\d+/" + AMOUNT,
            "4/" + AMOUNT + "///0/[01]/0/",
            "5/\\d+/(" + AMOUNT + "|0)/////",
            "x/[17]/0/0/0/",
            "q//",
            "&/0/\\d+//////////////", "&/1/\\d+//0////////////", "&/3/\\d+//0/\\d+///////////",
            "j/[^/]{0,32}/[^/]{0,32}/[^/]{0,32}////0/"));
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
                String code = command.contains("/") ? command.substring(0, command.indexOf('/')) : command;
                String status = FORMS.matcher(command).matches() ? "00" : code.matches("[345xq&j]") ? "04" : "06";
                out.write((status + "/" + code + "/" + number.incrementAndGet() + "/").getBytes(CP1253));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }
}
