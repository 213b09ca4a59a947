/*
 * Stand-in for the fiscal archive (https://archive.example/api/cloud2ecr/fiscal...,
 * FiscalArchiveService). Keeps one record per company (hioposInstanceGuid) and sale id: POST
 * stores or replaces a record (transmission status Pending), PATCH .../status, .../last-request
 * and order-tickets/mark-correlated update it, GET {id}, order-tickets/resolve and
 * order-tickets/for-sale/{id} answer from what is kept, POST table-transfers moves the order
 * tickets of a sale to its new sale id.
 * Requests without the X-API-KEY header get 401.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FiscalArchiveStandIn {
    public static final String HOST = "archive.example";
    private static final String BASE = "/api/cloud2ecr/fiscal";

    private static final Gson GSON = new Gson();
    /** Records kept, by company id + "/" + sale id. */
    public static final Map<String, JsonObject> RECORDS = new LinkedHashMap<>();
    private static boolean started;

    private FiscalArchiveStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        HttpsStandIn.route(HOST, FiscalArchiveStandIn::handle);
        started = true;
    }

    private static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String key = ex.getRequestHeaders().getFirst("X-API-KEY");
        if (key == null || key.isEmpty()) {
            HttpsStandIn.reply(ex, 401, "{\"error\":\"missing api key\"}");
            return;
        }
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (!path.startsWith(BASE)) {
            HttpsStandIn.reply(ex, 404, "{}");
            return;
        }
        String[] parts = path.substring(BASE.length()).replaceFirst("^/", "").split("/");
        JsonObject body = method.equals("POST") || method.equals("PATCH")
                ? GSON.fromJson(HttpsStandIn.body(ex), JsonObject.class) : null;
        String company = body != null && body.has("hioposInstanceGuid")
                ? body.get("hioposInstanceGuid").getAsString() : query.get("hioposInstanceGuid");

        if (method.equals("POST") && parts[0].isEmpty()) {
            JsonObject record = body.deepCopy();
            record.addProperty("transmissionStatus", 0);
            RECORDS.put(company + "/" + body.get("saleId").getAsString(), record);
            System.out.println("STANDIN archive " + company + " " + record.get("documentType") + " " + record.get("saleId"));
            HttpsStandIn.reply(ex, 201, record.toString());
        } else if (method.equals("POST") && parts[0].equals("table-transfers")) {
            String oldId = body.get("oldSaleId").getAsString();
            String newId = body.get("newSaleId").getAsString();
            for (JsonObject r : RECORDS.values()) {
                if (r.get("hioposInstanceGuid").getAsString().equals(company) && oldId.equals(string(r, "tableInstanceSaleId"))) {
                    r.addProperty("tableInstanceSaleId", newId);
                }
            }
            HttpsStandIn.reply(ex, 200, "{}");
        } else if (method.equals("PATCH") && parts[0].equals("order-tickets") && parts.length > 1 && parts[1].equals("mark-correlated")) {
            for (JsonElement id : body.getAsJsonArray("orderTicketSaleIds")) {
                JsonObject r = RECORDS.get(company + "/" + id.getAsString());
                if (r != null) r.add("correlatingSaleId", body.get("correlatingSaleId"));
            }
            HttpsStandIn.reply(ex, 200, "{}");
        } else if (method.equals("PATCH") && parts.length == 2) {
            JsonObject r = RECORDS.get(company + "/" + parts[0]);
            if (r == null) {
                HttpsStandIn.reply(ex, 404, "{}");
                return;
            }
            switch (parts[1]) {
                case "status":
                    for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                        r.add(e.getKey().equals("status") ? "transmissionStatus" : e.getKey(), e.getValue());
                    }
                    break;
                case "last-request":
                    r.add("lastRequestJson", body.get("requestJson"));
                    break;
                default:
                    HttpsStandIn.reply(ex, 404, "{}");
                    return;
            }
            HttpsStandIn.reply(ex, 200, r.toString());
        } else if (method.equals("GET") && parts[0].equals("order-tickets") && parts.length > 1 && parts[1].equals("resolve")) {
            for (JsonObject r : RECORDS.values()) {
                if (isOrderTicket(r, company) && query.get("serie").equals(string(r, "serie"))
                        && query.getOrDefault("number", "").equals(string(r, "number"))) {
                    HttpsStandIn.reply(ex, 200, "{\"saleId\":\"" + string(r, "saleId") + "\"}");
                    return;
                }
            }
            HttpsStandIn.reply(ex, 404, "{}");
        } else if (method.equals("GET") && parts[0].equals("order-tickets") && parts.length == 3 && parts[1].equals("for-sale")) {
            JsonArray ids = new JsonArray();
            for (JsonObject r : RECORDS.values()) {
                if (isOrderTicket(r, company) && parts[2].equals(string(r, "tableInstanceSaleId"))) ids.add(string(r, "saleId"));
            }
            JsonObject o = new JsonObject();
            o.add("saleIds", ids);
            HttpsStandIn.reply(ex, 200, o.toString());
        } else if (method.equals("GET") && parts.length == 1) {
            JsonObject r = RECORDS.get(company + "/" + parts[0]);
            HttpsStandIn.reply(ex, r == null ? 404 : 200, r == null ? "{}" : r.toString());
        } else {
            HttpsStandIn.reply(ex, 404, "{}");
        }
    }

    private static boolean isOrderTicket(JsonObject r, String company) {
        return r.get("hioposInstanceGuid").getAsString().equals(company) && "OrderTicket".equals(string(r, "documentType"));
    }

    private static String string(JsonObject r, String key) {
        return r.has(key) && !r.get(key).isJsonNull() ? r.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
