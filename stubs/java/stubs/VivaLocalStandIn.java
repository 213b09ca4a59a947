/*
 * Stand-in for a Viva terminal's local API, https://127.0.0.1:9303/pos/v1 (EftPosDeviceSettings
 * DeviceIP and DevicePort; the stand-in certificate covers 127.0.0.1 and localhost). POST /sale
 * and /refund start a session built from the request (amount, tip, merchant reference, provider
 * signature data), answered {sessionId, state "PROCESSING"}; GET /sessions/{id} then reports it
 * finished: state SUCCESS with payloadData.saleResponse, or FAILURE for the amount
 * WebEcrStandIn.DECLINED_AMOUNT cents.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class VivaLocalStandIn {
    public static final int PORT = 9303;
    /** Every sale or refund body received, with its path. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(700000);
    private static boolean started;

    private VivaLocalStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route("127.0.0.1", PORT, VivaLocalStandIn::handle);
            HttpsStandIn.route("localhost", PORT, VivaLocalStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/pos/v1/sale") || path.equals("/pos/v1/refund")) {
            String body = HttpsStandIn.body(exchange);
            requests.add(path + " " + body);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String sessionId = request.has("sessionId") ? request.get("sessionId").getAsString() : UUID.randomUUID().toString();
            sessions.put(sessionId, finished(sessionId, request, path.endsWith("refund")));
            HttpsStandIn.reply(exchange, 200, "{\"sessionId\":\"" + sessionId + "\",\"state\":\"PROCESSING\"}");
        } else if (path.startsWith("/pos/v1/sessions/")) {
            JsonObject session = sessions.get(path.substring("/pos/v1/sessions/".length()));
            HttpsStandIn.reply(exchange, session == null ? 404 : 200, session == null ? "{}" : session.toString());
        } else {
            HttpsStandIn.reply(exchange, 404, "{}");
        }
    }

    private static JsonObject finished(String sessionId, JsonObject request, boolean refund) {
        int amount = request.get("amount").getAsInt();
        boolean approved = amount != WebEcrStandIn.DECLINED_AMOUNT;
        long n = sequence.incrementAndGet();
        JsonObject sale = new JsonObject();
        sale.addProperty("isSuccess", approved);
        sale.addProperty("message", approved ? "APPROVED" : "Η συναλλαγή απορρίφθηκε");
        sale.addProperty("referenceNumber", n);
        sale.addProperty("retrievalReferenceNumber", 100000000000L + n);
        sale.addProperty("authorizationId", String.format("%06d", n % 1000000));
        sale.addProperty("eventId", 0);
        sale.addProperty("transactionTypeId", refund ? 7 : 5);
        sale.addProperty("transactionId", UUID.nameUUIDFromBytes((sessionId + n).getBytes()).toString());
        sale.addProperty("aadeTransactionId", "tr1;" + n + ";" + amount);
        sale.addProperty("transactionDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        sale.addProperty("merchantApproved", approved);
        sale.addProperty("installments", 0);
        sale.addProperty("orderCode", String.valueOf(9000000000L + n));
        sale.addProperty("shortOrderCode", String.valueOf(n));
        sale.addProperty("tid", "VIVA" + PORT);
        sale.addProperty("panEntryMode", "07");
        sale.addProperty("verificationMethod", "NONE");
        // The card fields here are fixed, so every session reports the same Visa AID, label and
        // masked card number, whereas a real terminal reports the card that was presented.
        sale.addProperty("aid", "A0000000031010");
        sale.addProperty("primaryAccountNumberMasked", "411111******1111");
        sale.addProperty("applicationLabel", "VISA");
        sale.addProperty("tipAmount", request.has("tipAmount") ? request.get("tipAmount").getAsInt() : 0);
        sale.addProperty("amount", amount);
        JsonObject payload = new JsonObject();
        payload.add("saleResponse", sale);
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", sessionId);
        session.addProperty("state", approved ? "SUCCESS" : "FAILURE");
        session.addProperty("sessionType", refund ? "REFUND" : "SALE");
        session.add("payloadData", payload);
        return session;
    }
}
