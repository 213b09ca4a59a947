/*
 * Stand-in for the Novitus cash register that Ecr.Novitus and Ecr.NovitusRestaurant drive over
 * TCP (127.0.0.1:9230; Settings EcrIP/EcrPort). ENQ (0x05) is answered with ACK (0x06); a frame
 * STX <command> ETX <4 hex checksum> (windows-1253; XOR of each byte shifted left by its index
 * mod 9, over "<command> ETX" as Novitus sends it or "STX <command> ETX" as NovitusRestaurant
 * does) is answered with ACK when the checksum holds, else with the one-byte error 0x0E (internal
 * error). The app's own ACKs after a reply are skipped. Keeps each accepted command; the table
 * commands D*#03<table><state> (open/close/...) and D*#06<from><to> (move) keep the table states.
 * failNext, when set (e.g. 0x14, sales locked), is the one-byte reply to the next frame.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NovitusStandIn {
    public static final int PORT = 9230;
    private static final Charset CP1253 = Charset.forName("windows-1253");

    /** Every accepted command, in order. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    /** Last state sent for each table by D*#03 (table number as sent). */
    public static final Map<String, Character> tables = new ConcurrentHashMap<>();
    public static volatile Integer failNext;
    private static boolean started;

    private NovitusStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        TcpStandIn.listen(PORT, "novitus-stand-in", NovitusStandIn::serve);
        started = true;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x05) {
                    out.write(0x06);
                    out.flush();
                } else if (b == 0x02) {
                    ByteArrayOutputStream command = new ByteArrayOutputStream();
                    while ((b = in.read()) >= 0 && b != 0x03) command.write(b);
                    byte[] crc = new byte[4];
                    for (int i = 0; i < 4; i++) crc[i] = (byte) in.read();
                    byte[] cmd = command.toByteArray();
                    String sent = new String(crc, CP1253);
                    boolean ok = sent.equalsIgnoreCase(checksum(cmd, false)) || sent.equalsIgnoreCase(checksum(cmd, true));
                    Integer fail = failNext;
                    failNext = null;
                    if (fail != null) {
                        out.write(fail);
                    } else if (ok) {
                        String text = new String(cmd, CP1253);
                        commands.add(text);
                        if (text.startsWith("D*#03") && text.length() > 5) tables.put(text.substring(5, text.length() - 1), text.charAt(text.length() - 1));
                        if (text.startsWith("D*#06") && text.length() >= 9) {
                            int half = (text.length() - 5) / 2;
                            Character state = tables.remove(text.substring(5, 5 + half));
                            if (state != null) tables.put(text.substring(5 + half), state);
                        }
                        out.write(0x06);
                    } else {
                        out.write(0x0E);
                    }
                    out.flush();
                }
                // anything else (the app's ACK) is skipped
            }
        } catch (IOException ignored) {
        }
    }

    private static String checksum(byte[] command, boolean withStx) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        if (withStx) all.write(0x02);
        all.write(command, 0, command.length);
        all.write(0x03);
        byte[] bytes = all.toByteArray();
        int cs = 0;
        for (int i = 0; i < bytes.length; i++) cs ^= (bytes[i] & 0xff) << (i % 9);
        String hex = Integer.toHexString(cs);
        while (hex.length() < 4) hex = "0" + hex;
        return hex.length() > 4 ? hex.substring(0, 4) : hex;
    }
}
