/*
 * Stand-in for the e-invoicing provider that Ecr.Provider / ProviderParochos talk to (through
 * Ecr.provider.ProviderService): the login hosts account.parochos.gr, beta-account.parochos.gr,
 * myaccount.epsilonnet.gr, beta-myaccount.epsilonnet.gr (POST /api/Account/LoginToSubscription,
 * which hands back url1 = the same host), the API under url1 (api/Send, api/Get,
 * api/pointOfService/ListDetails|SetState|TransferTable, api/Credits/UsageInfo, api/requestPayment)
 * and https://offline-approval.example/api/ApproveOfflineIssue.
 * A small working provider: it logs in any account that sends email, password and subscription
 * key, keeps every document it is sent and signs it (mark from a counter, uid = SHA-1 of issuer,
 * date, type, series and number, authentication code and QR computed from them; the first Get of a
 * document still finds it pending), keeps the open tables (points of service) with their order
 * tickets and balance, and answers with the provider's own errors where the request calls for
 * them: a number already signed, an order ticket for a table that is not open, a correlated
 * document it does not hold signed, a receipt on a table without order tickets, a document
 * numbered below one already signed in its series (sent late) without a delayed-transmission code.
 * Credits/UsageInfo is the provider's billing answer: the package is unpaid, no documents left,
 * unless a test's own call sets paidDocuments.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class ProviderStandIn {
    public static final String[] LOGIN_HOSTS = {"account.parochos.gr", "beta-account.parochos.gr",
            "myaccount.epsilonnet.gr", "beta-myaccount.epsilonnet.gr"};
    public static final String OFFLINE_HOST = "offline-approval.example";
    /** Documents in the package of each account (Credits/UsageInfo); unpaid, none of them is left. */
    public static final int PACKAGE_DOCUMENTS = 1000;
    /** Documents paid for in the package: none, unless a test sets them. */
    public static int paidDocuments;

    /** Every document kept, by externalSystemId. */
    public static final Map<String, Doc> documents = new LinkedHashMap<>();
    /** Open tables, by point of service. */
    public static final Map<String, Table> tables = new LinkedHashMap<>();

    private static final Map<String, String> tokens = new LinkedHashMap<>();
    private static final Gson gson = new Gson();
    private static long lastMark = 400000000000000L;
    private static boolean started;

    public static final class Doc {
        public String externalSystemId, issuer, series, aa, invoiceType, issueDate, pointOfService;
        public double total;
        public JsonObject request;
        public String errorCode, errorMessage;
        public int polls;
        public long mark;
        public String uid, authenticationCode, qrCode;
    }

    public static final class Table {
        public String pointOfService;
        public int refNumber;
        public final List<Doc> details = new ArrayList<>();

        double balance() {
            double b = 0;
            for (Doc d : details) b += d.total;
            return Math.round(b * 100) / 100.0;
        }
    }

    private ProviderStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        for (String host : LOGIN_HOSTS) HttpsStandIn.route(host, ProviderStandIn::handle);
        HttpsStandIn.route(OFFLINE_HOST, ProviderStandIn::handle);
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = HttpsStandIn.body(exchange);
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", "");
        synchronized (ProviderStandIn.class) {
            if (path.equals("/api/Account/LoginToSubscription")) {
                login(exchange, host, json(body));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String account = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
            if (account == null) {
                HttpsStandIn.reply(exchange, 401, "{\"errorCode\":\"401\",\"errorMessage\":\"Μη έγκυρο token\"}");
                return;
            }
            Object reply;
            if (host.equals(OFFLINE_HOST) && path.equals("/api/ApproveOfflineIssue")) reply = offline(body);
            else if (path.equals("/api/Send")) reply = send(json(body), host);
            else if (path.equals("/api/Get")) reply = get(json(body).get("externalSystemId").getAsString());
            else if (path.equals("/api/pointOfService/ListDetails")) reply = listDetails(json(body));
            else if (path.equals("/api/pointOfService/SetState")) reply = setState(json(body));
            else if (path.equals("/api/pointOfService/TransferTable")) reply = transfer(json(body));
            else if (path.equals("/api/Credits/UsageInfo")) reply = usage(account);
            else if (path.equals("/api/requestPayment")) reply = requestPayment(json(body));
            else {
                HttpsStandIn.reply(exchange, 404, "{\"errorMessage\":\"unknown path " + path + "\"}");
                return;
            }
            HttpsStandIn.reply(exchange, 200, reply instanceof String ? (String) reply : gson.toJson(reply));
        }
    }

    private static void login(HttpExchange exchange, String host, JsonObject request) throws IOException {
        String email = str(request, "email"), password = str(request, "password"), key = str(request, "subscriptionKey");
        // Any non-empty email, password and subscription key logs in here, unlike the real
        // provider, which checks the credentials against the account before issuing a token. Only
        // a missing or empty field gets the 401 reply.
        if (email.isEmpty() || password.isEmpty() || key.isEmpty()) {
            HttpsStandIn.reply(exchange, 401, "{\"message\":\"Λάθος στοιχεία σύνδεσης\"}");
            return;
        }
        String jwt = sha1(email + "|" + password + "|" + key + "|" + UUID.randomUUID());
        // In this stub the token stays valid for as long as the process runs, although the reply
        // states an expiration an hour ahead. A real JWT past its stated expiration is refused.
        tokens.put(jwt, email);
        SimpleDateFormat iso = iso();
        long now = System.currentTimeMillis();
        JsonObject reply = new JsonObject();
        reply.addProperty("jwt", jwt);
        reply.addProperty("jwtExpiration", iso.format(new Date(now + 3600_000L)));
        reply.addProperty("jwtRefreshToken", sha1(jwt));
        reply.addProperty("jwtRefreshTokenExpiration", iso.format(new Date(now + 86400_000L)));
        reply.addProperty("url1", "https://" + host + "/");
        reply.addProperty("url2", "https://" + host + "/");
        HttpsStandIn.reply(exchange, 200, reply.toString());
    }

    private static JsonObject send(JsonObject request, String host) {
        JsonObject invoice = request.getAsJsonObject("source").getAsJsonObject("invoice");
        JsonObject header = invoice.getAsJsonObject("invoiceHeader");
        Doc doc = new Doc();
        doc.externalSystemId = str(request, "externalSystemId");
        doc.request = request;
        doc.issuer = invoice.has("issuer") && invoice.get("issuer").isJsonObject() ? str(invoice.getAsJsonObject("issuer"), "vatNumber") : "";
        doc.series = str(header, "series");
        doc.aa = str(header, "aa");
        doc.invoiceType = str(header, "invoiceType");
        doc.issueDate = str(header, "issueDate");
        doc.pointOfService = str(header, "PointOfService");
        doc.total = invoice.has("invoiceSummary") ? invoice.getAsJsonObject("invoiceSummary").get("totalValue").getAsDouble() : 0;
        doc.uid = sha1(doc.issuer + "-" + doc.issueDate.split("T")[0] + "-" + doc.invoiceType + "-" + doc.series + "-" + doc.aa).toUpperCase();

        Table table = doc.pointOfService.isEmpty() ? null : tables.get(doc.pointOfService);
        List<String> invalid = new ArrayList<>();
        if (invoice.has("correlatedInvoices") && invoice.get("correlatedInvoices").isJsonArray()) {
            for (JsonElement c : invoice.getAsJsonArray("correlatedInvoices")) {
                Doc correlated = documents.get(str(c.getAsJsonObject(), "externalSystemId"));
                if (correlated == null || correlated.mark == 0)
                    invalid.add(correlated == null ? str(c.getAsJsonObject(), "externalSystemId") : correlated.series + " " + correlated.aa);
            }
        }
        boolean hasCorrelated = invoice.has("correlatedInvoices") && invoice.get("correlatedInvoices").isJsonArray()
                && invoice.getAsJsonArray("correlatedInvoices").size() > 0;

        if (alreadySigned(doc.uid)) {
            error(doc, "DUPLICATE", "Υπάρχει ήδη καταχωρημενο παραστατικο " + doc.series + " " + doc.aa);
        } else if (doc.invoiceType.equals("8.6") && !doc.pointOfService.isEmpty() && table == null) {
            error(doc, "POS", "Το σημείο εξυπηρέτησης «" + doc.pointOfService + "» δεν είναι διαθέσιμο");
        } else if (!invalid.isEmpty()) {
            error(doc, "CORRELATED", "Μη έγκυρα συσχετιζόμενα παραστατικά: " + String.join(", ", invalid));
        } else if (!doc.invoiceType.equals("8.6") && table != null && !hasCorrelated && !table.details.isEmpty()) {
            error(doc, "ORDER", "Δεν έχει οριστεί σχετιζόμενο δελτίο παραγγελίας για το «" + doc.pointOfService + "»");
        } else if (!doc.invoiceType.equals("8.6") && numberedBelowSigned(doc) && str(invoice, "delayedProcessCode").isEmpty()) {
            error(doc, "DELAYED", "Απαιτείται κωδικός ετεροχρονισμένης διαβίβασης για το παραστατικό.");
        } else {
            // Marks here come from one counter shared by every account and host, each one above
            // the last, rather than from the tax authority that assigns real marks.
            doc.mark = ++lastMark;
            doc.authenticationCode = sha1(doc.uid + doc.mark).substring(0, 32).toUpperCase();
            doc.qrCode = "https://" + host + "/qr?uid=" + doc.uid + "&mark=" + doc.mark + "&auth=" + doc.authenticationCode;
            if (table != null) {
                table.details.add(doc);
                // The closing document (or an order-ticket cancellation, CancelConnected 1) settles
                // the documents it correlates.
                if (hasCorrelated && (!doc.invoiceType.equals("8.6") || str(header, "CancelConnected").equals("1"))) {
                    for (JsonElement c : invoice.getAsJsonArray("correlatedInvoices")) table.details.remove(documents.get(str(c.getAsJsonObject(), "externalSystemId")));
                    table.details.remove(doc);
                }
            }
        }
        documents.put(doc.externalSystemId, doc);
        JsonObject reply = base(doc);
        return reply;
    }

    /** The first Get of a signed document finds it still pending (no signing yet). */
    private static JsonObject get(String externalSystemId) {
        Doc doc = documents.get(externalSystemId);
        if (doc == null) {
            JsonObject reply = new JsonObject();
            reply.addProperty("externalSystemId", externalSystemId);
            reply.addProperty("status", 2);
            reply.addProperty("errorCode", "NOTFOUND");
            reply.addProperty("errorMessage", "Δεν βρέθηκε το παραστατικό " + externalSystemId);
            return reply;
        }
        JsonObject reply = base(doc);
        if (doc.errorCode == null && doc.polls++ > 0) {
            JsonObject signing = new JsonObject();
            signing.addProperty("publishStatus", "Published");
            signing.addProperty("mark", String.valueOf(doc.mark));
            signing.addProperty("uid", doc.uid);
            signing.addProperty("authenticationCode", doc.authenticationCode);
            signing.addProperty("qrCode", doc.qrCode);
            JsonObject header = doc.request.getAsJsonObject("source").getAsJsonObject("invoice").getAsJsonObject("invoiceHeader");
            if (header.has("isDeliveryNote") && header.get("isDeliveryNote").getAsBoolean())
                signing.addProperty("qrUrlAADE", "https://mydatapi.aade.gr/TAXISMyDATAQR?uid=" + doc.uid);
            reply.add("signing", signing);
        }
        return reply;
    }

    private static JsonObject listDetails(JsonObject request) {
        String pos = str(request, "pointOfService");
        JsonArray data = new JsonArray();
        for (Table t : tables.values()) {
            if (!pos.isEmpty() && !t.pointOfService.equals(pos)) continue;
            JsonObject table = new JsonObject();
            table.addProperty("pointOfService", t.pointOfService);
            table.addProperty("refNumber", t.refNumber);
            table.addProperty("balance", t.balance());
            JsonArray details = new JsonArray();
            for (Doc d : t.details) {
                JsonObject detail = new JsonObject();
                detail.addProperty("invoiceType", d.invoiceType);
                detail.addProperty("invoiceCode", d.series + " " + d.aa);
                detail.addProperty("mark", d.mark);
                detail.addProperty("transactionAmount", d.total);
                detail.addProperty("totalAmount", d.total);
                detail.addProperty("externalSystemId", d.externalSystemId);
                details.add(detail);
            }
            table.add("details", details);
            data.add(table);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.add("data", data);
        return reply;
    }

    /** actionKind 0 opens the point of service, 1 closes it. */
    private static JsonObject setState(JsonObject request) {
        String pos = str(request, "pointOfService");
        int kind = request.has("actionKind") ? request.get("actionKind").getAsInt() : 0;
        JsonObject reply = new JsonObject();
        if (kind == 0) {
            Table table = tables.get(pos);
            if (table == null) {
                table = new Table();
                table.pointOfService = pos;
                table.refNumber = tables.size() + 1;
                tables.put(pos, table);
            }
            reply.addProperty("success", true);
        } else if (tables.containsKey(pos) && tables.get(pos).balance() != 0) {
            reply.addProperty("success", false);
            reply.addProperty("errorCode", "BALANCE");
            reply.addProperty("errorMessage", "Το σημείο εξυπηρέτησης «" + pos + "» έχει υπόλοιπο " + tables.get(pos).balance());
        } else {
            tables.remove(pos);
            reply.addProperty("success", true);
        }
        return reply;
    }

    private static JsonObject transfer(JsonObject request) {
        String from = str(request, "pointOfService"), to = str(request, "targetPointOfService");
        Table source = tables.get(from);
        JsonObject reply = new JsonObject();
        if (source == null || to.isEmpty()) {
            reply.addProperty("success", false);
            reply.addProperty("errorMessage", "Το σημείο εξυπηρέτησης «" + from + "» δεν είναι διαθέσιμο");
            return reply;
        }
        Table target = tables.get(to);
        if (target == null) {
            source.pointOfService = to;
            tables.remove(from);
            tables.put(to, source);
        } else {
            target.details.addAll(source.details);
            tables.remove(from);
        }
        reply.addProperty("success", true);
        return reply;
    }

    private static String usage(String account) {
        int used = 0;
        for (Doc d : documents.values()) if (d.mark != 0) used++;
        JsonObject credits = new JsonObject();
        credits.addProperty("total", PACKAGE_DOCUMENTS);
        credits.addProperty("description", "Πακέτο παραστατικών " + account);
        credits.addProperty("balance", Math.max(0, paidDocuments - used));
        credits.addProperty("detail", used + " παραστατικά" + (paidDocuments == 0 ? ", πακέτο ανεξόφλητο" : ""));
        credits.addProperty("endDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        JsonArray list = new JsonArray();
        list.add(credits);
        return list.toString();
    }

    /** Signs a card payment: the clear text is uid;issuer;date;amount;net;vat;total;terminal. */
    private static JsonObject requestPayment(JsonObject request) {
        String id = str(request, "externalSystemId");
        String uid = sha1(str(request, "issuerVatNumber") + "-" + str(request, "invoiceIssueDate") + "-" + str(request, "invoiceType")
                + "-" + str(request, "invoiceSeries") + "-" + str(request, "invoiceAA")).toUpperCase();
        String clear = uid + ";" + str(request, "issuerVatNumber") + ";" + str(request, "invoiceIssueDate") + ";"
                + cents(request, "paymentAmount") + ";" + cents(request, "netValue") + ";" + cents(request, "vatAmount") + ";"
                + cents(request, "totalValue") + ";" + str(request, "terminalId");
        JsonObject token = new JsonObject();
        token.addProperty("timestamp", iso().format(new Date()));
        token.addProperty("amount", request.has("paymentAmount") ? request.get("paymentAmount").getAsDouble() : 0);
        token.addProperty("signatureClearText", clear);
        // This signature is only an unkeyed SHA-256 of the clear text in Base64, so anyone holding
        // the clear text can recompute it. A real signature is made with a key held by the signer.
        token.addProperty("signature", Base64.getEncoder().encodeToString(sha256(clear)));
        JsonObject reply = new JsonObject();
        reply.addProperty("externalSystemId", id);
        reply.addProperty("uid", uid);
        reply.addProperty("status", 1);
        reply.add("paymentToken", token);
        return reply;
    }

    private static JsonObject offline(String body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.addProperty("authCode", sha1(body).substring(0, 32).toUpperCase());
        return reply;
    }

    /** A number below one already signed in its issuer's series comes late. */
    private static boolean numberedBelowSigned(Doc doc) {
        for (Doc d : documents.values())
            if (d.mark != 0 && d.issuer.equals(doc.issuer) && d.series.equals(doc.series) && d.invoiceType.equals(doc.invoiceType)
                    && Long.parseLong("0" + d.aa.replaceAll("\\D", "")) > Long.parseLong("0" + doc.aa.replaceAll("\\D", ""))) return true;
        return false;
    }

    private static boolean alreadySigned(String uid) {
        for (Doc d : documents.values()) if (d.mark != 0 && d.uid.equals(uid)) return true;
        return false;
    }

    private static void error(Doc doc, String code, String message) {
        doc.errorCode = code;
        doc.errorMessage = message;
    }

    private static JsonObject base(Doc doc) {
        JsonObject reply = new JsonObject();
        reply.addProperty("externalSystemId", doc.externalSystemId);
        reply.addProperty("processId", sha1(doc.externalSystemId).substring(0, 16));
        reply.addProperty("status", doc.errorCode == null ? 1 : 2);
        if (doc.errorCode != null) {
            reply.addProperty("errorCode", doc.errorCode);
            reply.addProperty("errorMessage", doc.errorMessage);
        }
        return reply;
    }

    /** Dates as the app's Gson reads them: ISO 8601 in UTC. */
    private static SimpleDateFormat iso() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String cents(JsonObject o, String key) {
        return String.valueOf(Math.round((o.has(key) ? o.get(key).getAsDouble() : 0) * 100));
    }

    static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
