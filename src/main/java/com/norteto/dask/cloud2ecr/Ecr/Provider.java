package com.norteto.dask.cloud2ecr.Ecr;
import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.EcrTransactionType;
import com.norteto.dask.cloud2ecr.FiscalArchiveService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MyData.InvoiceTypeValues;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Provider-side Ecr that logs in with email, password and subscription key and caches the login
 * response as JSON in Settings, so later connections skip the login while the token is still
 * valid.
 */
public class Provider extends Ecr {

    private static final String AUTH_TRANSMISSION_FAILURE = "Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2";
    private static final String ERR_AADE_DOWN_1 = "προβλήματος στην υποδομή της ΑΑΔΕ";
    private static final String ERR_AADE_DOWN_2 = "Αποτυχία Συνδεσης στην ΑΑΔΕ";
    private static final String ERR_ALREADY_EXISTS = "Υπάρχει ήδη καταχωρημενο παραστατικο";
    private static final String ERR_ALREADY_EXISTS_ALT = "Το συγκεκριμμένο παραστατικό υπάρχει ήδη.";
    private static final String ERR_DELAYED_TRANSMISSION = "Απαιτείται κωδικός ετεροχρονισμένης διαβίβασης για το παραστατικό.";
    private static final String ERR_INVALID_CORRELATED = "Μη έγκυρα συσχετιζόμενα παραστατικά";
    private static final String ERR_NO_RELATED_ORDER_TICKET = "Δεν έχει οριστεί σχετιζόμενο δελτίο παραγγελίας";
    private static final String ERR_POS_NOT_AVAILABLE = "δεν είναι διαθέσιμο";
    private static final int MAX_DUPLICATE_RETRIES = 3;
    private static final String PROVIDER_URL_EPSILON = "EPSILONNET\nhttps://www.epsilonnet.gr/";
    private static final String PROVIDER_URL_PAROCHOS = "ΥΠΑΗΕΣ: ΠΑΡΟΧΟΣ Α.Ε. www.parochos.gr\nΑδεια καταλληλότητας (ΥΠΑΗΕΣ)\n2024_01_119Parochos IT SA_001_Parochos Online_V1_05012024";
    private static final String[] MOVE_PURPOSES = {"1 - Πώληση",
            "2 - Πώληση για Λογαριασμό Τρίτων",
            "3 - Δειγματισμός",
            "4 - Έκθεση", "5 - Επιστροφή",
            "7 - Επεξεργασία  Συναρμολόγηση",
            "8 - Μεταξύ Εγκαταστάσεων Οντότητας",
            "9 - Αγορά",
            "10 - Εφοδιασμός πλοίων και αεροσκαφών",
            "11 - Δωρεάν διάθεση",
            "12 - Εγγύηση",
            "13 - Χρησιδανεισμός",
            "14 - Αποθήκευση σε Τρίτους",
            "19 - Λοιπές Διακινήσεις",
            "20 - Μεταφορές - Ταχυμεταφορές"};

    private String loginUrl;
    private LoginResponse loginResponse;

    public Provider(String url, int terminalId, boolean useXmlCommands, boolean forceTestMode) {
        super(url, terminalId, useXmlCommands, forceTestMode);

        this.loginUrl = url;
    }

    /**
     * Login is attempted only when no cached response exists or its jwtExpiration has passed. An
     * IOException from Login propagates before the cache is written, so the previous cached value
     * stays in Settings.
     */
    @Override
    protected void OpenConnection() throws UnknownHostException, IOException {

        Gson gson = new Gson();
        loginResponse = gson.fromJson(Settings.getProviderLoginResponse(), LoginResponse.class);

        // Reuse the cached login until its token expires
        if (loginResponse == null || new Date().after(loginResponse.jwtExpiration)) {
            ProviderService service = new ProviderService();

            LoginRequest loginRequest = new LoginRequest();
            loginRequest.email = Settings.getProviderEMail();
            loginRequest.password = Settings.getProviderPassword();
            loginRequest.subscriptionKey = Settings.getProviderApi();
            // Cleared first so that a failed login never leaves the expired response in the field.
            loginResponse = null;

            try {
                AppLogger.debug("Provider LoginRequest",loginRequest.email);

                loginResponse = service.Login(loginRequest, loginUrl);

                AppLogger.debug("Provider LoginResponse",loginResponse != null ? loginResponse.jwtExpiration : null);
            } catch (InterruptedException e) {
                AppLogger.error("Provider Login Error", e);
                // An interrupted login is surfaced as UnknownHostException, so callers see it as a
                // connection failure.
                throw new UnknownHostException(e.getMessage());
            }

            // A null response is stored as the JSON text "null". Reading that back yields null, so
            // the next call logs in again.
            Settings.setProviderLoginResponse(gson.toJson(loginResponse));
        }
    }

