/*
 * Stand-in for the SBZ e-invoicing provider (https://sbz.example/api/SendInvoices) that
 * Ecr.provider.SBZProvider.SBZProviderService posts to: a JSON InvoicesDoc ({"invoice":[...]},
 * each with issuer, invoiceHeader and API_invoiceDetails) with the ApiKey header. Keeps each
 * invoice and answers a ResponseDoc as JSON, one response per invoice: statusCode "Success" with
 * invoiceMark (a counter), invoiceUid (SHA-1 of issuer, date, type, series, number),
 * authenticationCode and invoiceQrCode computed from them; an invoice whose uid it already holds
 * gets statusCode "ValidationError". Without an ApiKey it answers 401.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SbzStandIn {
    public static final String HOST = "sbz.example";

    /** Invoices kept (as sent), by uid. */
    public static final Map<String, JsonObject> invoices = new LinkedHashMap<>();
    private static long lastMark = 500000000000000L;
    private static boolean started;

    private SbzStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route(HOST, SbzStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/SendInvoices")) {
            HttpsStandIn.reply(exchange, 404, "{\"error\":\"unknown path\"}");
            return;
        }
        String key = exchange.getRequestHeaders().getFirst("ApiKey");
        if (key == null || key.isEmpty()) {
            HttpsStandIn.reply(exchange, 401, "{\"error\":\"ApiKey missing\"}");
            return;
        }
        JsonObject doc = JsonParser.parseString(HttpsStandIn.body(exchange)).getAsJsonObject();
        JsonArray responses = new JsonArray();
        int index = 0;
        synchronized (SbzStandIn.class) {
            for (JsonElement e : doc.getAsJsonArray("invoice")) {
                JsonObject invoice = e.getAsJsonObject();
                JsonObject header = invoice.getAsJsonObject("invoiceHeader");
                String issuer = invoice.has("issuer") ? str(invoice.getAsJsonObject("issuer"), "vatNumber") : "";
                String uid = ProviderStandIn.sha1(issuer + "-" + str(header, "issueDate") + "-" + str(header, "invoiceType")
                        + "-" + str(header, "series") + "-" + str(header, "aa")).toUpperCase();
                JsonObject response = new JsonObject();
                response.addProperty("index", ++index);
                if (invoices.containsKey(uid)) {
                    response.addProperty("statusCode", "ValidationError");
                } else {
                    long mark = ++lastMark;
                    invoices.put(uid, invoice);
                    String auth = ProviderStandIn.sha1(uid + mark).substring(0, 32).toUpperCase();
                    response.addProperty("invoiceUid", uid);
                    response.addProperty("invoiceMark", mark);
                    response.addProperty("authenticationCode", auth);
                    response.addProperty("invoiceQrCode", "https://" + HOST + "/qr?uid=" + uid + "&mark=" + mark + "&auth=" + auth);
                    response.addProperty("statusCode", "Success");
                }
                responses.add(response);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("response", responses);
        HttpsStandIn.reply(exchange, 200, reply.toString());
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }
}
