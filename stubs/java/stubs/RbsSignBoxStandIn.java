/*
 * Stand-in for the RBS fiscal signing device that Ecr.Signbox.Rbs101, Rbs101B and Rbs101FMS
 * drive over TCP (127.0.0.1:9210; Settings EcrIP/EcrPort). Text commands in cp1253, no
 * terminator, one per write, each answered with "/"-separated fields, "00" first on success:
 * "^" (reset), "{/<header>" (open a document), "@/<text>" (document text, <= 500 chars),
 * "}" or "}/" (close: sign), "$/0" (end), "x/2/0" (Z report), "a/" (serial number).
 * Closing signs the header plus text with SHA-1 and answers
 * "00/<serial>/<z>/<daily no>/<doc no>/20yyMMdd/HHmm/<SHA-1>/<23 ';' fields>/<serial>";
 * the ';' fields carry the Z number (5), the daily signature number (6), the total (20) and
 * the date and time (22). A document text arriving without an open document answers "11"
 * (block not open); after 500 signatures in a day the header answers "14" until a Z report.
 * failNext, when set (e.g. "19", out of paper), is the status of the next "@/" or "}" command;
 * delayNext, when set, holds the next reply back that many ms (a busy device).
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RbsSignBoxStandIn {
    public static final int PORT = 9210;
    public static final int DAILY_LIMIT = 500;
    public static final String SERIAL = "RBS00009210";
    private static final Charset CP1253 = Charset.forName("windows-1253");

    /** Every command received, in order. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    /** The documents signed: header, text and signature. */
    public static final List<String> signed = new CopyOnWriteArrayList<>();
    public static volatile String failNext;
    public static volatile int delayNext;

    private static int zNumber = 1, daily, total;
    private static boolean started;

    private RbsSignBoxStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        TcpStandIn.listen(PORT, "rbs-signbox-stand-in", RbsSignBoxStandIn::serve);
        started = true;
    }

    private static void serve(Socket socket) {
        String header = null;
        StringBuilder text = new StringBuilder();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                // A command is one write; give its tail a moment to arrive.
                Thread.sleep(20);
                int more = in.available();
                byte[] all = new byte[n + more];
                System.arraycopy(buffer, 0, all, 0, n);
                if (more > 0) in.read(all, n, more);
                String command = new String(all, CP1253);
                commands.add(command);
                String reply;
                synchronized (RbsSignBoxStandIn.class) {
                    if (command.startsWith("^")) {
                        header = null;
                        text.setLength(0);
                        reply = "00/";
                    } else if (command.startsWith("{")) {
                        if (daily >= DAILY_LIMIT) {
                            reply = "14/";
                        } else {
                            header = command.length() > 2 ? command.substring(2) : "";
                            text.setLength(0);
                            reply = "00/";
                        }
                    } else if (command.startsWith("@/")) {
                        reply = fail();
                        if (reply == null) {
                            if (header == null) reply = "11/";
                            else {
                                text.append(command.substring(2));
                                reply = "00/";
                            }
                        }
                    } else if (command.startsWith("}")) {
                        reply = fail();
                        if (reply == null) reply = header == null ? "11/" : close(header, text.toString());
                        header = null;
                    } else if (command.startsWith("x/2")) {
                        zNumber++;
                        daily = 0;
                        reply = "00/" + zNumber;
                    } else if (command.startsWith("a/")) {
                        reply = "00/" + zNumber + "/" + daily + "/" + SERIAL;
                    } else if (command.startsWith("$")) {
                        reply = "00/";
                    } else {
                        reply = "06/";
                    }
                }
                Thread.sleep(delayNext);
                delayNext = 0;
                out.write(reply.getBytes(CP1253));
                out.flush();
            }
        } catch (Exception ignored) {
        }
    }

    private static String fail() {
        String code = failNext;
        failNext = null;
        return code == null ? null : code + "/";
    }

    private static String close(String header, String text) {
        daily++;
        total++;
        Date now = new Date();
        String signature = ProviderStandIn.sha1(header + "\n" + text).toUpperCase();
        String[] h = header.split("/", -1);
        String amount = h.length > 15 ? h[15] : "0.00";
        String[] extra = new String[23];
        for (int i = 0; i < extra.length; i++) extra[i] = i < h.length ? h[i] : "";
        extra[5] = String.format("%04d", zNumber);
        extra[6] = String.valueOf(daily);
        extra[20] = amount;
        extra[22] = new SimpleDateFormat("yyMMddHHmm").format(now);
        signed.add(header + "\n" + text + "\n" + signature);
        return "00/" + SERIAL + "/" + zNumber + "/" + daily + "/" + total + "/"
                + new SimpleDateFormat("yyyyMMdd").format(now) + "/" + new SimpleDateFormat("HHmm").format(now) + "/"
                + signature + "/" + String.join(";", extra) + "/" + SERIAL;
    }
}