    /**
     * Uses the same Settings cache as OpenConnection. A token stored by either method is reused
     * here while it is unexpired, whatever credentials are passed.
     */
    protected void OpenICGConnection(String providerEMail, String providerPassword, String providerApi) throws UnknownHostException, IOException {

        Gson gson = new Gson();
        loginResponse = gson.fromJson(Settings.getProviderLoginResponse(), LoginResponse.class);

        // Reuse the cached login until its token expires
        if (loginResponse == null || new Date().after(loginResponse.jwtExpiration)) {
            ProviderService service = new ProviderService();

            LoginRequest loginRequest = new LoginRequest();
            loginRequest.email = providerEMail;
            loginRequest.password = providerPassword;
            loginRequest.subscriptionKey = providerApi;
            loginResponse = null;

            try {
                AppLogger.info("Provider LoginRequest: " + loginRequest.email);

                loginResponse = service.Login(loginRequest, loginUrl);

                AppLogger.info("Provider LoginResponse: " + (loginResponse != null ? loginResponse.jwtExpiration : null));
            } catch (InterruptedException e) {
                AppLogger.error("Provider Login Error: " + e.getMessage());
                throw new IOException(e.getMessage());
            }

            Settings.setProviderLoginResponse(gson.toJson(loginResponse));
        }
    }

