/*
 * Stand-in for a Cardlink card terminal on TCP 127.0.0.1:9301 (EftPosDeviceSettings DeviceIP and
 * DevicePort). Frames are 4 ASCII length digits followed by a '|'-separated body. On connect it
 * sends the session frame "|810|00|<session>|"; each request frame "|<session>|200|<code>|<txn id>|
 * <amount>|..." (code 00 sale, 02 refund) is answered with a reply built from it in the layout the
 * app parses for that code. The amount 6.66 (WebEcrStandIn.DECLINED_AMOUNT cents) is declined
 * with response code 51; anything else is approved (00).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class CardlinkStandIn {
    public static final int PORT = 9301;
    /** Every request frame received, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final AtomicInteger sequence = new AtomicInteger(100);
    private static boolean started;

    private CardlinkStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        TcpStandIn.listen(PORT, "cardlink-stand-in", CardlinkStandIn::serve);
        started = true;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            String session = "S" + sequence.incrementAndGet();
            OutputStream out = s.getOutputStream();
            send(out, "|810|00|" + session + "|");
            String frame = read(s);
            requests.add(frame);
            String[] p = frame.split("\\|");
            String code = p[3];
            String amount = p[5];
            boolean approved = Math.round(Double.parseDouble(amount) * 100) != WebEcrStandIn.DECLINED_AMOUNT;
            String rc = approved ? "00" : "51";
            String message = approved ? "APPROVED" : "DECLINED";
            int n = sequence.incrementAndGet();
            String rrn = String.format("%012d", n);
            String auth = String.format("%06d", n);
            String aade = String.format("%03d;%06d;%06d;%06d", n % 1000, n, n, n);
            String tid = "0012345678";
            String mid = "0000012345";
            String[] r;
            if (code.equals("02")) {
                // refund layout: 5 message, 6 batch, 7 tid, 9 rrn, 11 auth, 12 amount, 13 mid, 14 aade
                r = new String[]{"", session, "210", code, rc, message, "000001", tid, "", rrn, "", auth,
                        amount, mid, "tr1;" + aade};
            } else {
                // sale layout: 6 card type .. 12 options; expiry, aade, tc, transaction id and tid counted
                // from the end of a 40-field reply
                r = new String[40];
                java.util.Arrays.fill(r, "");
                r[1] = session; r[2] = "210"; r[3] = code; r[4] = rc; r[5] = message; r[6] = "VISA";
                r[7] = "411111******1111"; r[8] = rrn; r[9] = auth; r[10] = "000001"; r[11] = amount;
                r[12] = "0000";
                r[15] = "1228"; r[21] = mid; r[25] = aade; r[30] = "TC" + n;
                r[35] = String.valueOf(n); r[39] = tid;
            }
            send(out, String.join("|", r));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void send(OutputStream out, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        out.write(String.format("%04d", bytes.length).getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /** Reads one request frame; its length digits are not trusted, so it reads until the line is quiet. */
    private static String read(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder frame = new StringBuilder();
        byte[] buffer = new byte[4096];
        s.setSoTimeout(200_000);
        int n = in.read(buffer);
        while (n > 0) {
            frame.append(new String(buffer, 0, n, StandardCharsets.US_ASCII));
            s.setSoTimeout(300);
            try {
                n = in.read(buffer);
            } catch (SocketTimeoutException e) {
                break;
            }
        }
        return frame.substring(4);
    }
}
