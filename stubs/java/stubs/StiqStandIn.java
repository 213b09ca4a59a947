/*
 * Stand-in for the Stiq POS API (https://pos-api.stiq.gr/api/pos/transaction, Stiq.StiqService).
 * Keeps each transaction posted under a new sale id and answers {ok, saleId, details, error}:
 * details counts the lines and sums their net amounts; a transaction id already kept is refused
 * (409) with the sale id it was kept under, and one without an id or lines is refused (400).
 * While unavailable is set it answers 503 with no body, as a gateway in front of a server that is down.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class StiqStandIn {
    public static final String HOST = "pos-api.stiq.gr";

    private static final Gson GSON = new Gson();
    /** Transactions kept, by sale id. */
    public static final Map<UUID, JsonObject> TRANSACTIONS = new LinkedHashMap<>();
    private static boolean started;
    public static volatile boolean unavailable;

    private StiqStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        HttpsStandIn.route(HOST, StiqStandIn::handle);
        started = true;
    }

    private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        if (unavailable) {
            HttpsStandIn.reply(ex, 503, "");
            return;
        }
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/api/pos/transaction")) {
            HttpsStandIn.reply(ex, 404, answer(false, null, null, "Not found"));
            return;
        }
        JsonObject t = GSON.fromJson(HttpsStandIn.body(ex), JsonObject.class);
        String id = t.has("transaction_id") && !t.get("transaction_id").isJsonNull() ? t.get("transaction_id").getAsString() : "";
        if (id.isEmpty() || !t.has("lines") || t.getAsJsonArray("lines").size() == 0) {
            HttpsStandIn.reply(ex, 400, answer(false, UUID.randomUUID(), null, "transaction_id and at least one line are required"));
            return;
        }
        for (Map.Entry<UUID, JsonObject> kept : TRANSACTIONS.entrySet()) {
            if (kept.getValue().get("transaction_id").getAsString().equals(id)) {
                HttpsStandIn.reply(ex, 409, answer(false, kept.getKey(), null, "transaction " + id + " already exists"));
                return;
            }
        }
        BigDecimal net = BigDecimal.ZERO;
        for (JsonElement line : t.getAsJsonArray("lines")) {
            net = net.add(line.getAsJsonObject().get("net_amount").getAsBigDecimal());
        }
        UUID saleId = UUID.randomUUID();
        TRANSACTIONS.put(saleId, t);
        System.out.println("STANDIN Stiq transaction " + id + " kept as sale " + saleId);
        HttpsStandIn.reply(ex, 200, answer(true, saleId,
                t.getAsJsonArray("lines").size() + " lines, net " + net.setScale(2, java.math.RoundingMode.HALF_UP), null));
    }

    private static String answer(boolean ok, UUID saleId, String details, String error) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("saleId", saleId == null ? null : saleId.toString());
        o.addProperty("details", details);
        o.addProperty("error", error);
        return GSON.toJson(o);
    }
}
