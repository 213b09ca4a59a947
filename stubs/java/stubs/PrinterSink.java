/*
 * Stand-in for the network receipt / bill printers (raw TCP port 9100) that Printer.PosPrinter
 * prints to: Settings BillPrinterIp, the Rbs101 family's printer address and Ecr.Printer
 * addresses (set them to 127.0.0.1). Reads each connection until the app closes it and keeps
 * what it received, as bytes and as ISO-8859-7 text (the app's text encoding; QR commands come
 * through as raw bytes).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PrinterSink {
    public static final int PORT = 9100;

    /** One entry per connection, in order. */
    public static final List<byte[]> jobs = new CopyOnWriteArrayList<>();
    private static boolean started;

    private PrinterSink() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        TcpStandIn.listen(PORT, "printer-sink", PrinterSink::read);
        started = true;
    }

    /** Everything printed so far, as text. */
    public static String text() {
        StringBuilder sb = new StringBuilder();
        for (byte[] job : jobs) sb.append(new String(job, Charset.forName("ISO-8859-7")));
        return sb.toString();
    }

    private static void read(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream()) {
            ByteArrayOutputStream job = new ByteArrayOutputStream();
            in.transferTo(job);
            jobs.add(job.toByteArray());
        } catch (IOException ignored) {
        }
    }
}
