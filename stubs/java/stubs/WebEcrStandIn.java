/*
 * Stand-in for the WebECR card-terminal servers: Epay (webecr-test.epayworldwide.com,
 * webecr.epayworldwide.com:11007), NexiAndroid (ecr-sandbox.prd.api-fintechiq.com/v1,
 * ecr.prd.api-fintechiq.com/v1) and the 13 banks' https://<bank>.example (BaseWebEcrPosDevice, with
 * its v2.2/ prefix). One server for all of them; the version prefix (v1/, v2.2/) is ignored.
 * token/ (username, password) -> {access: a JWT valid one hour}; authorization/redeem/ (Type webecr,
 * Code) -> {id: api key}; terminal/ -> the key's terminal; terminal/{id}/txninit/ runs the payment
 * on the amount sent: synchronous -> the finished transaction; Timeout 0 -> an intent that
 * transactionintent/?CustomerReference= reports pending on the first poll and finished after.
 * An Amount of DECLINED_AMOUNT cents is declined (Result 2); anything else is approved.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One handler serves every host in HOSTS, and webecr.epayworldwide.com on port 11007, after
 * stripping a leading v1/ or v2.2/. The checks run in order: token/ needs no header and returns an
 * unsigned alg none token whose claims carry the username and an expiry one hour ahead. Every
 * later path only needs an Authorization value starting with "Bearer ", and every path after
 * redeem also needs an X-Api-Key starting with "key-"; the rest of that key names the terminal.
 * txninit builds the finished intent at once, and with Timeout 0 it stores that intent under its
 * CustomerReference. Polls are counted per stored reference, so only the first poll answers Status
 * 2, and a reference that was never stored gives count 0. Intent ids start after 1000, so the
 * first approved AuthCode is 001001. An Amount of DECLINED_AMOUNT gets Result 2, HostResponseCode
 * 51 and an empty AuthCode.
 */
public final class WebEcrStandIn {
    /** Amount in cents that every card stand-in declines. */
    public static final int DECLINED_AMOUNT = 666;

    public static final String[] HOSTS = {
            "webecr-test.epayworldwide.com", "webecr.epayworldwide.com",
            "ecr-sandbox.prd.api-fintechiq.com", "ecr.prd.api-fintechiq.com",
            "mellon.example", "worldline.example", "nbg.example", "cosmote.example", "nexi.example",
            "jcc.example", "attica.example", "pancreta.example", "tora.example", "pbt.example",
            "mypos.example", "procredit.example", "edps.example"};

    /** Every txninit body received, in order. */
    public static final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, JsonObject> intents = new ConcurrentHashMap<>();
    private static final Map<String, Integer> polls = new ConcurrentHashMap<>();
    private static final AtomicInteger sequence = new AtomicInteger(1000);
    private static boolean started;

    private WebEcrStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        for (String host : HOSTS) {
            HttpsStandIn.route(host, WebEcrStandIn::handle);
        }
        HttpsStandIn.route("webecr.epayworldwide.com", 11007, WebEcrStandIn::handle);
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(v1|v2\\.2)/", "/");
        String method = exchange.getRequestMethod();
        String access = exchange.getRequestHeaders().getFirst("Authorization");
        String apiKey = exchange.getRequestHeaders().getFirst("X-Api-Key");

