/*
 * Stand-in for the AADE myDATA REST API (MyData.MyDataService): production
 * https://mydatapi.aade.gr/myDATA/SendInvoices and development
 * https://mydataapidev.aade.gr/SendInvoices, each host with its own book.
 * SendInvoices checks each invoice against the schema's required elements, types and code lists;
 * an invoice it accepts gets the next mark, a uid (SHA-1 of issuer, date, branch, type, series,
 * number) and a QR url, and is kept; a rejected one or a uid already sent gets an error response.
 * Without the aade-user-id and Ocp-Apim-Subscription-Key headers it answers 401.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

public final class MyDataStandIn {
    public static final String PRODUCTION = "mydatapi.aade.gr";
    public static final String DEVELOPMENT = "mydataapidev.aade.gr";

    private static final List<String> INVOICE_TYPES = Arrays.asList(
            "1.1", "1.2", "1.3", "1.4", "1.5", "1.6", "2.1", "2.2", "2.3", "2.4", "3.1", "3.2",
            "5.1", "5.2", "6.1", "6.2", "7.1", "8.1", "8.2", "8.4", "8.5", "8.6", "9.3",
            "11.1", "11.2", "11.3", "11.4", "11.5");

    /** One book per host: the invoices kept, by mark. */
    private static final Map<String, MyDataStandIn> BOOKS = new TreeMap<>();
    private static boolean started;

    public final Map<Long, Invoice> invoices = new TreeMap<>();
    private final String host;
    private long lastMark = 400001000000000L;

    public static final class Invoice {
        public long mark;
        public String uid;
        public String qrUrl;
        public String series;
        public String aa;
        public String invoiceType;
    }

    private MyDataStandIn(String host) {
        this.host = host;
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        for (String host : new String[]{PRODUCTION, DEVELOPMENT}) {
            MyDataStandIn book = new MyDataStandIn(host);
            BOOKS.put(host, book);
            HttpsStandIn.route(host, book::handle);
        }
        started = true;
    }

    public static MyDataStandIn book(String host) {
        return BOOKS.get(host);
    }

    private void handle(HttpExchange ex) throws java.io.IOException {
        String user = ex.getRequestHeaders().getFirst("aade-user-id");
        String key = ex.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key");
        if (user == null || user.isEmpty() || key == null || key.isEmpty()) {
            HttpsStandIn.reply(ex, 401, "{\"statusCode\":401,\"message\":\"Access denied due to missing user or subscription key.\"}");
            return;
        }
        String prefix = host.equals(PRODUCTION) ? "/myDATA" : "";
        String path = ex.getRequestURI().getPath();
        synchronized (this) {
            // Only SendInvoices is answered. Every other call gets 404, including RequestDocs,
            // RequestTransmittedDocs and CancelInvoice, which the real myDATA REST API offers.
            if (ex.getRequestMethod().equals("POST") && path.equals(prefix + "/SendInvoices")) {
                HttpsStandIn.reply(ex, 200, "application/xml; charset=utf-8", sendInvoices(HttpsStandIn.body(ex)));
            } else {
                HttpsStandIn.reply(ex, 404, "{\"statusCode\":404,\"message\":\"Resource not found\"}");
            }
        }
    }

    private String sendInvoices(String body) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ResponseDoc xmlns=\"http://www.aade.gr/myDATA/invoice/v1.0\">");
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
        } catch (Exception e) {
            return out.append(error(1, "XMLSyntaxError", List.of(String.valueOf(e.getMessage())))).append("</ResponseDoc>").toString();
        }
        List<Element> invoiceElements = children(doc.getDocumentElement(), "invoice");
        if (!"InvoicesDoc".equals(doc.getDocumentElement().getLocalName()) || invoiceElements.isEmpty()) {
            return out.append(error(1, "XMLSyntaxError", List.of("The element 'InvoicesDoc' must contain at least one 'invoice'."))).append("</ResponseDoc>").toString();
        }
        int index = 0;
        for (Element invoice : invoiceElements) {
            index++;
            List<String> errors = schemaErrors(invoice);
            System.out.println("STANDIN myDATA " + host + " invoice " + index + ": " + (errors.isEmpty() ? "accepted" : errors));
            if (!errors.isEmpty()) {
                out.append(error(index, "XMLSyntaxError", errors));
                continue;
            }
            Element issuer = child(invoice, "issuer");
            Element header = child(invoice, "invoiceHeader");
            Invoice kept = new Invoice();
            kept.series = text(header, "series");
            kept.aa = text(header, "aa");
            kept.invoiceType = text(header, "invoiceType");
            kept.uid = sha1(text(issuer, "vatNumber") + "-" + text(header, "issueDate") + "-" + text(issuer, "branch")
                    + "-" + kept.invoiceType + "-" + kept.series + "-" + kept.aa);
            if (findByUid(kept.uid) != null) {
                out.append(error(index, "ValidationError", List.of("Duplicate invoice: uid " + kept.uid + " has already been transmitted (mark " + findByUid(kept.uid).mark + ")")));
                continue;
            }
            kept.mark = ++lastMark;
            kept.qrUrl = "https://" + host + "/TimologioQR/QRInfo?q=" + kept.uid;
            invoices.put(kept.mark, kept);
            System.out.println("STANDIN myDATA " + host + " " + kept.series + "/" + kept.aa + " mark " + kept.mark + " uid " + kept.uid);
            out.append("<response><index>").append(index).append("</index><invoiceUid>").append(kept.uid)
                    .append("</invoiceUid><invoiceMark>").append(kept.mark).append("</invoiceMark><qrUrl>")
                    .append(kept.qrUrl).append("</qrUrl><statusCode>Success</statusCode></response>");
        }
        return out.append("</ResponseDoc>").toString();
    }

    private Invoice findByUid(String uid) {
        for (Invoice invoice : invoices.values()) {
            if (invoice.uid.equals(uid)) return invoice;
        }
        return null;
    }

    /** The checks of the invoice schema that a document built by the app can fail. */
    private static List<String> schemaErrors(Element invoice) {
        // Only the few rules below are checked. The real service validates each invoice against
        // the whole invoice schema, so a document accepted here can still be rejected there.
        List<String> errors = new ArrayList<>();
        Element issuer = child(invoice, "issuer");
        if (issuer == null) {
            errors.add("The element 'invoice' has incomplete content. List of possible elements expected: 'issuer'.");
        } else {
            required(issuer, "vatNumber", errors);
            integer(issuer, "branch", errors);
        }
        Element counterpart = child(invoice, "counterpart");
        if (counterpart != null) {
            required(counterpart, "vatNumber", errors);
            integer(counterpart, "branch", errors);
        }
        Element header = child(invoice, "invoiceHeader");
        if (header == null) {
            errors.add("The element 'invoice' has incomplete content. List of possible elements expected: 'invoiceHeader'.");
        } else {
            required(header, "series", errors);
            required(header, "aa", errors);
            String date = text(header, "issueDate");
            try {
                // LocalDate.parse accepts only the plain year-month-day form. An XML Schema date
                // may also carry a time zone such as Z, so a zoned issueDate that the real schema
                // allows fails here.
                LocalDate.parse(date);
            } catch (Exception e) {
                errors.add("The 'issueDate' element is invalid - The value '" + date + "' is invalid according to its datatype 'date'.");
            }
            String type = text(header, "invoiceType");
            if (!INVOICE_TYPES.contains(type)) {
                errors.add("The 'invoiceType' element is invalid - The value '" + type + "' is invalid according to its datatype 'InvoiceType' - The Enumeration constraint failed.");
            }
        }
        Element payments = child(invoice, "paymentMethods");
        if (payments != null) {
            for (Element detail : children(payments, "paymentMethodDetails")) {
                String type = text(detail, "type");
                if (!Arrays.asList("1", "2", "3", "4", "5", "6", "7").contains(type)) {
                    errors.add("The 'type' element is invalid - The value '" + type + "' is invalid according to its datatype 'PaymentMethodType'.");
                }
                decimal(detail, "amount", errors);
            }
        }
        List<Element> rows = children(invoice, "invoiceDetails");
        if (rows.isEmpty()) {
            errors.add("The element 'invoice' has incomplete content. List of possible elements expected: 'invoiceDetails'.");
        }
        for (Element row : rows) {
            integer(row, "lineNumber", errors);
            decimal(row, "netValue", errors);
            String category = text(row, "vatCategory");
            if (!Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8").contains(category)) {
                errors.add("The 'vatCategory' element is invalid - The value '" + category + "' is invalid according to its datatype 'VatType'.");
            }
            decimal(row, "vatAmount", errors);
            classifications(row, errors);
        }
        Element summary = child(invoice, "invoiceSummary");
        if (summary == null) {
            errors.add("The element 'invoice' has incomplete content. List of possible elements expected: 'invoiceSummary'.");
        } else {
            for (String total : new String[]{"totalNetValue", "totalVatAmount", "totalWithheldAmount", "totalFeesAmount",
                    "totalStampDutyAmount", "totalOtherTaxesAmount", "totalDeductionsAmount", "totalGrossValue"}) {
                decimal(summary, total, errors);
            }
            classifications(summary, errors);
        }
        return errors;
    }

    private static void classifications(Element parent, List<String> errors) {
        for (Element c : children(parent, "incomeClassification")) {
            String type = text(c, "classificationType");
            if (type != null && !type.matches("E3_[0-9]{3}(_[0-9]{3})?")) {
                errors.add("The 'classificationType' element is invalid - The value '" + type + "' is invalid according to its datatype 'IncomeClassificationValueType'.");
            }
            String category = text(c, "classificationCategory");
            if (category == null || !category.matches("category1_([1-9]|10|95)|category3")) {
                errors.add("The 'classificationCategory' element is invalid - The value '" + category + "' is invalid according to its datatype 'IncomeClassificationCategoryType'.");
            }
            decimal(c, "amount", errors);
        }
    }

    private static void required(Element parent, String name, List<String> errors) {
        String value = text(parent, name);
        if (value == null || value.isEmpty()) {
            errors.add("The element '" + parent.getLocalName() + "' has incomplete content. List of possible elements expected: '" + name + "'.");
        }
    }

    private static void integer(Element parent, String name, List<String> errors) {
        String value = text(parent, name);
        try {
            Integer.parseInt(value);
        } catch (Exception e) {
            errors.add("The '" + name + "' element is invalid - The value '" + value + "' is invalid according to its datatype 'int'.");
        }
    }

    private static void decimal(Element parent, String name, List<String> errors) {
        String value = text(parent, name);
        try {
            // BigDecimal also accepts exponent forms such as 1E5, which an XML Schema decimal does
            // not allow, so such amounts pass here but not against the real schema.
            new BigDecimal(value);
        } catch (Exception e) {
            errors.add("The '" + name + "' element is invalid - The value '" + value + "' is invalid according to its datatype 'decimal'.");
        }
    }

    private static String error(int index, String statusCode, List<String> messages) {
        StringBuilder sb = new StringBuilder("<response><index>").append(index).append("</index><errors>");
        for (String m : messages) {
            sb.append("<error><message>").append(escape(m)).append("</message><code>101</code></error>");
        }
        return sb.append("</errors><statusCode>").append(statusCode).append("</statusCode></response>").toString();
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n))) list.add((Element) n);
        }
        return list;
    }

    /** The name without a prefix: the app writes classification elements as "icls:..." text. */
    private static String localName(Node n) {
        String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static String text(Element parent, String name) {
        Element e = parent == null ? null : child(parent, name);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
