/*
 * Stand-in for the Hotelizer POS API (https://hotelizer.example, Hotelizer.HotelizerService).
 * Holds one hotel's catalogs (the service, tax and payment ids that the app's HotelizerParser and
 * HioDocsMerger name) and keeps every charge posted to it. A charge gets the next order id; one
 * whose unique_id was already charged, or that names a service, tax or payment option missing
 * from the catalogs, is refused with the reason. Requests without basic-auth credentials get 401.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HotelizerStandIn {
    public static final String HOST = "hotelizer.example";

    private static final Gson GSON = new Gson();
    /** Charges kept, in the order they were accepted. */
    public static final List<JsonObject> CHARGES = new ArrayList<>();
    private static final Map<Integer, Long> ORDER_BY_UNIQUE_ID = new HashMap<>();
    private static final JsonArray SERVICES = new JsonArray();
    private static final JsonArray PAYMENT_METHODS = new JsonArray();
    private static final JsonArray TAXES = new JsonArray();
    private static long lastOrderId = 1000;
    private static boolean started;

    static {
        SERVICES.add(item("id", 78468, "name", "Εστίαση 13%", "revenue_type", "fnb"));
        SERVICES.add(item("id", 78469, "name", "Εστίαση 24%", "revenue_type", "fnb"));
        SERVICES.add(item("id", 103537, "name", "Bar 13%", "revenue_type", "fnb"));
        SERVICES.add(item("id", 103538, "name", "Bar 24%", "revenue_type", "fnb"));
        PAYMENT_METHODS.add(item("id", 35306, "name", "Μετρητά", "payment_type", "cash"));
        PAYMENT_METHODS.add(item("id", 35307, "name", "Κάρτα", "payment_type", "credit_card", "credit_card_type", "visa"));
        TAXES.add(item("id", 15223, "name", "ΦΠΑ 13%", "value", 13));
        TAXES.add(item("id", 53003, "name", "ΦΠΑ 24%", "value", 24));
    }

    private HotelizerStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        HttpsStandIn.route(HOST, HotelizerStandIn::handle);
        started = true;
    }

    private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        if (!authorized(ex)) {
            HttpsStandIn.reply(ex, 401, path.endsWith("/charges")
                    ? "{\"success\":false,\"data\":\"Unauthorized\"}"
                    : "{\"success\":false,\"message\":\"Unauthorized\"}");
            return;
        }
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /api/pos/services":
                catalog(ex, SERVICES);
                break;
            case "GET /api/pos/payment-methods":
                catalog(ex, PAYMENT_METHODS);
                break;
            case "GET /api/pos/taxes":
                catalog(ex, TAXES);
                break;
            case "POST /api/pos/charges":
                charge(ex, GSON.fromJson(HttpsStandIn.body(ex), JsonObject.class));
                break;
            default:
                HttpsStandIn.reply(ex, 404, "{\"success\":false,\"message\":\"Not found\"}");
        }
    }

    private static void charge(HttpExchange ex, JsonObject charge) throws java.io.IOException {
        String error = check(charge);
        System.out.println("STANDIN Hotelizer charge " + charge.get("order_no") + ": " + (error != null ? error : "order " + (lastOrderId + 1)));
        if (error != null) {
            HttpsStandIn.reply(ex, 422, answer(false, error));
            return;
        }
        long orderId = ++lastOrderId;
        charge.addProperty("order_id", orderId);
        CHARGES.add(charge);
        ORDER_BY_UNIQUE_ID.put(charge.get("unique_id").getAsInt(), orderId);
        HttpsStandIn.reply(ex, 200, answer(true, String.valueOf(orderId)));
    }

    private static String check(JsonObject charge) {
        int uniqueId = charge.get("unique_id").getAsInt();
        if (ORDER_BY_UNIQUE_ID.containsKey(uniqueId)) {
            return "unique_id " + uniqueId + " already charged (order " + ORDER_BY_UNIQUE_ID.get(uniqueId) + ")";
        }
        JsonArray products = charge.getAsJsonArray("products");
        if (products == null || products.size() == 0) return "products: at least one product is required";
        for (JsonElement e : products) {
            JsonObject p = e.getAsJsonObject();
            String name = p.has("name") && !p.get("name").isJsonNull() ? p.get("name").getAsString() : "";
            if (!known(SERVICES, p.get("service_id").getAsInt())) {
                return "product '" + name + "': unknown service_id " + p.get("service_id").getAsInt();
            }
            for (JsonElement tax : p.getAsJsonArray("taxes")) {
                if (!known(TAXES, tax.getAsInt())) return "product '" + name + "': unknown tax " + tax.getAsInt();
            }
        }
        if (charge.getAsJsonArray("payments") != null) {
            for (JsonElement e : charge.getAsJsonArray("payments")) {
                int option = e.getAsJsonObject().get("payment_option_id").getAsInt();
                if (!known(PAYMENT_METHODS, option)) return "unknown payment_option_id " + option;
            }
        }
        return null;
    }

    private static boolean known(JsonArray catalog, int id) {
        for (JsonElement e : catalog) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) return true;
        }
        return false;
    }

    /**
     * Any non-empty user name and password pass here, unlike a real API, which checks the
     * credentials against its accounts.
     */
    private static boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) return false;
        String[] userPass = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return userPass.length == 2 && !userPass[0].isEmpty() && !userPass[1].isEmpty();
    }

    private static void catalog(HttpExchange ex, JsonArray items) throws java.io.IOException {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add("data", items);
        o.addProperty("message", "");
        HttpsStandIn.reply(ex, 200, o.toString());
    }

    private static String answer(boolean success, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("data", data);
        return o.toString();
    }

    private static JsonObject item(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            if (v instanceof Number) o.addProperty((String) keyValues[i], (Number) v);
            else o.addProperty((String) keyValues[i], (String) v);
        }
        return o;
    }
}
