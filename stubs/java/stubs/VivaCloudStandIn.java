/*
 * Stand-in for Viva's cloud terminal API, for the merchant (ecr/v1) and ISV (ecr/isv/v1) drivers:
 * (demo-)accounts.vivapayments.com/connect/token (client credentials in Basic auth) -> a bearer
 * token; (demo-)api.vivapayments.com: devices:search -> the merchant's terminal,
 * transactions:sale / transactions:refund -> a session kept under the request's sessionId, built
 * from it (amount, tip, terminal, cash register, parent session); sessions/{id} -> that session;
 * sessions?date= -> all sessions. The amount WebEcrStandIn.DECLINED_AMOUNT cents is declined
 * (success false).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class VivaCloudStandIn {
    /** Every sale or refund body received, with its path. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(800000);
    private static boolean started;

    private VivaCloudStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        HttpsStandIn.route("accounts.vivapayments.com", VivaCloudStandIn::accounts);
        HttpsStandIn.route("demo-accounts.vivapayments.com", VivaCloudStandIn::accounts);
        HttpsStandIn.route("api.vivapayments.com", VivaCloudStandIn::api);
        HttpsStandIn.route("demo-api.vivapayments.com", VivaCloudStandIn::api);
        started = true;
    }

    private static void accounts(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = HttpsStandIn.body(exchange);
        if (!exchange.getRequestURI().getPath().equals("/connect/token") || auth == null || !auth.startsWith("Basic ")
                || !body.contains("grant_type=client_credentials")) {
            HttpsStandIn.reply(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        // A token is issued for any Basic credentials in this stub: only the client id is kept and
        // the secret is never checked, unlike Viva's token endpoint.
        String clientId = new String(Base64.getDecoder().decode(auth.substring(6))).split(":")[0];
        String token = UUID.randomUUID().toString();
        tokens.put(token, clientId);
        HttpsStandIn.reply(exchange, 200, "{\"access_token\":\"" + token
                + "\",\"expires_in\":3600,\"token_type\":\"Bearer\",\"scope\":\"urn:viva:payments:ecr:api\"}");
    }

    private static void api(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String client = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (client == null) {
            HttpsStandIn.reply(exchange, 401, "{\"message\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/ecr/(isv/)?v1/", "/");
        if (path.equals("/devices:search")) {
            String body = HttpsStandIn.body(exchange);
            String merchant = body.isEmpty() ? client : JsonParser.parseString(body).getAsJsonObject().has("merchantId")
                    ? JsonParser.parseString(body).getAsJsonObject().get("merchantId").getAsString() : client;
            // The terminal in this stub is computed from the merchant id's hash rather than being
            // a device registered with Viva.
            HttpsStandIn.reply(exchange, 200, "[{\"statusId\":1,\"terminalId\":\"" + Math.abs(merchant.hashCode() % 100000000)
                    + "\",\"virtualTerminalId\":\"V" + merchant + "\",\"sourceCode\":\"Default\"}]");
        } else if (path.equals("/transactions:sale") || path.equals("/transactions:refund")) {
            String body = HttpsStandIn.body(exchange);
            requests.add(path + " " + body);
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            String sessionId = request.get("sessionId").getAsString();
            // The session is finished as soon as the sale or refund is posted in this stub, with
            // no terminal taking part, whereas real sessions stay open until the terminal
            // completes them.
            sessions.put(sessionId, finished(sessionId, request, path.endsWith("refund")));
            HttpsStandIn.reply(exchange, 200, "");
        } else if (path.startsWith("/sessions/")) {
            JsonObject session = sessions.get(path.substring("/sessions/".length()));
            if (session == null) {
                HttpsStandIn.reply(exchange, 404, "{\"message\":\"session not found\"}");
            } else {
                HttpsStandIn.reply(exchange, 200, session.toString());
            }
        } else if (path.equals("/sessions")) {
            JsonArray all = new JsonArray();
            sessions.values().forEach(all::add);
            HttpsStandIn.reply(exchange, 200, all.toString());
        } else {
            HttpsStandIn.reply(exchange, 404, "{}");
        }
    }

    private static JsonObject finished(String sessionId, JsonObject request, boolean refund) {
        int amount = request.get("amount").getAsInt();
        // Only the amount decides approval in this stub, not a card or the terminal.
        boolean approved = amount != WebEcrStandIn.DECLINED_AMOUNT;
        long n = sequence.incrementAndGet();
        JsonObject session = new JsonObject();
        session.addProperty("success", approved);
        session.addProperty("abortOperation", false);
        session.addProperty("message", approved ? "APPROVED" : "Η συναλλαγή απορρίφθηκε");
        session.addProperty("sessionId", sessionId);
        session.addProperty("cashRegisterId", request.has("cashRegisterId") ? request.get("cashRegisterId").getAsString() : "");
        session.addProperty("transactionId", UUID.nameUUIDFromBytes((sessionId + n).getBytes()).toString());
        // 3 + 12 + rest: the drivers split it into "tr1;xxx;xxxxxxxxxxxx;rest"
        session.addProperty("aadeTransactionId", String.format("%03d%012d%d", n % 1000, n, amount));
        session.addProperty("tid", request.has("terminalId") ? request.get("terminalId").getAsString() : "");
        session.addProperty("verificationMethod", "NONE");
        session.addProperty("transactionDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        session.addProperty("authorizationId", String.format("%06d", n % 1000000));
        session.addProperty("panEntryMode", "07");
        session.addProperty("aid", "A0000000031010");
        session.addProperty("applicationLabel", "VISA");
        session.addProperty("primaryAccountNumberMasked", "411111******1111");
        session.addProperty("orderCode", String.valueOf(9000000000L + n));
        session.addProperty("shortOrderCode", String.valueOf(n));
        session.addProperty("retrievalReferenceNumber", 100000000000L + n);
        session.addProperty("referenceNumber", n);
        session.addProperty("eventId", 0);
        session.addProperty("amount", amount);
        session.addProperty("tipAmount", request.has("tipAmount") ? request.get("tipAmount").getAsInt() : 0);
        session.addProperty("installments", 0);
        session.addProperty("transactionTypeId", refund ? 7 : 5);
        return session;
    }
}
