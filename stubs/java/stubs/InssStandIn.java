/*
 * Stand-in for the INSS terminal cloud, https://apierp.inss.com.gr:8001: /api/login (username,
 * password, vatNumber) -> bearer token; /api/getAllTerminals -> the terminal of the logged-in VAT
 * number; /api/process (TransType 2/3 sale, 5 refund of OrigSequenceNumber) -> the finished
 * transaction built from the request, kept by SequenceNumber for a later refund. The amount
 * WebEcrStandIn.DECLINED_AMOUNT cents is declined (ResponseCode "051").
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

public final class InssStandIn {
    public static final int PORT = 8001;
    /** Every /api/process body received, in order. */
    public static final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> transactions = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(300000);
    private static boolean started;

    private InssStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route("apierp.inss.com.gr", PORT, InssStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Any username and password get a token here, and only vatNumber is kept, unlike a real
        // login, which checks the credentials.
        if (path.equals("/api/login")) {
            JsonObject login = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
            String token = UUID.randomUUID().toString();
            tokens.put(token, login.get("vatNumber").getAsString());
            HttpsStandIn.reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"access_token_expires_in\":3600,"
                    + "\"refresh_token\":\"" + UUID.randomUUID() + "\",\"refresh_token_expires_in\":86400}");
            return;
        }
        String vat = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (vat == null) {
            HttpsStandIn.reply(exchange, 401, "{\"error\":\"unauthorized\"}");
        } else if (path.equals("/api/getAllTerminals")) {
            HttpsStandIn.reply(exchange, 200, "{\"vatNumber\":\"" + vat + "\",\"totalTerminals\":1,\"terminals\":[{\"mid\":\"M"
                    + vat + "\",\"tid\":\"INSS" + Math.abs(vat.hashCode() % 10000) + "\",\"bank\":\"STANDIN\"}]}");
        } else if (path.equals("/api/process")) {
            JsonObject request = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
            requests.add(request);
            JsonObject original = request.has("OrigSequenceNumber")
                    ? transactions.get(request.get("OrigSequenceNumber").getAsString()) : null;
            if (request.get("TransType").getAsInt() == 5 && original == null) {
                HttpsStandIn.reply(exchange, 400, "{\"ErrorMsg\":\"original transaction not found\"}");
                return;
            }
            String amount = original != null ? original.get("Amount").getAsString() : request.get("Amount").getAsString();
            boolean approved = Integer.parseInt(amount) != WebEcrStandIn.DECLINED_AMOUNT;
            long n = sequence.incrementAndGet();
            JsonObject reply = new JsonObject();
            reply.addProperty("TransType", request.get("TransType").getAsInt());
            reply.addProperty("MerchantName", "STAND-IN " + vat);
            reply.addProperty("SequenceNumber", String.valueOf(n));
            reply.addProperty("InvoiceNumber", String.valueOf(n));
            reply.addProperty("TransStatus", approved);
            reply.addProperty("ResponseCode", approved ? "000" : "051");
            reply.addProperty("MerchantId", "M" + vat);
            reply.addProperty("TerminalId", request.has("TID") ? request.get("TID").getAsString() : "");
            reply.addProperty("DateAndTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            reply.addProperty("ApprovalCode", approved ? String.format("%06d", n % 1000000) : "");
            reply.addProperty("Amount", amount);
            reply.addProperty("TipAmount", request.has("TipAmount") ? request.get("TipAmount").getAsString() : "0");
            reply.addProperty("CardNo", "411111******1111");
            reply.addProperty("CardScheme", "VISA");
            reply.addProperty("Msg", approved ? "APPROVED" : "");
            reply.addProperty("ErrorMsg", approved ? "" : "DECLINED");
            reply.addProperty("SessionID", request.get("SessionID").getAsString());
            reply.addProperty("transactionId", "tr1;" + n + ";" + amount);
            transactions.put(String.valueOf(n), reply);
            HttpsStandIn.reply(exchange, 200, reply.toString());
        } else {
            HttpsStandIn.reply(exchange, 404, "{}");
        }
    }
}