        if (path.equals("/token/") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
            long exp = System.currentTimeMillis() / 1000 + 3600;
            String claims = "{\"sub\":\"" + body.get("username").getAsString() + "\",\"exp\":" + exp + "}";
            String jwt = b64("{\"alg\":\"none\"}") + "." + b64(claims) + ".";
            HttpsStandIn.reply(exchange, 200, "{\"access\":\"" + jwt + "\",\"refresh\":\"" + jwt + "\"}");
            return;
        }
        if (access == null || !access.startsWith("Bearer ")) {
            HttpsStandIn.reply(exchange, 401, "{\"error\":\"not logged in\"}");
            return;
        }
        if (path.equals("/authorization/redeem/") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
            HttpsStandIn.reply(exchange, 200, "{\"id\":\"key-" + body.get("Code").getAsString() + "\"}");
            return;
        }
        if (apiKey == null || !apiKey.startsWith("key-")) {
            HttpsStandIn.reply(exchange, 403, "{\"error\":\"no api key\"}");
            return;
        }
        String code = apiKey.substring(4);
        if (path.equals("/terminal/") && method.equals("GET")) {
            HttpsStandIn.reply(exchange, 200, "{\"count\":1,\"next\":null,\"previous\":null,\"results\":[{\"id\":\""
                    + Math.abs(code.hashCode() % 1000) + "\",\"TerminalID\":\"T" + code + "\"}]}");
        } else if (path.matches("/terminal/[^/]+/txninit/") && method.equals("POST")) {
            String terminal = path.split("/")[2];
            JsonObject request = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
            requests.add(request);
            JsonObject intent = finished(terminal, request);
            if (request.has("Timeout") && request.get("Timeout").getAsInt() == 0) {
                intents.put(request.get("CustomerReference").getAsString(), intent);
                HttpsStandIn.reply(exchange, 200, "{\"id\":\"" + intent.get("id").getAsString()
                        + "\",\"Status\":1,\"Result\":0}");
            } else {
                JsonObject reply = new JsonObject();
                reply.addProperty("id", intent.get("id").getAsString());
                reply.addProperty("TransactionId", intent.get("TransactionId").getAsString());
                reply.addProperty("Amount", request.get("Amount").getAsInt());
                reply.addProperty("TipAmount", request.has("TipAmount") ? request.get("TipAmount").getAsInt() : 0);
                reply.addProperty("Status", 3);
                reply.addProperty("Result", intent.get("Result").getAsInt());
                reply.add("Transaction", intent.getAsJsonObject("TransactionList").getAsJsonArray("Transaction").get(0));
                HttpsStandIn.reply(exchange, 200, reply.toString());
            }
        } else if (path.equals("/transactionintent/") && method.equals("GET")) {
            String reference = URLDecoder.decode(exchange.getRequestURI().getRawQuery()
                    .replaceFirst("^CustomerReference=", ""), StandardCharsets.UTF_8);
            JsonObject intent = intents.get(reference);
            JsonArray results = new JsonArray();
            if (intent != null) {
                // The first poll finds the card interaction still running.
                if (polls.merge(reference, 1, Integer::sum) == 1) {
                    JsonObject pending = new JsonObject();
                    pending.addProperty("id", intent.get("id").getAsString());
                    pending.addProperty("Status", 2);
                    pending.addProperty("Result", 0);
                    results.add(pending);
                } else {
                    results.add(intent);
                }
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("count", results.size());
            reply.add("results", results);
            HttpsStandIn.reply(exchange, 200, reply.toString());
        } else {
            HttpsStandIn.reply(exchange, 404, "{\"error\":\"unknown path " + path + "\"}");
        }
    }

    /** The finished intent of a txninit request, with its card transaction. */
    private static JsonObject finished(String terminal, JsonObject request) {
        int amount = request.get("Amount").getAsInt();
        boolean approved = amount != DECLINED_AMOUNT;
        String id = String.valueOf(sequence.incrementAndGet());
        String timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", "TX" + id);
        transaction.addProperty("AuthCode", approved ? String.format("%06d", Integer.parseInt(id)) : "");
        transaction.addProperty("RRN", "RRN" + id);
        transaction.addProperty("Timestamp", timestamp);
        transaction.addProperty("CardPAN", "4111********1111");
        transaction.addProperty("CardType", "VISA");
        transaction.addProperty("TID", "T" + terminal);
        transaction.addProperty("MID", "M" + terminal);
        transaction.addProperty("HostResponseCode", approved ? "00" : "51");
        transaction.addProperty("Amount", amount);
        transaction.addProperty("TipAmount", request.has("TipAmount") ? request.get("TipAmount").getAsInt() : 0);
        transaction.addProperty("BatchNumber", 1);
        transaction.addProperty("Instalments", 0);
        transaction.addProperty("PaymentType", 0);
        transaction.addProperty("PosEntryMode", 7);
        transaction.addProperty("Approved", approved);
        JsonArray list = new JsonArray();
        list.add(transaction);
        JsonObject transactionList = new JsonObject();
        transactionList.add("Transaction", list);

        JsonObject intent = new JsonObject();
        intent.addProperty("id", id);
        intent.addProperty("TransactionId", "tr1;" + terminal + ";" + id + ";" + amount);
        intent.addProperty("Transaction", "TX" + id);
        intent.addProperty("CustomerReference", request.has("CustomerReference")
                ? request.get("CustomerReference").getAsString() : "");
        intent.addProperty("Timestamp", timestamp);
        intent.addProperty("Status", 3);
        intent.addProperty("Result", approved ? 1 : 2);
        intent.add("TransactionList", transactionList);
        return intent;
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