    /**
     * Never returns null. For an exception without a message, toString gives at least the class
     * name.
     */
    private static String safeMessage(Throwable e) {
        if (e == null) return "Άγνωστο σφάλμα (null exception)";
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Empty text counts as missing. The fallback is only quoted as a code inside the default text
     * and is never returned by itself.
     */
    private static String orDefault(String value, String fallback) {
        if (value == null || value.isEmpty()) {
            return "Άγνωστο σφάλμα παρόχου" + (fallback != null ? " (code: " + fallback + ")" : " (χωρίς code/message)");
        }
        return value;
    }

    // Returns the first quoted text in the message ("", '' or «»)
    private static String extractPointOfServiceFromError(String errMsg) {
        if (errMsg == null) return null;
        // The opening and closing quote characters need not match, and the inner text cannot
        // contain any of them. For example, «Bar-3» yields "Bar-3". Text that is only whitespace
        // gives null.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("[\"'«]([^\"'»]+)[\"'»]")
            .matcher(errMsg);
        if (m.find()) {
            String candidate = m.group(1).trim();
            if (!candidate.isEmpty()) return candidate;
        }
        return null;
    }

    private static boolean applyPointOfServiceFromError(Document document, String errMsg) {
        String pos = extractPointOfServiceFromError(errMsg);
        if (pos == null) return false;
        // pointOfService format: "<RoomName>-<TableNumber>"
        int lastDash = pos.lastIndexOf('-');
        if (lastDash <= 0) {
            AppLogger.error("applyPointOfServiceFromError: μη αναμενόμενη μορφή pointOfService: " + pos);
            return false;
        }
        String roomName = pos.substring(0, lastDash).trim();
        String tableStr = pos.substring(lastDash + 1).trim();
        // The header is changed only when both parts are valid. A failed parse leaves roomName and
        // tableNumber untouched.
        try {
            int tableNumber = Integer.parseInt(tableStr);
            document.getHeader().roomName = roomName;
            document.getHeader().tableNumber = tableNumber;
            return true;
        } catch (NumberFormatException ex) {
            AppLogger.error("applyPointOfServiceFromError: μη αριθμητικό table number στο pointOfService: " + pos);
            return false;
        }
    }

    /**
     * A table number of 0, or a blank room name, means the document is not tied to a table.
     */
    private static boolean hasRealTable(Document document) {
        return document.getHeader().tableNumber != 0
            && document.getHeader().roomName != null
            && !document.getHeader().roomName.trim().isEmpty();
    }

    // When the document has no OrderTickets, resolves them from
    // AdditionalFields.DeltiaParaggelias ("Series-Number,...") through FiscalArchiveService.
    private static void resolveOrderTicketsIfMissing(Document document) {
        if (document.getOrderTickets() != null && document.getOrderTickets().size() > 0) return;
        if (document.getHeader().getAdditionalFields() == null) return;
        if (!document.getHeader().getAdditionalFields().HasDeltiaParaggelias) return;
        String refs = document.getHeader().getAdditionalFields().DeltiaParaggelias;
        if (refs == null || refs.isEmpty()) return;

        List<String> aggregated = new ArrayList<String>();
        for (String token : refs.split(",")) {
            token = token.trim();
            if (token.isEmpty()) continue;
            // Uses the last dash, so the series may itself contain dashes. For example, "A-B-15"
            // gives series "A-B" and number "15". Tokens that cannot be resolved are skipped one
            // by one.
            int dash = token.lastIndexOf('-');
            if (dash <= 0) {
                AppLogger.error("resolveOrderTicketsIfMissing: μη αναμενόμενη μορφή token: " + token);
                continue;
            }
            String series = token.substring(0, dash).trim();
            String fiscalNumber = token.substring(dash + 1).trim();
            String saleId = FiscalArchiveService.resolveOrderTicketId(series, fiscalNumber);
            if (saleId == null || saleId.isEmpty()) {
                AppLogger.error("resolveOrderTicketsIfMissing: δεν βρέθηκε OrderTicket για " + token);
                continue;
            }
            aggregated.add(saleId);
        }
        // When nothing resolves, the document's original null or empty list is left as it was.
        if (!aggregated.isEmpty()) {
            document.setOrderTickets(aggregated);
        }
    }

    // Collects "<series> <number>" pairs from the error message
    private static List<String[]> extractInvalidCorrelatedPairs(String errMsg) {
        List<String[]> result = new ArrayList<String[]>();
        if (errMsg == null) return result;

        // Every word-then-digits pair anywhere in the message is collected, in order. For example,
        // "A 12, B 7" gives [A,12] and [B,7].
        java.util.regex.Matcher m2 = java.util.regex.Pattern
            .compile("([A-Za-zΑ-Ωα-ωΆ-Ώά-ώ0-9]+)\\s+(\\d+)")
            .matcher(errMsg);
        while (m2.find()) {
            result.add(new String[]{ m2.group(1), m2.group(2) });
        }
        return result;
    }

    // Parses a stored order ticket RawXml, possibly a "[...]" list of several
    // OrderTicket documents separated by "</OrderTicket>,", into one Document
    // with the first ticket's header and the lines of all tickets.
    private static Document parseOrderTicketBundle(String rawXmlBundle) {
        if (rawXmlBundle == null || rawXmlBundle.isEmpty()) return null;

        String cleaned = rawXmlBundle.trim();
        if (cleaned.startsWith("[")) cleaned = cleaned.substring(1);
        if (cleaned.endsWith("]")) cleaned = cleaned.substring(0, cleaned.length() - 1);

        // The split removes the closing tag from every part except the last, which keeps its own
        // tag.
        String[] parts = cleaned.split("</OrderTicket>,");

        List<com.norteto.dask.cloud2ecr.ICG.entities.Document> parsedDocs = new ArrayList<com.norteto.dask.cloud2ecr.ICG.entities.Document>();
        List<com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine> allLines = new ArrayList<com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine>();

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            // Restore the closing tag consumed by the split
            if (!part.contains("</OrderTicket>"))
                part = part + "</OrderTicket>";

            // Removes the single space that follows the comma between tickets.
            if (part.startsWith(" ")) part = part.substring(1);

            com.norteto.dask.cloud2ecr.ICG.entities.Document d = XMLBuilder.getDeltioDocumentFromXML(part);
            if (d == null) {
                AppLogger.error("parseOrderTicketBundle: αποτυχία parse ενός τμήματος του bundle");
                continue;
            }
            allLines.addAll(d.getLines());
            parsedDocs.add(d);
        }

        if (parsedDocs.isEmpty()) return null;

        com.norteto.dask.cloud2ecr.ICG.entities.Document result = new com.norteto.dask.cloud2ecr.ICG.entities.Document();
        // The header is taken from the first part that parsed, not necessarily the first part.
        // Parts that fail to parse add no lines. The currency, invoice type and transaction type
        // set below always override what that header held.
        result.setHeader(parsedDocs.get(0).getHeader());
        result.setPaymentMeans(parsedDocs.get(0).getPaymentMeans());
        result.setLines(allLines);
        result.getHeader().currencyISOCode = "EUR";
        result.getHeader().InvoiceType = InvoiceTypeValues.GetType("Δελτίο Παραγγελίας Εστίασης");
        result.getHeader().transactionType = EcrTransactionType.SaleOrderTicket;

        return result;
    }

