/*
 * Stand-in for the Ditron cash register that Ecr.DitronEcrProtocol drives over TCP
 * (127.0.0.1:9220; Settings EcrIP/EcrPort). Frames are DLE STX, count (DLE-escaped), three zero
 * bytes, command code, DLE-escaped key data, DLE ETX and an XOR checksum (code ^ count ^ data ^
 * ETX). Each frame is checked: a good one gets ACK (0x06) and then a reply frame in the same
 * layout, echoing the frame's count and code, which the app acknowledges; a bad checksum gets NAK
 * (0x15), and the app sends the frame again. Keeps the key data of every accepted frame.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DitronStandIn {
    public static final int PORT = 9220;
    private static final int DLE = 0x10, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;

    /** Key data (unescaped) of every accepted frame, in order. */
    public static final List<byte[]> frames = new CopyOnWriteArrayList<>();
    private static boolean started;

    private DitronStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        TcpStandIn.listen(PORT, "ditron-stand-in", DitronStandIn::serve);
        started = true;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            while (true) {
                // Skip to DLE STX (the app's ACKs for our replies pass here).
                int b, prev = -1;
                while ((b = in.read()) >= 0 && !(prev == DLE && b == STX)) prev = b;
                if (b < 0) return;
                // Raw bytes up to the unescaped DLE ETX, escapes kept (the checksum covers them).
                ByteArrayOutputStream raw = new ByteArrayOutputStream();
                ByteArrayOutputStream plain = new ByteArrayOutputStream();
                while (true) {
                    b = in.read();
                    if (b < 0) return;
                    if (b == DLE) {
                        int next = in.read();
                        if (next == ETX) break;
                        raw.write(DLE);
                        raw.write(next);
                        plain.write(next);
                    } else {
                        raw.write(b);
                        plain.write(b);
                    }
                }
                int crc = in.read();
                byte[] r = raw.toByteArray();
                byte[] p = plain.toByteArray();
                // The count's escape DLE is outside the checksum.
                int start = r.length > 1 && r[0] == DLE && r[1] == DLE ? 1 : 0;
                int sum = 0;
                for (int i = start; i < r.length; i++) sum ^= r[i];
                sum ^= ETX;
                if (p.length < 5 || (sum & 0xff) != crc) {
                    out.write(NAK);
                    out.flush();
                    continue;
                }
                byte count = p[0], code = p[4];
                byte[] data = new byte[p.length - 5];
                System.arraycopy(p, 5, data, 0, data.length);
                frames.add(data);
                out.write(ACK);
                out.write(frame(count, code));
                out.flush();
            }
        } catch (IOException ignored) {
        }
    }

    private static byte[] frame(byte count, byte code) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        f.write(DLE);
        f.write(STX);
        if (count == DLE) f.write(DLE);
        f.write(count);
        f.write(0);
        f.write(0);
        f.write(0);
        f.write(code);
        f.write(DLE);
        f.write(ETX);
        f.write((code ^ count ^ ETX) & 0xff);
        return f.toByteArray();
    }
}
