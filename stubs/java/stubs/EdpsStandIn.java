/*
 * Stand-in for an EDPS card terminal speaking JSON over TCP 127.0.0.1:9302 (EftPosDeviceSettings
 * DeviceIP and DevicePort). Each JSON object received is answered with one JSON object:
 * {"msgType":"PairingRequest"} -> {"tid"}; {"msgType":"TransactionRequest", amount, tipAmount,
 * txnType, ecrRefNo, input, signature} -> {tid, ecrRefNo, txn{rc, finalAmount, tipAmount, batchNo,
 * authId, cardType, cardNo, transactionId, ...}} built from the request. The amount
 * WebEcrStandIn.DECLINED_AMOUNT cents is declined (rc "C2"); anything else is approved ("00").
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class EdpsStandIn {
    public static final int PORT = 9302;
    public static final String TID = "EDPS0001";
    /** Every request received, in order. */
    public static final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private static final AtomicInteger sequence = new AtomicInteger(500);
    private static boolean started;

    private EdpsStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        TcpStandIn.listen(PORT, "edps-stand-in", EdpsStandIn::serve);
        started = true;
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            java.io.Reader in = new java.io.InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            String json;
            while ((json = readObject(in)) != null) {
                JsonObject request = JsonParser.parseString(json).getAsJsonObject();
                requests.add(request);
                out.write(answer(request).toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static JsonObject answer(JsonObject request) {
        JsonObject reply = new JsonObject();
        reply.addProperty("tid", TID);
        if ("PairingRequest".equals(request.get("msgType").getAsString())) {
            return reply;
        }
        int amount = request.get("amount").getAsInt();
        int tip = request.has("tipAmount") ? request.get("tipAmount").getAsInt() : 0;
        int n = sequence.incrementAndGet();
        boolean approved = amount != WebEcrStandIn.DECLINED_AMOUNT;
        JsonObject txn = new JsonObject();
        txn.addProperty("rc", approved ? "00" : "C2");
        txn.addProperty("originalAmount", amount);
        txn.addProperty("tipAmount", tip);
        txn.addProperty("finalAmount", amount + tip);
        txn.addProperty("batchNo", "000" + n);
        txn.addProperty("authId", approved ? String.format("%06d", n) : "");
        txn.addProperty("rrno", String.format("%012d", n));
        txn.addProperty("cardType", "VISA");
        txn.addProperty("cardNo", "411111******1111");
        txn.addProperty("transactionId", TID + ";" + n + ";" + request.get("txnType").getAsString());
        txn.addProperty("input", request.has("input") ? request.get("input").getAsString() : "");
        txn.addProperty("signature", request.has("signature") ? request.get("signature").getAsString() : "");
        txn.addProperty("providerId", request.has("providerId") ? request.get("providerId").getAsString() : "");
        reply.addProperty("eid", "E" + n);
        reply.addProperty("ecrRefNo", request.has("ecrRefNo") ? request.get("ecrRefNo").getAsString() : "");
        reply.add("txn", txn);
        return reply;
    }

    /** Reads one JSON object (balanced braces outside strings); null at end of stream. */
    private static String readObject(java.io.Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int c;
        while ((c = reader.read()) != -1) {
            if (depth == 0 && c != '{') {
                continue;
            }
            sb.append((char) c);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return sb.toString();
            }
        }
        return null;
    }
}
