/*
 * Stand-in for the SumUp cloud reader API at https://sumup.example/v0.1 (SumUpPosDevice.BASE_URL),
 * bearer = the device's ApiKey. POST readers {pairing_code, name} pairs a reader (404 for an empty
 * code); DELETE readers/{id} unpairs it; POST readers/{id}/checkout {total_amount{value},
 * tip_amount, affiliate{foreign_transaction_id}} runs the payment on the paired reader and answers
 * {data{client_transaction_id}} (a reader unpaired here refuses); GET transactions?client_transaction_id= gives that transaction;
 * POST refund/{transaction id} {amount} refunds a kept transaction. The amount
 * WebEcrStandIn.DECLINED_AMOUNT cents is declined (status FAILED).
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class SumUpStandIn {
    /** Every checkout or refund body received, with its path. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** Readers paired here, by id (rdr_<pairing code>). */
    public static final Map<String, JsonObject> readers = new ConcurrentHashMap<>();
    /** Readers unpaired here; checkouts on them are refused. */
    public static final Set<String> removed = ConcurrentHashMap.newKeySet();
    private static final Map<String, JsonObject> transactions = new ConcurrentHashMap<>();
    private static final AtomicLong sequence = new AtomicLong(400000);
    private static boolean started;

    private SumUpStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route("sumup.example", SumUpStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // Any bearer value other than an empty one or the text null is accepted in this stub,
        // whereas the real SumUp API answers 401 unless the key is valid.
        if (auth == null || auth.equals("Bearer ") || auth.equals("Bearer null")) {
            HttpsStandIn.reply(exchange, 401, "{\"message\":\"unauthorized\"}");
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceFirst("^/v0\\.1/", "/");
        String method = exchange.getRequestMethod();
        if (path.equals("/readers") && method.equals("POST")) {
            JsonObject body = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
            String code = body.has("pairing_code") ? body.get("pairing_code").getAsString() : "";
            // Any non-empty pairing code pairs a reader in this stub, with no physical reader
            // needing to show that code as the real service requires.
            if (code.isEmpty()) {
                HttpsStandIn.reply(exchange, 404, "{\"message\":\"no reader shows this code\"}");
                return;
            }
            JsonObject device = new JsonObject();
            device.addProperty("identifier", "SOLO-" + code);
            device.addProperty("model", "solo");
            JsonObject reader = new JsonObject();
            removed.remove("rdr_" + code);
            reader.addProperty("id", "rdr_" + code);
            reader.addProperty("name", body.has("name") ? body.get("name").getAsString() : "");
            reader.addProperty("status", "paired");
            reader.add("device", device);
            readers.put("rdr_" + code, reader);
            HttpsStandIn.reply(exchange, 201, reader.toString());
        } else if (path.matches("/readers/[^/]+") && method.equals("DELETE")) {
            String id = path.substring("/readers/".length());
            readers.remove(id);
            removed.add(id);
            HttpsStandIn.reply(exchange, 204, "");
        } else if (path.matches("/readers/[^/]+/checkout") && method.equals("POST")) {
            String body = HttpsStandIn.body(exchange);
            requests.add(path + " " + body);
            if (removed.contains(path.split("/")[2])) {
                HttpsStandIn.reply(exchange, 404, "{\"message\":\"reader not paired\"}");
                return;
            }
            JsonObject request = JsonParser.parseString(body).getAsJsonObject();
            int amount = request.getAsJsonObject("total_amount").get("value").getAsInt();
            String clientId = UUID.randomUUID().toString();
            // The checkout is settled at once in this stub, and only the amount decides whether it
            // is declined, whereas the real service waits for a card on the reader.
            transactions.put(clientId, transaction(amount, amount != WebEcrStandIn.DECLINED_AMOUNT));
            HttpsStandIn.reply(exchange, 201, "{\"data\":{\"client_transaction_id\":\"" + clientId + "\"}}");
        } else if (path.equals("/transactions") && method.equals("GET")) {
            String clientId = URLDecoder.decode(exchange.getRequestURI().getRawQuery()
                    .replaceFirst("^client_transaction_id=", ""), StandardCharsets.UTF_8);
            JsonObject t = transactions.get(clientId);
            HttpsStandIn.reply(exchange, t == null ? 404 : 200, t == null ? "{\"message\":\"not found\"}" : t.toString());
        } else if (path.startsWith("/refund/") && method.equals("POST")) {
            String body = HttpsStandIn.body(exchange);
            requests.add(path + " " + body);
            String id = path.substring("/refund/".length());
            boolean known = transactions.values().stream().anyMatch(t -> t.get("id").getAsString().equals(id));
            if (!known) {
                HttpsStandIn.reply(exchange, 400, "{\"message\":\"unknown transaction " + id + "\"}");
                return;
            }
            int amount = JsonParser.parseString(body).getAsJsonObject().get("amount").getAsInt();
            JsonObject refund = transaction(amount, true);
            transactions.put(UUID.randomUUID().toString(), refund);
            HttpsStandIn.reply(exchange, 200, refund.toString());
        } else {
            HttpsStandIn.reply(exchange, 404, "{\"message\":\"unknown path\"}");
        }
    }

    private static JsonObject transaction(int amount, boolean approved) {
        long n = sequence.incrementAndGet();
        JsonObject card = new JsonObject();
        // Card details are the same for every transaction in this stub, unlike the real service,
        // which reports the card that was presented.
        card.addProperty("last_4_digits", "1111");
        card.addProperty("type", "VISA");
        JsonObject event = new JsonObject();
        event.addProperty("id", n);
        event.addProperty("type", "PAYOUT");
        event.addProperty("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        event.addProperty("amount", amount / 100.0);
        event.addProperty("status", approved ? "SUCCESSFUL" : "FAILED");
        JsonArray events = new JsonArray();
        events.add(event);
        JsonObject t = new JsonObject();
        t.addProperty("id", UUID.randomUUID().toString());
        t.addProperty("transaction_code", "TC" + n);
        t.addProperty("amount", amount);
        t.addProperty("status", approved ? "SUCCESSFUL" : "FAILED");
        t.add("card", card);
        t.add("events", events);
        return t;
    }
}