    // Resends the order tickets named in the error message, fetching their stored
    // RawXml through FiscalArchiveService. Returns true if any resend succeeded.
    private boolean resendInvalidCorrelatedOrderTickets(String errMsg, int pointId, int appId, int docType,
                                                        String invoicingAdditionalFields, String xmlInv) throws IOException, InterruptedException {
        List<String[]> labels = extractInvalidCorrelatedPairs(errMsg);
        if (labels.isEmpty()) {
            AppLogger.error("resendInvalidCorrelatedOrderTickets: δεν μπόρεσα να αναλύσω το μήνυμα: " + errMsg);
            return false;
        }
        boolean anyResent = false;
        for (String[] pair : labels) {
            String series = pair[0];
            String fiscalNumber = pair[1];

            String saleId = FiscalArchiveService.resolveOrderTicketId(series, fiscalNumber);
            if (saleId == null || saleId.isEmpty()) {
                AppLogger.error("resendInvalidCorrelatedOrderTickets: δεν βρέθηκε SaleId για " + series + " " + fiscalNumber);
                continue;
            }
            String rawXml = FiscalArchiveService.fetchRawXmlBySaleId(saleId);
            if (rawXml == null || rawXml.isEmpty()) {
                AppLogger.error("resendInvalidCorrelatedOrderTickets: δεν βρέθηκε RawXml για saleId=" + saleId);
                continue;
            }
            // Failures are caught per pair, so one bad ticket does not stop the remaining resends.
            // The result is true if at least one resend succeeded.
            try {
                Document parsed = parseOrderTicketBundle(rawXml);
                if (parsed == null) {
                    AppLogger.error("resendInvalidCorrelatedOrderTickets: αποτυχία parse RawXml για saleId=" + saleId);
                    continue;
                }
                boolean resent = MakeDeltioParagelias(parsed, pointId, appId, docType, invoicingAdditionalFields, xmlInv);
                if (resent) {
                    AppLogger.debug("resendInvalidCorrelatedOrderTickets: επιτυχές resend " + series + " " + fiscalNumber);
                    anyResent = true;
                } else {
                    AppLogger.error("resendInvalidCorrelatedOrderTickets: απέτυχε το resend " + series + " " + fiscalNumber);
                }
            } catch (Exception ex) {
                AppLogger.error("resendInvalidCorrelatedOrderTickets: exception για " + series + " " + fiscalNumber, ex);
            }
        }
        return anyResent;
    }

    // Adds the order tickets that FiscalArchiveService holds for the sale
    // to the document's list, without duplicates and keeping the order.
    private static void mergeOrderTicketsFromRemoteManager(Document document, String saleId) {
        List<String> remoteTickets = FiscalArchiveService.fetchOrderTicketsForSale(saleId);
        if (remoteTickets.isEmpty()) return;

        List<String> currentTickets = document.getOrderTickets();
        // Current tickets come first, then remote ones not already present. For example, current
        // [A,B,A] and remote [B,C] give [A,B,C].
        LinkedHashSet<String> merged = new LinkedHashSet<String>();
        if (currentTickets != null) merged.addAll(currentTickets);
        int before = merged.size();
        merged.addAll(remoteTickets);
        if (merged.size() > before) {
            AppLogger.debug("mergeOrderTicketsFromRemoteManager: πρόσθεσε " + (merged.size() - before)
                + " order ticket(s) που το Hiopos δεν ανέφερε (SaleId=" + saleId + ")");
        }
        // The list is replaced even when nothing was added, so duplicates already in the
        // document's list are removed as well.
        document.setOrderTickets(new ArrayList<String>(merged));
    }

}
