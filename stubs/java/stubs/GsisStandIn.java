/*
 * Stand-in for the tax registry's SOAP service that GetCustomerActivity calls:
 * POST https://www1.gsis.gr/webtax2/wsgsis/RgWsPublic/RgWsPublicPort, rgWsPublicAfmMethod.
 * It reads the VAT number (afmCalledFor) from the request and answers from the small register of
 * businesses it holds (RECORDS, add more with register()): name, title, postal address, tax
 * office and activities, or an error record for a number it does not hold.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GsisStandIn {
    /** VAT number → onomasia, commerTitle, postalAddress, postalAddressNo, postalZipCode, postalAreaDescription, doyDescr, activities (";"). */
    public static final Map<String, String[]> RECORDS = new ConcurrentHashMap<>();
    /** Answer on one line, with no whitespace between the tags. */
    public static volatile boolean compact;
    private static final AtomicLong callSeqId = new AtomicLong();
    private static boolean started;

    static {
        register("800000001", "ΠΑΠΑΔΟΠΟΥΛΟΣ ΚΑΙ ΣΙΑ ΟΕ", "ΚΑΦΕ ΑΓΟΡΑ", "ΕΡΜΟΥ", "12", "10563", "ΑΘΗΝΑ", "Α' ΑΘΗΝΩΝ",
                "ΥΠΗΡΕΣΙΕΣ ΚΑΦΕΤΕΡΙΑΣ;ΛΙΑΝΙΚΟ ΕΜΠΟΡΙΟ ΤΡΟΦΙΜΩΝ");
        register("800000002", "ΓΕΩΡΓΙΟΥ ΜΑΡΙΑ", "ΞΕΝΩΝΑΣ ΘΑΛΑΣΣΑ", "ΠΑΡΑΛΙΑΣ", "3", "84600", "ΜΥΚΟΝΟΣ", "ΣΥΡΟΥ",
                "ΥΠΗΡΕΣΙΕΣ ΠΑΡΟΧΗΣ ΚΑΤΑΛΥΜΑΤΟΣ");
    }

    private GsisStandIn() {
    }

    public static void register(String afm, String... fields) {
        RECORDS.put(afm, fields);
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route("www1.gsis.gr", GsisStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/webtax2/wsgsis/RgWsPublic/RgWsPublicPort")) {
            HttpsStandIn.reply(exchange, 404, "text/plain", "unknown path");
            return;
        }
        String request = HttpsStandIn.body(exchange);
        // Only afmCalledFor is read from the request, and any SOAP header with credentials is
        // ignored, so every call is answered; the public registry service instead rejects a call
        // that does not carry valid WS-Security username credentials.
        Matcher m = Pattern.compile("<(?:\\w+:)?afmCalledFor>([^<]*)</").matcher(request);
        String afm = m.find() ? unescape(m.group(1)).trim() : "";
        String[] record = RECORDS.get(afm);

        StringBuilder basic = new StringBuilder();
        StringBuilder acts = new StringBuilder();
        String errorCode = "";
        String errorDescr = "";
        if (record == null) {
            errorCode = "RG_WS_PUBLIC_AFM_NOT_FOUND";
            errorDescr = "Ο Α.Φ.Μ. " + afm + " δεν βρέθηκε στο μητρώο";
        } else {
            basic.append(el("afm", afm)).append(el("doyDescr", record[6])).append(el("onomasia", record[0]))
                    .append(el("commerTitle", record[1])).append(el("postalAddress", record[2]))
                    .append(el("postalAddressNo", record[3])).append(el("postalZipCode", record[4]))
                    .append(el("postalAreaDescription", record[5]));
            for (String activity : record[7].split(";")) {
                acts.append("<RgWsPublicFirmActRtUser>").append(el("firmActDescr", activity)).append("</RgWsPublicFirmActRtUser>\n");
            }
        }
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<env:Body>\n"
                + "<srvc:rgWsPublicAfmMethodResponse xmlns:srvc=\"http://gr/gsis/rgwspublic/RgWsPublic.wsdl\">\n"
                + "<RgWsPublicBasicRt_out>\n" + basic + "</RgWsPublicBasicRt_out>\n"
                + "<arrayOfRgWsPublicFirmActRt_out>\n" + acts + "</arrayOfRgWsPublicFirmActRt_out>\n"
                + "<pCallSeqId_out>" + callSeqId.incrementAndGet() + "</pCallSeqId_out>\n"
                + "<pErrorRec_out>" + el("errorDescr", errorDescr) + el("errorCode", errorCode) + "</pErrorRec_out>\n"
                + "</srvc:rgWsPublicAfmMethodResponse>\n</env:Body>\n</env:Envelope>\n";
        HttpsStandIn.reply(exchange, 200, "text/xml; charset=utf-8", compact ? reply.replace("\n", "") : reply);
    }

    private static String el(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">\n";
    }

    private static String unescape(String value) {
        return value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
