/*
 * Stand-in for the ICG cloud login (https://cloudlicense.icg.eu/services/cloud/
 * getCustomerWithAuthToken, HioposApi.login) and the Hiopos ERP server it names
 * (https://localhost:9450/ErpCloud/report/exportationExecute, HioposApi exports).
 * The login gives any e-mail with a password a new auth token and this server's address and
 * port. The server holds the POS's sale documents (ICG sale XML, as the POS app sends them:
 * those added with add() and, at start, every *.xml in the folder named by -Dhiopos.documents,
 * default stubs/hiopos) and answers exportations 17 (lines), 18 (payments) and 4 (guid of a
 * "serie / number") with rows computed from them, filtered by the request's conditions.
 * An unknown token gets 401.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public final class HioposStandIn {
    public static final String LOGIN_HOST = "cloudlicense.icg.eu";
    public static final String SERVER_HOST = "localhost";
    public static final int SERVER_PORT = 9450;

    private static final Gson GSON = new Gson();
    private static final Set<String> TOKENS = new HashSet<>();
    /** The sale documents held, in the order they were added. */
    public static final List<Sale> SALES = new ArrayList<>();
    private static boolean started;

    public static final class Sale {
        public String guid, serie, date, time;
        public int number;
        /** Per line: description, product id, units, net amount, price, tax percentage. */
        public final List<Object[]> lines = new ArrayList<>();
        /** Per payment: amount, Hotelizer payment id. */
        public final List<Object[]> payments = new ArrayList<>();
    }

    private HioposStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        File folder = new File(System.getProperty("hiopos.documents", "stubs/hiopos"));
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".xml"));
        if (files != null) {
            java.util.Arrays.sort(files);
            for (File f : files) add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        }
        HttpsStandIn.route(LOGIN_HOST, HioposStandIn::login);
        HttpsStandIn.route(SERVER_HOST, SERVER_PORT, HioposStandIn::export);
        started = true;
    }

    /** Holds one sale document, given as the ICG sale XML. */
    public static synchronized void add(String saleXml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(saleXml)));
        Sale sale = new Sale();
        NodeList fields = doc.getElementsByTagName("HeaderField");
        for (int i = 0; i < fields.getLength(); i++) {
            Element e = (Element) fields.item(i);
            String value = e.getTextContent().trim();
            switch (e.getAttribute("Key")) {
                case "SaleId": sale.guid = value; break;
                case "Serie": sale.serie = value; break;
                case "Number": sale.number = Integer.parseInt(value); break;
                case "Date": sale.date = LocalDate.parse(value, DateTimeFormatter.ofPattern("MM-dd-yyyy")).toString(); break;
                case "Time": sale.time = value; break;
                default: break;
            }
        }
        NodeList lines = doc.getElementsByTagName("Line");
        for (int i = 0; i < lines.getLength(); i++) {
            Element line = (Element) lines.item(i);
            double percentage = 0;
            Element taxes = firstChild(line, "LineTaxes");
            Element tax = taxes == null ? null : firstChild(taxes, null);
            if (tax != null) percentage = number(keyed(tax, "Percentage"));
            sale.lines.add(new Object[]{keyed(line, "Name"), (int) number(keyed(line, "ProductId")),
                    number(keyed(line, "Units")), number(keyed(line, "NetAmount")), number(keyed(line, "Price")), percentage});
        }
        NodeList payments = doc.getElementsByTagName("PaymentMean");
        for (int i = 0; i < payments.getLength(); i++) {
            Element payment = (Element) payments.item(i);
            Element custom = firstChild(payment, "CustomPaymentMeanFields");
            sale.payments.add(new Object[]{number(keyed(payment, "Amount")),
                    custom == null ? 0 : (int) number(keyed(custom, "HotelizerPaymentId"))});
        }
        SALES.add(sale);
    }

    /**
     * Any non-empty e-mail and password (except the e-mail "null") get a fresh token here, unlike
     * a real login service, which checks the credentials against its accounts.
     */
    private static synchronized void login(HttpExchange ex) throws java.io.IOException {
        String email = null;
        String password = null;
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("email")) email = value;
            if (kv[0].equals("password")) password = value;
        }
        if (!ex.getRequestURI().getPath().equals("/services/cloud/getCustomerWithAuthToken")) {
            HttpsStandIn.reply(ex, 404, "text/xml", "<error>Not found</error>");
        } else if (email == null || email.isEmpty() || password == null || password.isEmpty() || email.equals("null")) {
            HttpsStandIn.reply(ex, 401, "text/xml", "<error>Invalid credentials</error>");
        } else {
            String token = UUID.randomUUID().toString();
            TOKENS.add(token);
            HttpsStandIn.reply(ex, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><customer><email>"
                    + email + "</email><authToken>" + token + "</authToken><address>" + SERVER_HOST
                    + "</address><port>" + SERVER_PORT + "</port></customer>");
        }
    }

    private static synchronized void export(HttpExchange ex) throws java.io.IOException {
        if (!TOKENS.contains(ex.getRequestHeaders().getFirst("x-auth-token"))) {
            HttpsStandIn.reply(ex, 401, "{\"error\":\"invalid token\"}");
            return;
        }
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/ErpCloud/report/exportationExecute")) {
            HttpsStandIn.reply(ex, 404, "{}");
            return;
        }
        JsonObject request = GSON.fromJson(HttpsStandIn.body(ex), JsonObject.class);
        JsonArray rows = new JsonArray();
        for (Sale sale : SALES) {
            if (!matches(sale, request.getAsJsonArray("filters"))) continue;
            switch (request.get("exportationId").getAsInt()) {
                case 17:
                    for (int i = 0; i < sale.lines.size(); i++) {
                        Object[] l = sale.lines.get(i);
                        rows.add(row(i + 1, sale.serie, sale.number, sale.date, sale.time, sale.guid,
                                l[0], l[1], l[2], l[3], l[4], false, l[5]));
                    }
                    break;
                case 18:
                    for (Object[] p : sale.payments) rows.add(row(sale.serie + " / " + sale.number, sale.guid, p[0], p[1]));
                    break;
                case 4:
                    rows.add(row(sale.serie + " / " + sale.number, sale.guid));
                    break;
                default:
                    break;
            }
        }
        System.out.println("STANDIN Hiopos exportation " + request.get("exportationId") + ": " + rows.size() + " rows");
        JsonObject o = new JsonObject();
        o.add("rows", rows);
        HttpsStandIn.reply(ex, 200, o.toString());
    }

    /** The conditions this server knows: a date BETWEEN (inclusive) and "Σειρά / Αριθμός" EQUAL. */
    private static boolean matches(Sale sale, JsonArray filters) {
        if (filters == null) return true;
        for (JsonElement filter : filters) {
            for (JsonElement c : filter.getAsJsonObject().getAsJsonArray("conditions")) {
                JsonObject condition = c.getAsJsonObject();
                String name = condition.get("attributeName").getAsString();
                String value = condition.get("value").getAsString();
                if (name.equals("Ημερομηνία") && condition.get("logicOperator").getAsString().equals("BETWEEN")) {
                    String to = condition.get("value2").getAsString();
                    if (sale.date == null || sale.date.compareTo(value) < 0 || sale.date.compareTo(to) > 0) return false;
                } else if (name.equals("Σειρά / Αριθμός")) {
                    if (!value.equals(sale.serie + " / " + sale.number)) return false;
                }
            }
        }
        return true;
    }

    private static JsonArray row(Object... values) {
        JsonArray row = new JsonArray();
        for (Object v : values) {
            if (v instanceof Number) row.add((Number) v);
            else if (v instanceof Boolean) row.add((Boolean) v);
            else row.add(v == null ? null : v.toString());
        }
        return row;
    }

    private static Element firstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(n.getNodeName()))) return (Element) n;
        }
        return null;
    }

    /** The text of the direct child with the attribute Key="key", or null. */
    private static String keyed(Element parent, String key) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && key.equals(((Element) n).getAttribute("Key"))) {
                return n.getTextContent().trim();
            }
        }
        return null;
    }

    private static double number(String s) {
        return s == null || s.isEmpty() ? 0 : Double.parseDouble(s.replace(',', '.'));
    }
}
