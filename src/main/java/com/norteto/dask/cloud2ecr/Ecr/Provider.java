/*
 * Issues fiscal documents (sales, order tickets, voids, cancellations and zero-amount receipts)
 * through a remote provider's web service, and manages the provider's table points of service.
 * Every issuing path works the same way. OpenConnection restores or renews a JWT session cached in
 * Settings, and Parser turns a Document into a SendRequest. FiscalArchiveService stores the
 * request JSON, then ProviderService.Send submits it. ProviderService.Get is polled every 100 ms
 * with the returned externalSystemId until an errorCode or a signing uid appears, or an attempt
 * limit runs out. Results go to the inherited QrResult, SignResult, Uid, AuthenticationCode and
 * ErrorMessage fields and are archived as transmitted or failed; any method that calls the
 * provider without OpenConnection relies on loginResponse having been set earlier.
 */
package com.norteto.dask.cloud2ecr.Ecr;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ParochosBalance;
import com.norteto.dask.cloud2ecr.Ecr.provider.ParochosTable;
import com.norteto.dask.cloud2ecr.Ecr.provider.Parser;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfService;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfServiceResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.PrepaidPaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderException;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ShippingInfo;
import com.norteto.dask.cloud2ecr.Ecr.provider.SubmitPaymentRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SubmitPaymentResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.Ecr.provider.TableDetail;
import com.norteto.dask.cloud2ecr.Ecr.provider.TablesList;
import com.norteto.dask.cloud2ecr.Ecr.provider.TransferTableRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.TransferTableResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.address;
import com.norteto.dask.cloud2ecr.Ecr.provider.correlatedInvoice;
import com.norteto.dask.cloud2ecr.Ecr.provider.counterpart;
import com.norteto.dask.cloud2ecr.Ecr.provider.getPost;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoice;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceBase;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceDetails;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceHeader;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceSummary;
import com.norteto.dask.cloud2ecr.Ecr.provider.paymentMethods;
import com.norteto.dask.cloud2ecr.EcrTransactionType;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.FiscalArchiveService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.ICG.entities.ICGEftTransactionRequest;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.MyData.InvoiceTypeValues;
import com.norteto.dask.cloud2ecr.PrinterHandler;
import com.norteto.dask.cloud2ecr.R;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Many provider failures are tolerated rather than reported. The issuing methods return true with
 * a connection-loss text in QrResult for timeouts, unreachable hosts and tax-side outages. They
 * return false, with ErrorMessage set, only for the remaining exceptions, so callers must read
 * QrResult and not just the boolean.
 */
public class Provider extends Ecr {

    /**
     * The issuing methods compare signing.authenticationCode with a literal of this same text. On
     * a match, the receipt is built without MARK; in MakeSale the sale is also archived as
     * transmitted while the post-sale steps are skipped. A change to this text must be repeated in
     * those literals.
     */
    private static final String AUTH_TRANSMISSION_FAILURE = "Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2";
    /**
     * Searched in errorMessage, together with ERR_AADE_DOWN_2, to treat an error as an outage on
     * the tax side. MakeSale, MakeDeltioParagelias and VoidSale then return true and archive the
     * entry as failed instead of rejecting the document.
     */
    private static final String ERR_AADE_DOWN_1 = "προβλήματος στην υποδομή της ΑΑΔΕ";
    private static final String ERR_AADE_DOWN_2 = "Αποτυχία Συνδεσης στην ΑΑΔΕ";
    /**
     * Duplicate-document text. MakeSale only stops logging request and response for it, and
     * MakeDeltioParagelias lets it through to polling. CancelOrderTickets, SendVoidForTalbe and
     * SendZeroAmountReceipt check only this first text and retry with a higher number.
     */
    private static final String ERR_ALREADY_EXISTS = "Υπάρχει ήδη καταχωρημενο παραστατικο";
    private static final String ERR_ALREADY_EXISTS_ALT = "Το συγκεκριμμένο παραστατικό υπάρχει ήδη.";
    /**
     * Text that makes MakeSale resend once, with delayedProcessCode set to the request's own
     * externalSystemId.
     */
    private static final String ERR_DELAYED_TRANSMISSION = "Απαιτείται κωδικός ετεροχρονισμένης διαβίβασης για το παραστατικό.";
    /**
     * Text whose "<series> <number>" pairs are fed to resendInvalidCorrelatedOrderTickets; when at
     * least one ticket is resent, the sale is submitted again.
     */
    private static final String ERR_INVALID_CORRELATED = "Μη έγκυρα συσχετιζόμενα παραστατικά";
    /**
     * Text that makes MakeSale take the point of service from the quoted part of the message and
     * resolve missing order tickets before resending.
     */
    private static final String ERR_NO_RELATED_ORDER_TICKET = "Δεν έχει οριστεί σχετιζόμενο δελτίο παραγγελίας";
    /**
     * Substring marking an unavailable point of service. MakeSale first drops the table number
     * and, if it is already zero, adopts the quoted point of service. VoidSale writes the quoted
     * value straight into the request header.
     */
    private static final String ERR_POS_NOT_AVAILABLE = "δεν είναι διαθέσιμο";
    /**
     * Depth limit for the duplicate-number recursion of the cancel, void and zero-receipt senders.
     * Calls with retryCount 0, 1 and 2 send; the call with 3 returns a locally built response with
     * status 2 and never contacts the provider.
     */
    private static final int MAX_DUPLICATE_RETRIES = 3;
    /**
     * Footer printed under the signing data for EcrType.Provider; getProviderUrl returns the same
     * text from its own literal.
     */
    private static final String PROVIDER_URL_EPSILON = "EPSILONNET\nhttps://www.epsilonnet.gr/";
    /**
     * Footer for EcrType.ProviderParochos, likewise repeated as a literal in getProviderUrl.
     */
    private static final String PROVIDER_URL_PAROCHOS = "ΥΠΑΗΕΣ: ΠΑΡΟΧΟΣ Α.Ε. www.parochos.gr\nΑδεια καταλληλότητας (ΥΠΑΗΕΣ)\n2024_01_119Parochos IT SA_001_Parochos Online_V1_05012024";
    /**
     * Choices of the delivery-note dialog. Each entry starts with its numeric code and a dash,
     * because updateShippingInfo parses the text before the first '-' as the movement purpose. The
     * entry starting with "19" also reveals the free-text purpose field, and getMovePurpose turns
     * a stored code back into a label for printing.
     */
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

    /**
     * Login endpoint handed to ProviderService.Login; every call after login goes to
     * loginResponse.url1 instead.
     */
    private String loginUrl;
    /**
     * Current provider session. jwt authorizes each request, url1 is the base address of every
     * call after login, and jwtExpiration decides when a new login is needed. It is overwritten
     * from the Settings JSON on each OpenConnection call.
     */
    private LoginResponse loginResponse;

    /**
     * The same url reaches the base class and is kept here as the login endpoint.
     */
    public Provider(String url, int terminalId, boolean useXmlCommands, boolean forceTestMode) {
        super(url, terminalId, useXmlCommands, forceTestMode);

        this.loginUrl = url;
    }

    /**
     * Session setup run at the start of most operations. Because the cached JSON is read from
     * Settings on every call, a session stored by any instance or by OpenICGConnection is shared.
     * A fresh login with email, password and subscription key from Settings happens only when that
     * cache is empty or expired.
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
            // Cleared first so that if Login throws, the field holds null rather than the expired
            // session. The Settings cache then keeps its old JSON because the save below is
            // skipped.
            loginResponse = null;

            try {
                AppLogger.debug("Provider LoginRequest",loginRequest.email);

                loginResponse = service.Login(loginRequest, loginUrl);

                AppLogger.debug("Provider LoginResponse",loginResponse != null ? loginResponse.jwtExpiration : null);
            } catch (InterruptedException e) {
                AppLogger.error("Provider Login Error", e);
                // Rethrown as UnknownHostException so that MakeSale, MakeDeltioParagelias and
                // VoidSale handle an interrupted login like an unreachable host: connection-loss
                // text and a true result.
                throw new UnknownHostException(e.getMessage());
            }

            // Persisting the new session lets later calls and other instances skip the login until
            // jwtExpiration passes.
            Settings.setProviderLoginResponse(gson.toJson(loginResponse));
        }
    }

    /**
     * Same cache-or-login logic as OpenConnection, but with credentials supplied by the caller
     * (the EFT transaction request), and an interrupted login rethrown as a plain IOException.
     * Both methods share the Settings cache, so a session created with either set of credentials
     * is reused by the other until it expires.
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
     * Text stored as the archive failure reason. Falls back to toString when the exception has no
     * message, so a bare NullPointerException is archived as its class name rather than as null.
     */
    private static String safeMessage(Throwable e) {
        if (e == null) return "Άγνωστο σφάλμα (null exception)";
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    /**
     * Failure text for FiscalArchiveService entries and IOException messages. The second argument
     * is an error code that is only appended to the placeholder, never returned on its own. For
     * example, orDefault(null, "E7") gives the placeholder plus " (code: E7)", while orDefault("",
     * null) gives the placeholder with the no-code suffix.
     */
    private static String orDefault(String value, String fallback) {
        if (value == null || value.isEmpty()) {
            return "Άγνωστο σφάλμα παρόχου" + (fallback != null ? " (code: " + fallback + ")" : " (χωρίς code/message)");
        }
        return value;
    }

    // Returns the first quoted text in the message ("", '' or «»)
    private static String extractPointOfServiceFromError(String errMsg) {
        // The opening and closing quote need not match (a straight quote may close a «), the
        // content may not contain a straight quote or », and surrounding spaces are trimmed.
        // Example: the message Table "Main-5" busy yields Main-5; a message without quotes yields
        // null.
        if (errMsg == null) return null;
        // Compiled on each call. Only the first match is used, so a later quoted value is ignored
        // even when the first one is blank.
        java.util.regex.Matcher m = java.util.regex.Pattern
            .compile("[\"'«]([^\"'»]+)[\"'»]")
            .matcher(errMsg);
        if (m.find()) {
            String candidate = m.group(1).trim();
            if (!candidate.isEmpty()) return candidate;
        }
        return null;
    }

    /**
     * Splits at the last dash, so room names may contain dashes themselves: "Garden-Bar-7" gives
     * room Garden-Bar and table 7. A value without a dash, starting with a dash, or ending in a
     * non-numeric part such as "Main-A" leaves the header untouched and returns false. MakeSale
     * resends whether or not this succeeds.
     */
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
     * MakeSale uses this to decide whether the discount ticket, the order-ticket checks and the
     * final ClosePointOfService apply; table 0 or a blank room counts as no table. MakeSale may
     * zero tableNumber after an unavailable-point error, so the closing check can then be false
     * even for a table sale.
     */
    private static boolean hasRealTable(Document document) {
        return document.getHeader().tableNumber != 0
            && document.getHeader().roomName != null
            && !document.getHeader().roomName.trim().isEmpty();
    }

    // When the document has no OrderTickets, resolves them from
    // AdditionalFields.DeltiaParaggelias ("Series-Number,...") through FiscalArchiveService.
    private static void resolveOrderTicketsIfMissing(Document document) {
        // Tickets already on the document are never replaced. Resolution runs only when the list
        // is null or empty and the additional fields announce order-ticket references.
        if (document.getOrderTickets() != null && document.getOrderTickets().size() > 0) return;
        if (document.getHeader().getAdditionalFields() == null) return;
        if (!document.getHeader().getAdditionalFields().HasDeltiaParaggelias) return;
        String refs = document.getHeader().getAdditionalFields().DeltiaParaggelias;
        if (refs == null || refs.isEmpty()) return;

        List<String> aggregated = new ArrayList<String>();
        for (String token : refs.split(",")) {
            token = token.trim();
            if (token.isEmpty()) continue;
            // The last dash separates series from number, so "AB-CD-5" gives series AB-CD and
            // number 5. Tokens without a dash or beginning with one are logged and skipped.
            int dash = token.lastIndexOf('-');
            if (dash <= 0) {
                AppLogger.error("resolveOrderTicketsIfMissing: μη αναμενόμενη μορφή token: " + token);
                continue;
            }
            String series = token.substring(0, dash).trim();
            String fiscalNumber = token.substring(dash + 1).trim();
            // Unresolved tokens are skipped one by one, so the document may end up with only part
            // of the referenced tickets.
            String saleId = FiscalArchiveService.resolveOrderTicketId(series, fiscalNumber);
            if (saleId == null || saleId.isEmpty()) {
                AppLogger.error("resolveOrderTicketsIfMissing: δεν βρέθηκε OrderTicket για " + token);
                continue;
            }
            aggregated.add(saleId);
        }
        // The list is replaced only when at least one ticket was resolved; otherwise the document
        // keeps its null or empty list.
        if (!aggregated.isEmpty()) {
            document.setOrderTickets(aggregated);
        }
    }

    // Collects "<series> <number>" pairs from the error message
    private static List<String[]> extractInvalidCorrelatedPairs(String errMsg) {
        // Any word of Latin or Greek letters or digits followed by whitespace and digits becomes a
        // pair, so other words of the message followed by a number match as well; such pairs just
        // fail lookup later. Example: "... A1 15, B 7" gives {A1, 15} and {B, 7}. A null message
        // or one without matches gives an empty list.
        List<String[]> result = new ArrayList<String[]>();
        if (errMsg == null) return result;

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

        // Only one bracket is removed at each end. Example: [<OrderTicket>a</OrderTicket>,
        // <OrderTicket>b</OrderTicket>] splits into "<OrderTicket>a" and "
        // <OrderTicket>b</OrderTicket>". The first piece gets its closing tag back and the second
        // loses its leading space.
        String cleaned = rawXmlBundle.trim();
        if (cleaned.startsWith("[")) cleaned = cleaned.substring(1);
        if (cleaned.endsWith("]")) cleaned = cleaned.substring(0, cleaned.length() - 1);

        String[] parts = cleaned.split("</OrderTicket>,");

        List<com.norteto.dask.cloud2ecr.ICG.entities.Document> parsedDocs = new ArrayList<com.norteto.dask.cloud2ecr.ICG.entities.Document>();
        List<com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine> allLines = new ArrayList<com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine>();

        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];

            // Restore the closing tag consumed by the split
            if (!part.contains("</OrderTicket>"))
                part = part + "</OrderTicket>";

            // Exactly one leading space is dropped, matching the ", " separator; any further
            // whitespace is passed to the XML parser as it is.
            if (part.startsWith(" ")) part = part.substring(1);

            com.norteto.dask.cloud2ecr.ICG.entities.Document d = XMLBuilder.getDeltioDocumentFromXML(part);
            // A piece that fails to parse is skipped, so the bundle may be resent with fewer lines
            // than were stored; null is returned only when no piece parsed at all.
            if (d == null) {
                AppLogger.error("parseOrderTicketBundle: αποτυχία parse ενός τμήματος του bundle");
                continue;
            }
            allLines.addAll(d.getLines());
            parsedDocs.add(d);
        }

        if (parsedDocs.isEmpty()) return null;

        com.norteto.dask.cloud2ecr.ICG.entities.Document result = new com.norteto.dask.cloud2ecr.ICG.entities.Document();
        // The merged document reuses the first ticket's header object and payment means, and the
        // lines of all tickets follow in bundle order.
        result.setHeader(parsedDocs.get(0).getHeader());
        result.setPaymentMeans(parsedDocs.get(0).getPaymentMeans());
        result.setLines(allLines);
        // Currency, invoice type and transaction type are forced, whatever the stored XML said,
        // before the document is sent again as an order ticket.
        result.getHeader().currencyISOCode = "EUR";
        result.getHeader().InvoiceType = InvoiceTypeValues.GetType("Δελτίο Παραγγελίας Εστίασης");
        result.getHeader().transactionType = EcrTransactionType.SaleOrderTicket;

        return result;
    }

    // Resends the order tickets named in the error message, fetching their stored
    // RawXml through FiscalArchiveService. Returns true if any resend succeeded.
    private boolean resendInvalidCorrelatedOrderTickets(String errMsg, int pointId, int appId, int docType,
                                                        String invoicingAdditionalFields, String xmlInv) throws IOException, InterruptedException {
        // Each pair is handled on its own: a missing SaleId, missing RawXml, failed parse or
        // thrown exception is logged, and the next pair is tried. The remaining arguments are
        // passed positionally to MakeDeltioParagelias, which opens the ticket's point of service
        // and archives under the ticket's orderTicketId.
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
            try {
                Document parsed = parseOrderTicketBundle(rawXml);
                if (parsed == null) {
                    AppLogger.error("resendInvalidCorrelatedOrderTickets: αποτυχία parse RawXml για saleId=" + saleId);
                    continue;
                }
                // MakeDeltioParagelias also returns true after a polling timeout or a connection
                // loss. A true result here therefore means the ticket was submitted or its failure
                // tolerated, not necessarily that it was signed.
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
        // Example: local [a, b] and remote [b, c] give [a, b, c]. When the remote list is empty,
        // the document's list, even a null one, is left as it is; otherwise it is replaced by a
        // new list.
        List<String> remoteTickets = FiscalArchiveService.fetchOrderTicketsForSale(saleId);
        if (remoteTickets.isEmpty()) return;

        List<String> currentTickets = document.getOrderTickets();
        LinkedHashSet<String> merged = new LinkedHashSet<String>();
        if (currentTickets != null) merged.addAll(currentTickets);
        // The size before adding the remote entries only feeds the log line that counts how many
        // tickets were new.
        int before = merged.size();
        merged.addAll(remoteTickets);
        if (merged.size() > before) {
            AppLogger.debug("mergeOrderTicketsFromRemoteManager: πρόσθεσε " + (merged.size() - before)
                + " order ticket(s) που το Hiopos δεν ανέφερε (SaleId=" + saleId + ")");
        }
        document.setOrderTickets(new ArrayList<String>(merged));
    }


	/**
	 * Checks the order tickets linked to the document. Tickets already transmitted, or not
	 * requiring transmission, are handled without resending; the others are resent (from the
	 * archived raw XML or, failing that, from the last request JSON). Only transmitted tickets
	 * stay in the document's order ticket list.
	 */
	private void ensureOrderTicketsTransmitted(Document input, int logid, int salvingo, int appuser, String mailgroup, String allmails) {
		// A null or empty list is left untouched. Null or empty ids are dropped, and so are
		// tickets that need no transmission. Each resend goes through MakeDeltioParagelias, so
		// Uid, QrResult and the other result fields hold the ticket's values until the sale
		// assigns its own. The other arguments are forwarded positionally.
		List<String> orderTickets = input.getOrderTickets();
		if (orderTickets != null && !orderTickets.isEmpty()) {
			List<String> transmitted = new ArrayList<>();
			for (String saleId : orderTickets) {
				if (saleId != null && !saleId.isEmpty()) {
					if (FiscalArchiveService.isTransmitted(saleId)) {
						transmitted.add(saleId);
						continue;
					}
					if (FiscalArchiveService.isNotRequired(saleId)) {
						AppLogger.debug("ensureOrderTicketsTransmitted: " + saleId
								+ " \u03c7\u03c9\u03c1\u03af\u03c2 \u03c5\u03c0\u03bf\u03c7\u03c1\u03ad\u03c9\u03c3\u03b7 \u03b4\u03b9\u03b1\u03b2\u03af\u03b2\u03b1\u03c3\u03b7\u03c2 \u2014 \u03c0\u03b1\u03c1\u03b1\u03bb\u03b5\u03af\u03c0\u03b5\u03c4\u03b1\u03b9 \u03b1\u03c0\u03cc \u03c4\u03b1 \u03c3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03b1");
						continue;
					}
					AppLogger.error("ensureOrderTicketsTransmitted: " + saleId
							+ " \u03b4\u03b5\u03bd \u03b5\u03af\u03bd\u03b1\u03b9 \u03b1\u03ba\u03cc\u03bc\u03b1 \u03b4\u03b9\u03b1\u03b2\u03b9\u03b2\u03b1\u03c3\u03bc\u03ad\u03bd\u03bf \u2014 \u03c0\u03c1\u03bf\u03c3\u03c0\u03ac\u03b8\u03b5\u03b9\u03b1 resend \u03c0\u03c1\u03b9\u03bd \u03c4\u03b7\u03bd \u03b1\u03c0\u03cc\u03b4\u03b5\u03b9\u03be\u03b7");
					boolean resent = false;
					try {
						String rawXml = FiscalArchiveService.fetchRawXmlBySaleId(saleId);
						// Stored RawXml is preferred because it can be rebuilt into a full order
						// ticket; the last request JSON is used only when no RawXml exists.
						if (rawXml != null && !rawXml.isEmpty()) {
							Document ticket = parseOrderTicketBundle(rawXml);
							if (ticket != null) {
								// Uid is set only when the resend succeeds
								Uid = null;
								// The boolean result is ignored because MakeDeltioParagelias
								// returns true even after a timeout. Uid is assigned there only
								// when a signing came back, either fully signed or carrying the
								// Transmission Failure_2 code.
								MakeDeltioParagelias(ticket, logid, salvingo, appuser, mailgroup, allmails);
								if (Uid != null) {
									resent = true;
								}
							}
						} else {
							String lastRequestJson = FiscalArchiveService.fetchLastRequestJsonBySaleId(saleId);
							if (lastRequestJson != null && !lastRequestJson.isEmpty()) {
								resent = resendSyntheticFromJson(saleId, lastRequestJson);
							} else {
								AppLogger.error("ensureOrderTicketsTransmitted: \u03bf\u03cd\u03c4\u03b5 RawXml \u03bf\u03cd\u03c4\u03b5 LastRequestJson \u03b2\u03c1\u03ad\u03b8\u03b7\u03ba\u03b1\u03bd \u03b3\u03b9\u03b1 "
										+ saleId);
							}
						}
					} catch (Exception e) {
						// Exceptions are caught per ticket, so one broken ticket stops neither the
						// other tickets nor the sale.
						AppLogger.error("ensureOrderTicketsTransmitted: exception \u03c3\u03c4\u03bf resend \u03b3\u03b9\u03b1 "
								+ saleId, e);
					}
					if (resent) {
						transmitted.add(saleId);
						continue;
					}
					AppLogger.error("ensureOrderTicketsTransmitted: " + saleId
							+ " \u03b4\u03b5\u03bd \u03c0\u03ae\u03c1\u03b5 \u03b5\u03c0\u03b9\u03b2\u03b5\u03b2\u03b1\u03b9\u03c9\u03bc\u03ad\u03bd\u03bf mark \u03bc\u03b5\u03c4\u03ac \u03c4\u03bf resend \u2014 \u03b1\u03c6\u03b1\u03b9\u03c1\u03b5\u03af\u03c4\u03b1\u03b9 \u03b1\u03c0\u03cc \u03c4\u03b1 \u03c3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03b1 \u03c4\u03b7\u03c2 \u03b1\u03c0\u03cc\u03b4\u03b5\u03b9\u03be\u03b7\u03c2 (\u03b1\u03bb\u03bb\u03b9\u03ce\u03c2 \u03b8\u03b1 \u03c4\u03b7\u03bd \u03b1\u03c0\u03bf\u03c1\u03c1\u03af\u03c8\u03b5\u03b9 \u03bf \u03c0\u03ac\u03c1\u03bf\u03c7\u03bf\u03c2)");
				}
			}
			// The sale request built later correlates exactly this list, so a ticket that could
			// not be transmitted is left out of the sale.
			input.setOrderTickets(transmitted);
		}
	}

	/**
	 * Resends a request restored from its stored JSON, then polls for the signing result
	 * and archives the outcome.
	 */
	private boolean resendSyntheticFromJson(String saleId, String json) {
		// The JSON is archived again before sending, and the signed response or the error is
		// recorded under the same saleId with 0 as response time. Polling runs at most 30 times at
		// 100 ms intervals. Any exception, including one caused by a missing session, returns
		// false.
		try {
			SendRequest request = new Gson().fromJson(json, SendRequest.class);
			if (request == null) {
				AppLogger.error("resendSyntheticFromJson: \u03b1\u03c0\u03bf\u03c4\u03c5\u03c7\u03af\u03b1 deserialize \u03b3\u03b9\u03b1 "
						+ saleId);
				return false;
			}
			FiscalArchiveService.updateJsonAsync(saleId, json);
			SendResponse response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
			int retries = 30;
			// Poll until an error or a signed uid comes back, at most 30 times
			while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && retries > 0) {
				Thread.sleep(100L);
				getPost post = new getPost();
				post.externalSystemId = response.externalSystemId;
				response = new ProviderService().Get(post, loginResponse.url1, loginResponse.jwt);
				retries--;
			}
			boolean success;
			// Success needs both no errorCode and a signing uid; a polling run that ends with
			// neither is archived as failed.
			if (response.errorCode == null && response.signing != null && response.signing.uid != null) {
				success = true;
			} else {
				success = false;
			}
			if (success) {
				FiscalArchiveService.updateTransmittedAsync(saleId, response, 0);
			} else {
				FiscalArchiveService.updateFailedAsync(saleId, response.errorCode,
						orDefault(response.errorMessage, response.errorCode), 0);
			}
			return success;
		} catch (Exception e) {
			AppLogger.error("resendSyntheticFromJson: exception \u03b3\u03b9\u03b1 " + saleId, e);
			return false;
		}
	}


    /**
     * Issues a sale in this order: shipping dialog, login, then for table sales the discount
     * ticket and order-ticket checks, followed by re-parse, archive and send. One recovery is
     * allowed at send time for three known errors; polling then retries the same recoveries only
     * while none has been used, and a final classification follows. True means signed, or a
     * tolerated failure whose text is in QrResult; false comes only from the last catch, with
     * ErrorMessage set.
     */
    @Override
    public boolean MakeSale(Document document, int cashierNo, int orderId, int sequence, String belongs, String role) throws InterruptedException, IOException {
        AppLogger.debug("Processing Provider MakeSale");
        // This first parse comes before the dialog and the ticket steps. It is the request the
        // offline branch falls back on if an UnknownHostException arrives before the re-parse.
        SendRequest request = Parser.Parse(document);
        AppLogger.debug("MakeSale", "Provider makesale parsed request", request);
        SendResponse response = null;
        // Stays empty until the balance is formatted after polling, so exceptions thrown earlier
        // produce the connection-loss text without balance lines.
        String balanceText = "";
        String documentId = String.valueOf(document.getHeader().documentId);
        // Start time for every elapsed value archived below, so those values include the dialog
        // wait and the order-ticket work.
        long processStartTime = System.currentTimeMillis();

        try {
            // When the document needs one, blocks until the user closes the delivery-note dialog,
            // so the shipping fields are in the header before the request is parsed again.
            updateShippingInfo(document);
            OpenConnection();

            // Order tickets are only handled for documents on a real table
            if (hasRealTable(document)) {
                // The discount ticket is sent only when checkForDiscount finds a discount and
                // serviceTypeId is not 3; sendDiscountOrderTicket adds its own id to the
                // document's order tickets.
                if (!checkForDiscount(document) || document.getHeader().serviceTypeId == 3) {
                } else {
                    sendDiscountOrderTicket(document);
                }

                // The merge must come first so that tickets known only to FiscalArchiveService are
                // also checked, and resent if needed, by ensureOrderTicketsTransmitted.
                mergeOrderTicketsFromRemoteManager(document, documentId);
                ensureOrderTicketsTransmitted(document, cashierNo, orderId, sequence, belongs, role);
            }

            // Parsed again so the request carries the shipping fields, the discount ticket and the
            // filtered order-ticket list.
            request = Parser.Parse(document);

            // Archive the request before transmitting it
            FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));

            response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);

            // Records that a recovery resend already happened. The polling loop attempts its
            // recoveries only while this is false, so at most one such resend takes place, except
            // that a failed correlated-ticket resend leaves it false.
            boolean retry = false;
            if(response.errorCode != null && response.errorMessage != null){
                // Example: a sale on table 5 first goes out again with table 0. If the table was
                // already 0, the quoted point of service sets room and table. The resend replaces
                // response, so the error checks below see the new answer.
                if(response.errorMessage.contains("δεν είναι διαθέσιμο")){

                   if(document.getHeader().tableNumber != 0 ){
                        document.getHeader().tableNumber = 0;
                    }else{
                       applyPointOfServiceFromError(document, response.errorMessage);
                   }

                    request = Parser.Parse(document);
                    FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                    response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                    retry = true;
                }else if (response.errorMessage.contains("Δεν έχει οριστεί σχετιζόμενο δελτίο παραγγελίας")){

                    // The point of service is taken from the message, and order tickets are
                    // resolved from the additional fields when the document has none. The sale is
                    // then parsed and sent again.
                    applyPointOfServiceFromError(document, response.errorMessage);
                    resolveOrderTicketsIfMissing(document);

                    request = Parser.Parse(document);
                    FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                    response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                    retry = true;

                }else if (response.errorMessage.contains("Μη έγκυρα συσχετιζόμενα παραστατικά")){

                    // The sale is resent only when at least one referenced ticket was resent, and
                    // that result also becomes the retry flag.
                    retry = resendInvalidCorrelatedOrderTickets(response.errorMessage, cashierNo, orderId, sequence, belongs, role);

                    if(retry){
                        request = Parser.Parse(document);
                        FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                        response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                    }
                }
            }

            if(response.errorCode != null){
                // Duplicate messages are not logged here. Such a document continues to polling
                // only if the answer carries an externalSystemId.
                boolean isAlreadyTransmitted = response.errorMessage != null
                        && (response.errorMessage.contains("Το συγκεκριμμένο παραστατικό υπάρχει ήδη.")
                        || response.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο"));

                if (!isAlreadyTransmitted) {
                    AppLogger.error("Provider MakeSale Error Request: " + new Gson().toJson(request));
                    AppLogger.error("Provider MakeSale Error Response: " + new Gson().toJson(response));
                }
            }

            // Without an externalSystemId there is nothing to poll. The else branch archives a
            // failure and throws an IOException, which the last catch turns into false with
            // ErrorMessage "Error".
            if (response.externalSystemId != null) {
                getPost post = null;
                int index = 0;
                // Allows the delayed-transmission resend only once per sale.
                boolean recoveredDizog = false;

                while (true) {
                    Thread.sleep(100);
                    post = new getPost();
                    post.externalSystemId = response.externalSystemId;

                    response = new ProviderService().Get(
                            post,
                            loginResponse.url1,
                            loginResponse.jwt
                    );

                    boolean resent = false;
                    // Repeats the send-time recoveries for errors that show up only while polling,
                    // and runs only if no recovery has happened yet.
                    if (response.errorMessage != null && !retry) {

                        if (response.errorMessage.contains("δεν είναι διαθέσιμο")) {

                            if(document.getHeader().tableNumber != 0 ){
                                document.getHeader().tableNumber = 0;
                            }else{
                                applyPointOfServiceFromError(document, response.errorMessage);
                            }

                            request = Parser.Parse(document);
                            FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                            response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                            post.externalSystemId = response.externalSystemId;
                            resent = true;
                        } else if (response.errorMessage.contains("Δεν έχει οριστεί σχετιζόμενο δελτίο παραγγελίας")){
                            applyPointOfServiceFromError(document, response.errorMessage);
                            resolveOrderTicketsIfMissing(document);

                            request = Parser.Parse(document);
                            FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                            response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                            post.externalSystemId = response.externalSystemId;
                            resent = true;

                        } else if (response.errorMessage.contains("Μη έγκυρα συσχετιζόμενα παραστατικά")) {
                            resent = resendInvalidCorrelatedOrderTickets(response.errorMessage, cashierNo, orderId, sequence, belongs, role);
                            if (resent) {
                                request = Parser.Parse(document);
                                FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                                response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                                post.externalSystemId = response.externalSystemId;
                            }
                        }

                        // A fresh submission gets a full set of polls again.
                        if (resent) {
                            index = 0;
                            retry = true;
                        }
                    }

                    if (!resent) {
                        boolean isDizogError = response.errorMessage != null
                                && response.errorMessage.contains("Απαιτείται κωδικός ετεροχρονισμένης διαβίβασης για το παραστατικό.");

                        // The request is resent unchanged apart from delayedProcessCode, without
                        // parsing the document again, and polling restarts from zero.
                        if (isDizogError && !recoveredDizog) {
                            // Resend once with the delayed process code requested by the provider
                            request.source.invoice.delayedProcessCode = request.externalSystemId;
                            FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                            response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                            post.externalSystemId = response.externalSystemId;
                            index = 0;
                            recoveredDizog = true;
                        } else {
                            // Counts polls since the last submission; at 50 the loop stops after
                            // roughly five seconds of sleeps plus request time.
                            index++;
                        }
                    }

                    // Keep polling until the provider answers with an error or a signed document, up to 50 attempts
                    if (response.errorCode == null && (response.signing == null || response.signing.uid == null) && index < 50) {
                        continue;
                    }
                    break;
                }

                int elapsed = (int)(System.currentTimeMillis() - processStartTime);
                AppLogger.debug("Provider MakeSale Get Response", response);

                // Neither error nor uid after the limit. The sale is archived as failed with the
                // attempt count and still returns true, with the connection-loss text in QrResult.
                if (response.errorCode == null && (response.signing == null || response.signing.uid == null)) {
                    AppLogger.error("Provider MakeSale TIMEOUT: καμία απάντηση από πάροχο μετά από "
                            + index + " προσπάθειες (externalSystemId=" + response.externalSystemId + ")");
                    QrResult = balanceText + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                    FiscalArchiveService.updateFailedAsync(documentId, null,
                            "Timeout: καμία απάντηση από πάροχο μετά από " + index + " προσπάθειες",
                            elapsed);
                    return true;
                }

                // Balance lines appear only when the current balance is not zero. The pattern
                // "#.00" prints 12.5 as 12.50 and 0.5 as .50, without a leading zero.
                if (document.getHeader().getCustomer().currentBalance == 0) {
                } else{
                    DecimalFormat format = new DecimalFormat("#.00");
                    balanceText =  "Προηγούμενο υπόλοιπο: " + format.format(document.getHeader().getCustomer().previousBalance)  +  "€\n" +
                            "Τρέχον υπόλοιπο: " + format.format(document.getHeader().getCustomer().currentBalance)  +  "€\n";

                }

                // The shipping text is read from the sent request header, so it shows what the
                // provider received rather than the raw dialog input.
                String shippingInfo = Parser.requiresShippingInfo(document) ? buildShippingInfoText(request) : "";
                String providerUrl = getProviderUrl();

                if (response.errorCode != null) {
                    // An outage on the tax side is recognized either by the Transmission Failure_2
                    // authentication code or by ERR_AADE_DOWN_1 or ERR_AADE_DOWN_2 in the message.
                    boolean aadeUnavailable;
                    if (response.signing != null && response.signing.authenticationCode != null
                            && response.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")) {
                        aadeUnavailable = true;
                    } else {
                        aadeUnavailable = response.errorMessage != null
                                && (response.errorMessage.contains("προβλήματος στην υποδομή της ΑΑΔΕ")
                                || response.errorMessage.contains("Αποτυχία Συνδεσης στην ΑΑΔΕ"));
                    }

                    // Any other error is archived and thrown as ProviderException. The catch below
                    // archives it a second time and returns true with the connection-loss text, so
                    // the sale is not rejected.
                    if (!aadeUnavailable) {
                        AppLogger.error("Provider MakeSale Error Request: " + new Gson().toJson(request));
                        AppLogger.error("Provider MakeSale Error Response: " + new Gson().toJson(response));
                        FiscalArchiveService.updateFailedAsync(documentId, response.errorCode, orDefault(response.errorMessage, response.errorCode),
                                elapsed);
                        throw new ProviderException(response.errorMessage);
                    }

                    // With a signing, the receipt shows UID and AuthID without MARK; without one,
                    // only the connection-loss text is printed. Either way the archive records a
                    // failure.
                    if (response.signing != null) {
                        setQrAndSignResult(response, shippingInfo, balanceText, providerUrl, document, false);
                    } else {
                        QrResult = balanceText + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                    }
                    FiscalArchiveService.updateFailedAsync(documentId, response.errorCode, orDefault(response.errorMessage, response.errorCode),
                            elapsed);
                    return true;
                }

                // A signed response with the Transmission Failure_2 code is printed without MARK
                // and archived as transmitted. Correlation marking, settings cleanup, table
                // closing and printing are skipped.
                if (response.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")) {
                    setQrAndSignResult(response, shippingInfo, balanceText, providerUrl, document, false);
                    FiscalArchiveService.updateTransmittedAsync(documentId, response, elapsed);
                    return true;
                }

                // Full success: MARK on the receipt and SignResult set. The document's order
                // tickets are then marked as correlated with this sale.
                setQrAndSignResult(response, shippingInfo, balanceText, providerUrl, document, true);
                FiscalArchiveService.updateTransmittedAsync(documentId, response, elapsed);
                FiscalArchiveService.markCorrelatedAsync(document.getOrderTickets(), documentId);
                // The last POS transaction is cleared and the oldest queued POS transaction
                // response is removed, each followed by a save; a null or empty queue is written
                // back unchanged.
                Settings.setLastPosTransactionResponse(null);
                Settings.saveSettings();
                List<PosTransactionResponse> posTransactionResponses = Settings.getPosTransactionResponses();
                if(posTransactionResponses != null && posTransactionResponses.size() > 0){
                    posTransactionResponses.remove(0);
                }
                Settings.setPosTransactionResponses(posTransactionResponses);
                Settings.saveSettings();

                // Release the point of service of table orders
                if (hasRealTable(document)) {
                    try {
                        PointOfServiceResponse closeResp =
                                ClosePointOfService(document.getHeader().getPointOfService());
                        // A failed close is only logged; the sale is already signed and still
                        // returns true.
                        if (closeResp == null || !closeResp.success) {
                            String errMsg = closeResp != null ? closeResp.errorMessage : "null response";
                            AppLogger.error("MakeSale ClosePointOfService FAILED pos=" +
                                    document.getHeader().getPointOfService() + ": " + errMsg);
                        }
                    } catch (Exception e) {
                        AppLogger.error("MakeSale ClosePointOfService threw: " + e.getMessage());
                    }
                }

                // Printing follows setQrAndSignResult, which stored the QR code and signature text
                // on the document.
                if (Settings.getCloud2EcrPrintReceipt()) {
                    PrinterHandler printerHandler = new PrinterHandler();
                    printerHandler.Print(document);
                }
                AppLogger.debug("Sale processed successfully");
                return true;
            } else {
                AppLogger.error("Provider MakeSale Error Request: " + new Gson().toJson(request));
                FiscalArchiveService.updateFailedAsync(documentId, response.errorCode,
                        orDefault(response.errorMessage, response.errorCode),
                        (int)(System.currentTimeMillis() - processStartTime));
                throw new IOException("Error");
            }

        } catch (ProviderException ex) {
            // ProviderException carries provider errors other than outages; they are archived and
            // answered with the connection-loss text and true.
            AppLogger.error("Provider MakeSale Error: " + ex.getMessage());
            QrResult =  balanceText + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return true;

        } catch(SocketTimeoutException ex){
            AppLogger.error("Provider MakeSale Timeout Error: " + ex.getMessage());
            QrResult =  balanceText +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return true;

        } catch (UnknownHostException ex){
            // Also reached when OpenConnection rethrew an interrupted login. With an active
            // network and a session, the request is passed to IssueOffline, and QrResult gets the
            // same connection-loss text whatever status comes back.
            AppLogger.error("Provider MakeSale Error: " + ex.getMessage());
            ConnectivityManager connManager = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager!=null?connManager.getActiveNetworkInfo():null;

            if (networkInfo != null && networkInfo.isConnected()){
                SendRequest offlineRequest = request;
                if (loginResponse != null){
                    if (new ProviderService().IssueOffline(offlineRequest, loginResponse.jwt).status == 1){
                        QrResult = balanceText + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                    } else QrResult = balanceText +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                } else {
                    QrResult = balanceText +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                }

            } else {
                QrResult = balanceText +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            }

            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return true;

        } catch (Exception ex){
            // Only unexpected failures return false, including the IOException thrown when no
            // externalSystemId came back.
            AppLogger.error("Provider MakeSale Error: " + ex.getMessage());
            ErrorMessage = ex.getMessage();
            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return false;
        }
    }


    /**
     * Issues an order ticket for a table. The point of service is opened first. On the first
     * ticket, a refused open triggers reconciliation of the stale table and one retry after 300
     * ms, and a failed retry is only logged. Polling stops after 20 attempts. True covers success,
     * timeout, connection loss and tax-side outage; false follows any other error, with
     * ErrorMessage set.
     */
    @Override
    public boolean MakeDeltioParagelias(Document document, int printMode, int orderMailMode, int ecrDevice, String orderMailtReportFilename, String requisitesReportFilePath) throws InterruptedException, IOException {
        // Use orderTicketId as the local archive key for order tickets
        String localId = String.valueOf(document.getHeader().orderTicketId);
        long startMs = System.currentTimeMillis();
        try {


            OpenConnection();
            if (document.getHeader().isFirstOrderTicket) {
                PointOfServiceResponse formResponse = openTable(document.getHeader().getPointOfService());
                // A null response counts as success here, so no reconciliation runs.
                if (formResponse != null && !formResponse.success) {
                    // Table already open — try to clean it up and retry once
                    AppLogger.error("MakeDeltioParagelias: table " + document.getHeader().getPointOfService()
                            + " already open — reconciling stale session");
                    reconcileTableSilently(document.getHeader().getPointOfService());
                    Thread.sleep(300);
                    PointOfServiceResponse retry = openTable(document.getHeader().getPointOfService());
                    if (retry == null || !retry.success) {
                        String detail = retry != null ? ": " + retry.errorMessage : "";
                        AppLogger.error("MakeDeltioParagelias: retry open FAILED pos=" + document.getHeader().getPointOfService() + detail);
                    }
                }
            } else {
                // For later tickets the result of opening is not checked, and the ticket is sent
                // whatever the open returned.
                openTable(document.getHeader().getPointOfService());
            }

            SendRequest request = Parser.ParseOrder(document);
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateJsonAsync(localId, new Gson().toJson(request));
            ProviderService service = new ProviderService();
            SendResponse sendResponse = service.Send(request, this.loginResponse.url1, this.loginResponse.jwt);

            // An error passes only when its message reports the document as already existing.
            // Polling must then find it, and an answer without externalSystemId still fails below.
            if (sendResponse.errorCode != null && (sendResponse.errorMessage == null || (!sendResponse.errorMessage.contains("Το συγκεκριμμένο παραστατικό υπάρχει ήδη.") && !sendResponse.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο")))) {
                AppLogger.error("Provider MakeDeltioParagelias Error Request: " + new Gson().toJson(request));
                AppLogger.error("Provider MakeDeltioParagelias Error Response: " + new Gson().toJson(sendResponse));
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), (int)(System.currentTimeMillis() - startMs));
                throw  new IOException(orDefault(sendResponse.errorMessage, sendResponse.errorCode));
            }

            if (sendResponse.externalSystemId == null) {
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), (int)(System.currentTimeMillis() - startMs));
                throw  new IOException("Error");
            }

            int getAttempts = 0;
            // At least one Get always runs. The loop ends on an error, on a uid, or after 20
            // polls, about two seconds of sleeps.
            do {
                Thread.sleep(100);
                getPost get = new getPost();
                get.externalSystemId = sendResponse.externalSystemId;
                service = new ProviderService();
                sendResponse = service.Get(get, this.loginResponse.url1, this.loginResponse.jwt);
                getAttempts++;
            } while (sendResponse.errorCode == null && ((sendResponse.signing == null || sendResponse.signing.uid == null) && getAttempts < 20));

            int responseTimeMs = (int)(System.currentTimeMillis() - startMs);

            AppLogger.debug("Provider MakeDeltioParagelias Get Response", sendResponse);
            String providerUrl = getProviderUrl();

            if (sendResponse.errorCode == null && (sendResponse.signing == null || sendResponse.signing.uid == null)) {
                AppLogger.error("Provider MakeDeltioParagelias TIMEOUT: καμία απάντηση από πάροχο μετά από "
                        + getAttempts + " προσπάθειες (externalSystemId=" + sendResponse.externalSystemId + ")");
                QrResult = "Απώλεια Διασύνδεσης Οντότητας Παρόχου-Transmission Failure_1";
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode,
                        "Timeout: καμία απάντηση από πάροχο μετά από " + getAttempts + " προσπάθειες",
                        responseTimeMs);
                return true;
            }

            if (sendResponse.errorCode != null) {
                // && binds tighter than ||, so a Transmission Failure_2 authentication code and
                // the two infrastructure error messages are separate triggers. The receipt then
                // prints UID and AuthID without a MARK, or the connection-loss text when no
                // signing came back, and the archive entry is still marked failed.
                boolean retryTransmission = sendResponse.signing != null
                        && sendResponse.signing.authenticationCode != null
                        && sendResponse.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")
                    || (sendResponse.errorMessage != null
                        && (sendResponse.errorMessage.contains("προβλήματος στην υποδομή της ΑΑΔΕ")
                            || sendResponse.errorMessage.contains("Αποτυχία Συνδεσης στην ΑΑΔΕ")));
                if (retryTransmission) {
                    if (sendResponse.signing == null) {
                        QrResult = "Απώλεια Διασύνδεσης Οντότητας Παρόχου-Transmission Failure_1";
                    } else {
                        // Uid is assigned even though the document carries no MARK, which
                        // ensureOrderTicketsTransmitted counts as a successful resend.
                        QrResult = "UID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode;
                        Uid = sendResponse.signing.uid;
                        AuthenticationCode = sendResponse.signing.authenticationCode;
                    }
                    com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                    return true;
                }
                AppLogger.error("Provider MakeDeltioParagelias Error Request: " + new Gson().toJson(request));
                AppLogger.error("Provider MakeDeltioParagelias Error Response: " + new Gson().toJson(sendResponse));
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                throw new IOException(sendResponse.errorMessage);
            }

            // The success text ends with a fixed notice, in Greek and English, that the slip is
            // informational and not a tax receipt or invoice.
            QrResult = "Μ.ΑΡ.Κ.:" + sendResponse.signing.mark + "\nUID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode + "\nΤΟ ΠΑΡΟΝ ΕΙΝΑΙ ΠΛΗΡΟΦΟΡΙΑΚΟ ΣΤΟΙΧΕΙΟ ΚΑΙ ΔΕΝ ΑΠΟΤΕΛΕΙ ΝΟΜΙΜΗ ΦΟΡΟΛΟΓΙΚΗ ΑΠΟΔΕΙΞΗ/ΤΙΜΟΛΟΓΙΟ.\nTHE PRESENT DOCUMENT IS ISSUED ONLY FOR INFORMATION PURPOSES AND DOES NOT STAND FOR A VALID TAX RECEIPT/INVOICE.";

            // SignResult joins mark, uid and authentication code with " - ".
            SignResult = sendResponse.signing.mark + " - " + sendResponse.signing.uid + " - " + sendResponse.signing.authenticationCode;

            Uid = sendResponse.signing.uid;
            AuthenticationCode = sendResponse.signing.authenticationCode;
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateTransmittedAsync(localId, sendResponse, responseTimeMs);

            return true;
            
        } catch (UnknownHostException ex) {
            // Connection loss and timeouts return true with the connection-loss text, while the
            // archive records the failure.
            AppLogger.error("Provider MakeDeltioParagelias Error: " + ex.getMessage());
            QrResult = "Απώλεια Διασύνδεσης Οντότητας Παρόχου-Transmission Failure_1";
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, null, safeMessage(ex), (int)(System.currentTimeMillis() - startMs));
            return true;
        } catch (SocketTimeoutException ex) {
            AppLogger.error("Provider MakeDeltioParagelias Timeout Error: " + ex.getMessage());
            QrResult = "Απώλεια Διασύνδεσης Οντότητας Παρόχου-Transmission Failure_1";
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, null, safeMessage(ex), (int)(System.currentTimeMillis() - startMs));
            return true;
        } catch (Exception ex) {
            AppLogger.error("Provider MakeDeltioParagelias Error: " + ex.getMessage());
            ErrorMessage = ex.getMessage();
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, null, safeMessage(ex), (int)(System.currentTimeMillis() - startMs));
            return false;
        }
    }

    /**
     * Issues a void for a sale document, archived under documentId. An unavailable point of
     * service is handled once, at send time or during polling, by copying the quoted point of
     * service into the request. Send errors throw, which the last catch turns into false, and
     * polling is limited to 20 attempts.
     */
    @Override
    public boolean VoidSale(Document document, int printMode, int requisites, int stornoOverDeltio, String signatureImagePath, String signatureAlphanumeric) throws InterruptedException, IOException {
        String localId = String.valueOf(document.getHeader().documentId);
        long startMs = System.currentTimeMillis();
        String previousBalance = "";
        try {

            OpenConnection();

            DecimalFormat df2 = new DecimalFormat("#.00");

            // Balance lines are built before sending so every QrResult below, including those set
            // in the catch paths, carries them.
            if (document.getHeader().getCustomer().currentBalance != 0.0) {
                previousBalance = "Προηγούμενο υπόλοιπο: " + df2.format(document.getHeader().getCustomer().previousBalance) + "€" + "\n" + "Τρέχον υπόλοιπο: " + df2.format(document.getHeader().getCustomer().currentBalance) + "€" + "\n";
            }

            SendRequest request = Parser.ParseVoid(document);
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateJsonAsync(localId, new Gson().toJson(request));
            ProviderService service = new ProviderService();
            SendResponse sendResponse = service.Send(request, this.loginResponse.url1, this.loginResponse.jwt);

            boolean voidRetried = false;

            // Unlike MakeSale, the request is patched directly instead of re-parsing the document.
            // If no quoted value is found, the same request is simply sent again.
            if (sendResponse.errorCode != null && sendResponse.errorMessage != null && sendResponse.errorMessage.contains("δεν είναι διαθέσιμο")) {
                String posId = extractPointOfServiceFromError(sendResponse.errorMessage);
                if (posId != null) {
                    request.source.invoice.invoiceHeader.PointOfService = posId;
                }
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateJsonAsync(localId, new Gson().toJson(request));
                service = new ProviderService();
                sendResponse = service.Send(request, this.loginResponse.url1, this.loginResponse.jwt);
                voidRetried = true;
            }

            if (sendResponse.errorCode != null) {
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), (int)(System.currentTimeMillis() - startMs));
                throw  new IOException(sendResponse.errorMessage);
            }

            if (sendResponse.externalSystemId == null) {
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), (int)(System.currentTimeMillis() - startMs));
                throw  new IOException("Error");
            }

            int getAttempts = 0;
            do {
                Thread.sleep(100);
                getPost get = new getPost();
                get.externalSystemId = sendResponse.externalSystemId;
                service = new ProviderService();
                sendResponse = service.Get(get, this.loginResponse.url1, this.loginResponse.jwt);

                // Same recovery while polling, allowed only if none ran at send time; the attempt
                // counter restarts for the new submission.
                if (sendResponse.errorMessage != null && sendResponse.errorMessage.contains("δεν είναι διαθέσιμο") && !voidRetried) {
                    String posId = extractPointOfServiceFromError(sendResponse.errorMessage);
                    if (posId != null) {
                        request.source.invoice.invoiceHeader.PointOfService = posId;
                    }
                    com.norteto.dask.cloud2ecr.FiscalArchiveService.updateJsonAsync(localId, new Gson().toJson(request));
                    service = new ProviderService();
                    sendResponse = service.Send(request, this.loginResponse.url1, this.loginResponse.jwt);
                    get.externalSystemId = sendResponse.externalSystemId;
                    voidRetried = true;
                    getAttempts = 0;
                } else {
                    getAttempts++;
                }
            } while (sendResponse.errorCode == null && (sendResponse.signing == null || sendResponse.signing.uid == null) && getAttempts < 20);

            int responseTimeMs = (int)(System.currentTimeMillis() - startMs);
            String providerUrl = getProviderUrl();

            if (sendResponse.errorCode == null && (sendResponse.signing == null || sendResponse.signing.uid == null)) {
                AppLogger.error("Provider VoidSale TIMEOUT: καμία απάντηση από πάροχο μετά από "
                        + getAttempts + " προσπάθειες (externalSystemId=" + sendResponse.externalSystemId + ")");
                QrResult = previousBalance + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode,
                        "Timeout: καμία απάντηση από πάροχο μετά από " + getAttempts + " προσπάθειες",
                        responseTimeMs);
                return true;
            }

            if (sendResponse.errorCode != null) {
                boolean retryTransmission = sendResponse.signing != null
                        && sendResponse.signing.authenticationCode != null
                        && sendResponse.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")
                    || (sendResponse.errorMessage != null
                        && (sendResponse.errorMessage.contains("προβλήματος στην υποδομή της ΑΑΔΕ")
                            || sendResponse.errorMessage.contains("Αποτυχία Συνδεσης στην ΑΑΔΕ")));
                if (retryTransmission) {
                    if (sendResponse.signing == null) {
                        QrResult = previousBalance + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                    } else {
                        QrResult = previousBalance + "UID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode;
                        Uid = sendResponse.signing.uid;
                        AuthenticationCode = sendResponse.signing.authenticationCode;
                    }
                    com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                    return true;
                }
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                throw new IOException(sendResponse.errorMessage);
            }

            // The void receipt text carries the balance lines, MARK, UID, AuthID, the provider
            // footer and the QR payload.
            QrResult = previousBalance + "Μ.ΑΡ.Κ.:" + sendResponse.signing.mark + "\nUID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode;
            SignResult = sendResponse.signing.mark + " - " + sendResponse.signing.uid + " - " + sendResponse.signing.authenticationCode;
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateTransmittedAsync(localId, sendResponse, responseTimeMs);

            // The oldest queued POS transaction response is removed, as after a successful sale.
            List<PosTransactionResponse> r = Settings.getPosTransactionResponses();
            if (r != null && r.size() > 0)
                r.remove(0);
            Settings.setPosTransactionResponses(r);
            Settings.saveSettings();

            return true;

        } catch (UnknownHostException ex) {
            AppLogger.error("Provider VoidSale Error: " + ex.getMessage());
            QrResult = previousBalance + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, null, safeMessage(ex), (int)(System.currentTimeMillis() - startMs));
            return true;
        } catch (SocketTimeoutException ex) {
            AppLogger.error("Provider VoidSale Timeout Error: " + ex.getMessage());
            QrResult = previousBalance + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, null, safeMessage(ex), (int)(System.currentTimeMillis() - startMs));
            return true;
        } catch (Exception ex) {
            AppLogger.error("Provider VoidSale Error: " + ex.getMessage());
            ErrorMessage = ex.getMessage();
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, null, safeMessage(ex), (int)(System.currentTimeMillis() - startMs));
            return false;
        }
    }



    /**
     * Acts only when Settings.getUseParochosDev is set; otherwise it returns true without
     * contacting the provider. The work runs on a new thread that the caller joins, so the call
     * returns only after every open table was processed. Errors inside the thread set
     * ErrorMessage, but the method still returns true.
     */
    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        if (!Settings.getUseParochosDev()) {
            return true;
        }
        try {
            Thread thread = new Thread(() -> {
                try {
                    OpenConnection();
                    MainActivity.UpdatePrintZDialogMessage("Λήψη ανοιχτών τραπεζιών...");
                    ProviderService ps = new ProviderService();
                    TablesList tl = ps.GetOpenTablesWithDetails(loginResponse.url1, loginResponse.jwt);
                    MainActivity.UpdatePrintZDialogMessage("Η λίστα των ανοιχτών τραπεζιών λήφθηκε επιτυχώς.");
                    // No open tables means nothing to reconcile.
                    if (tl == null || tl.data == null || tl.data.size() == 0) {
                        return;
                    }
                    for (ParochosTable t : tl.data) {
                        // A failing table is reported in the dialog, and processing moves on to
                        // the next table; 200 ms separate the tables.
                        try {
                            processTableOnZReport(t);
                        } catch (Exception ex) {
                            AppLogger.error("Provider GetZReport table=" + t.pointOfService + " Error", ex);
                            MainActivity.UpdatePrintZDialogMessage("Σφάλμα τραπεζιού " + t.pointOfService + ": " + ex.getMessage());
                        }
                        Thread.sleep(200);
                    }
                } catch (java.net.UnknownHostException ex) {
                    AppLogger.error("Provider GetZReport Error: " + ex.getMessage());
                    ErrorMessage = ex.getMessage();
                } catch (Exception ex) {
                    AppLogger.error("Provider GetZReport Error: " + ex.getMessage());
                    ErrorMessage = ex.getMessage();
                }
            });
            thread.start();
            thread.join();
            return true;
        } catch (Exception e) {
            ErrorMessage = e.getMessage();
            return false;
        }
    }

    /**
     * Reports progress in the Z dialog, then reconciles the table using the details the list
     * already carried.
     */
    private void processTableOnZReport(ParochosTable t) throws IOException, InterruptedException {
        MainActivity.UpdatePrintZDialogMessage("Έλεγχος τραπεζιού " + t.pointOfService);
        reconcileTableSilently(t);
    }

    /**
     * Fetches the table's current state first. Every exception is logged and swallowed, so
     * MakeDeltioParagelias can go on to retry opening the table.
     */
    private void reconcileTableSilently(String pointOfService) {
        try {
            AppLogger.debug("reconcileTableSilently: fetching table " + pointOfService);
            ParochosTable t = new ProviderService().GetParochosTable(pointOfService, loginResponse.url1, loginResponse.jwt);
            if (t == null) { AppLogger.error("reconcileTableSilently: null table for " + pointOfService); return; }
            reconcileTableSilently(t);
        } catch (Exception e) {
            AppLogger.error("reconcileTableSilently EXCEPTION pos=" + pointOfService, e);
        }
    }

    /**
     * Settles and closes one open table. The 8.6 documents are checked for negative amounts and
     * missing marks, and any other invoice type sets hasNonVoidDoc. If the settling step fails the
     * method returns before closing, so the table stays open; no exception leaves the method.
     */
    private void reconcileTableSilently(ParochosTable t) {
        try {
            AppLogger.debug("reconcileTable START pos=" + t.pointOfService + " balance=" + t.balance + " details=" + t.details.size());
            boolean hasNonVoidDoc = false, hasNegative = false, hasUnmarked86 = false;
            for (TableDetail d : t.details) {
                if (!d.invoiceType.equals("8.6")) hasNonVoidDoc = true;
                if (d.invoiceType.equals("8.6")) {
                    if (d.mark == 0) hasUnmarked86 = true;
                    if (d.transactionAmount < 0) hasNegative = true;
                }
            }
            // Balances up to 0.009 count as settled, so a float leftover such as 0.005 leads
            // straight to closing, while 0.01 is settled by new documents first.
            if (t.balance > 0.009) {
                // Unpaid balance: CON only when every document is a signed, non-negative 8.6; otherwise Void+Receipt
                if (hasNonVoidDoc) {
                    // Έχει παραστατικά AND balance > 0 → Void+Receipt
                    if (!sendVoidAndZeroReceipt(t)) return;
                } else if (hasNegative || hasUnmarked86) {
                    if (!sendVoidAndZeroReceipt(t)) return;
                } else {
                    SendResponse canResp = CancelOrderTickets(t);
                    if (canResp == null || canResp.status != 1) {
                        AppLogger.error("reconcileTable CancelConnected FAILED pos=" + t.pointOfService + ": " + (canResp != null ? canResp.errorMessage : "null"));
                        return;
                    }
                }
            } else if (!t.details.isEmpty()) {
                AppLogger.debug("reconcileTable balance<=0 pos=" + t.pointOfService + " balance=" + t.balance + " details=" + t.details.size() + " — ήδη ισοσκελισμένο, close χωρίς CON");
            }
            // Reached for settled balances and after a successful settlement; a balance at or
            // below 0.009 only closes, whether or not the table has documents.
            PointOfServiceResponse closeResp = ClosePointOfService(t.pointOfService);
            if (closeResp != null && closeResp.success) {
                AppLogger.debug("reconcileTable CLOSED pos=" + t.pointOfService);
            } else {
                String closeErr = closeResp != null ? closeResp.errorMessage : "null response";
                AppLogger.error("reconcileTable ClosePointOfService FAILED pos=" + t.pointOfService + ": " + closeErr);
            }
        } catch (Exception e) {
            AppLogger.error("reconcileTableSilently EXCEPTION pos=" + t.pointOfService, e);
        }
    }

    /**
     * The 8.6 void takes the open balance. Its new mark is added to the table's details as an 8.6
     * entry, so SendZeroAmountReceipt, which correlates only marked 8.6 documents, links it too. A
     * 200 ms pause separates the two submissions, and false is returned if either answer is not
     * status 1.
     */
    private boolean sendVoidAndZeroReceipt(ParochosTable t) throws IOException, InterruptedException {
        SendResponse r1 = SendVoidForTalbe(t);
        if (r1 == null || r1.status != 1) {
            AppLogger.error("reconcileTable SendVoidForTable FAILED pos=" + t.pointOfService + ": " + (r1 != null ? r1.errorMessage : "null"));
            return false;
        }
        TableDetail td = new TableDetail();
        td.mark = Long.valueOf(r1.signing.mark);
        td.invoiceType = "8.6";
        td.externalSystemId = r1.externalSystemId;
        t.details.add(td);
        Thread.sleep(200);
        SendResponse r2 = SendZeroAmountReceipt(t);
        if (r2 == null || r2.status != 1) {
            AppLogger.error("reconcileTable SendZeroAmountReceipt FAILED pos=" + t.pointOfService + ": " + (r2 != null ? r2.errorMessage : "null"));
            return false;
        }
        return true;
    }

    public SendResponse CancelOrderTickets(Document document) throws IOException, InterruptedException {
        DocumentLine documentLine = new DocumentLine();
        documentLine.units = 1d;
        DocumentLineTax tax = new DocumentLineTax();
        tax.percentage = 24d;
        tax.lineNumber = 1;
        tax.taxID = 1;
        List<DocumentLineTax> lineTax = new ArrayList<>();
        lineTax.add(tax);
        documentLine.setTaxes(lineTax);
        documentLine.classification = "category1_95";
        documentLine.name = "Ακύρωση";
        documentLine.grossAmount = new BigDecimal(0);
        documentLine.taxesAmount = new BigDecimal(0);
        List<DocumentLine> lines = new ArrayList<>();
        lines.add(documentLine);
        Document cancelOrderDoc = new Document();
        cancelOrderDoc.setLines(lines);
        DocumentHeader header = new DocumentHeader();
        header.tableNumber = document.getHeader().tableNumber;
        header.sourcePointOfService = document.getHeader().getPointOfService();
        header.number = document.getHeader().number;
        header.serie = document.getHeader().serie;
        header.roomName = document.getHeader().roomName;
        header.setShop(document.getHeader().getShop());
        header.setCustomer(document.getHeader().getCustomer());
        header.date = document.getHeader().date;
        header.time = document.getHeader().time;
        header.currencyISOCode = document.getHeader().currencyISOCode;
        header.InvoiceType = "8.6";
        header.setDiscount(document.getHeader().getDiscount());
        cancelOrderDoc.setHeader(header);
        cancelOrderDoc.setPaymentMeans(new ArrayList<>());
        cancelOrderDoc.setOrderTickets(document.getOrderTickets());
        // The login happens only after the document is built, right before parsing and sending.
        OpenConnection();
        SendRequest sr = Parser.ParseCancelOrder(cancelOrderDoc);
        String snapSeries = header.getPointOfService();
        FiscalArchiveService.uploadSyntheticAsync(sr.externalSystemId, "CancelOT", snapSeries,
                null, null, null, new Gson().toJson(sr));
        ProviderService ps = new ProviderService();
        SendResponse response = ps.Send(sr, loginResponse.url1, loginResponse.jwt);
        // Only the immediate send answer is checked, so success here means accepted, not signed.
        if (response.errorCode != null) {
            FiscalArchiveService.updateFailedAsync(sr.externalSystemId,
                    response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        } else {
            FiscalArchiveService.updateTransmittedAsync(sr.externalSystemId, response, 0);
        }

        // For table documents, close the point of service after sending
        try {
            if (header.tableNumber != 0) {
                Thread.sleep(500);
                PointOfServiceResponse closeResp = ClosePointOfService(header.getPointOfService());
                if (closeResp == null || !closeResp.success) {
                    String err = closeResp != null ? closeResp.errorMessage : "null response";
                    AppLogger.error("CancelOrderTickets ClosePointOfService FAILED pos=" + header.getPointOfService() + ": " + err);
                }
            }
        } catch (Exception e) {
            Log.e("CancelOrderTickets", e.getMessage());
        }
        return response;
    }

    /**
     * Entry point with retryCount 0. Callers must have logged in already, because this path uses
     * loginResponse without calling OpenConnection.
     */
    public SendResponse CancelOrderTickets(ParochosTable parochosTable) throws IOException, InterruptedException {
        return CancelOrderTickets(parochosTable, 0);
    }

    /**
     * Builds the cancellation by hand: every table detail becomes a correlated invoice,
     * CancelConnected is 1, and one zero-value line is sent with no payments and totalValue equal
     * to the table balance. Numbers come from the CAN counter that SendVoidForTalbe also uses, so
     * both draw from one sequence.
     */
    private SendResponse CancelOrderTickets(ParochosTable parochosTable, int retryCount) throws IOException, InterruptedException {
        if (retryCount >= MAX_DUPLICATE_RETRIES) {
            AppLogger.error("CancelOrderTickets: max retries reached for pos=" + parochosTable.pointOfService);
            SendResponse fail = new SendResponse();
            fail.status = 2;
            fail.errorMessage = "Max duplicate retries reached";
            return fail;
        }
        SendRequest request = new SendRequest();
        request.externalSystemId = UUID.randomUUID().toString();
        request.source = new invoiceBase();
        request.source.invoice = new invoice();
        request.source.invoice.correlatedInvoices = new ArrayList<>();
        for (TableDetail tableDetail : parochosTable.details) {
            correlatedInvoice ci = new correlatedInvoice();
            ci.externalSystemId = tableDetail.externalSystemId;
            request.source.invoice.correlatedInvoices.add(ci);
        }
        request.source.invoice.issuer = Settings.getIssuer();
        request.source.invoice.counterpart = new counterpart();
        request.source.invoice.counterpart.vatNumber = "";
        request.source.invoice.counterpart.name = "Πελάτης λιανικής";
        request.source.invoice.counterpart.country = "GR";
        request.source.invoice.invoiceHeader = new invoiceHeader();
        request.source.invoice.invoiceHeader.CancelConnected = 1;
        request.source.invoice.invoiceHeader.currency = "EUR";
        request.source.invoice.invoiceHeader.PointOfService = parochosTable.pointOfService;
        request.source.invoice.invoiceHeader.invoiceType = "8.6";
        request.source.invoice.invoiceHeader.invoiceTypeUbl = "380";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        request.source.invoice.invoiceHeader.issueDate = sdf.format(new Date());
        // The counter is saved only after a status 1 answer, so a failure other than a duplicate
        // reuses the same number next time.
        int aa = Settings.getLastCancelOrderTicketId() + 1;
        request.source.invoice.invoiceHeader.aa = aa;
        request.source.invoice.invoiceHeader.series = Settings.getPosId() + "CAN";
        invoiceDetails details = new invoiceDetails();
        details.lineNumber = 0;
        details.quantity = 1.0d;
        details.entityName = "Ακύρωση";
        details.vatCategory = 1;
        details.vatCategoryUbl = "S";
        details.vatAmount = 0d;
        details.netValue = 0d;
        details.vatPercent = 24d;
        details.measurementUnit = 1;
        details.measurementUnitUbl = "H87";
        details.classificationCategory = "category1_95";
        details.classificationType = "";
        request.source.invoice.invoiceDetails = new invoiceDetails[1];
        request.source.invoice.invoiceDetails[0] = details;
        request.source.invoice.invoiceSummary = new invoiceSummary();
        request.source.invoice.invoiceSummary.totalValue = parochosTable.balance;
        request.source.invoice.paymentMethods = new ArrayList<>();
        String snapSeries = request.source.invoice.invoiceHeader.series;
        FiscalArchiveService.uploadSyntheticAsync(request.externalSystemId, "CancelOT", parochosTable.pointOfService,
                snapSeries, String.valueOf(aa), null, new Gson().toJson(request));
        ProviderService ps = new ProviderService();
        SendResponse response = ps.Send(request, loginResponse.url1, loginResponse.jwt);
        // Poll until the document is signed, an error is returned or the attempts run out
        int retryCounter = 50;
        // The do-while polls at least once, even if the send answer already carries a uid; at most
        // 50 polls run.
        do {
            Thread.sleep(100);
            // Get fiscal doc
            getPost gp = new getPost();
            gp.externalSystemId = response.externalSystemId;
            ps = new ProviderService();
            response = ps.Get(gp, loginResponse.url1, loginResponse.jwt);
            retryCounter--;
        } while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && retryCounter > 0);
        // Success is judged by status 1, not by the uid test of the loop, so a loop that ran out
        // of attempts without error counts as a failure.
        if (response.status == 1) {
            Settings.setLastCancelOrderTicketId(aa);
            Settings.saveSettings();
            FiscalArchiveService.updateTransmittedAsync(request.externalSystemId, response, 0);
        } else {
            // Duplicate number: the stored counter jumps to aa + 1 and the recursive call sends
            // with aa + 2. Example: stored 10, try 11, duplicate, store 12, retry with 13.
            if (response.errorMessage != null && response.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο")) {
                Settings.setLastCancelOrderTicketId(aa + 1);
                Settings.saveSettings();
                return CancelOrderTickets(parochosTable, retryCount + 1);
            }
            AppLogger.error("Provider CancelOrderTickets Error: " + response.errorMessage);
            FiscalArchiveService.updateFailedAsync(request.externalSystemId,
                    response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        }
        return response;
    }

    /**
     * Entry point with retryCount 0; like CancelOrderTickets, it needs an existing session.
     */
    private SendResponse SendVoidForTalbe(ParochosTable parochosTable) throws IOException, InterruptedException {
        return SendVoidForTalbe(parochosTable, 0);
    }

    /**
     * Builds the 8.6 void for the table balance with recType 7, a single cancellation line at 24%
     * VAT and one type 3 payment for the full amount, numbered from the shared CAN counter.
     */
    private SendResponse SendVoidForTalbe(ParochosTable parochosTable, int retryCount) throws IOException, InterruptedException {
        if (retryCount >= MAX_DUPLICATE_RETRIES) {
            AppLogger.error("SendVoidForTable: max retries reached for pos=" + parochosTable.pointOfService);
            SendResponse fail = new SendResponse();
            fail.status = 2;
            fail.errorMessage = "Max duplicate retries reached";
            return fail;
        }
        SendRequest request = new SendRequest();
        request.externalSystemId = UUID.randomUUID().toString();
        request.source = new invoiceBase();
        request.source.invoice = new invoice();
        request.source.invoice.issuer = Settings.getIssuer();
        request.source.invoice.counterpart = new counterpart();
        request.source.invoice.counterpart.vatNumber = "";
        request.source.invoice.counterpart.name = "Πελάτης λιανικής";
        request.source.invoice.counterpart.country = "GR";
        request.source.invoice.invoiceHeader = new invoiceHeader();
        request.source.invoice.invoiceHeader.currency = "EUR";
        request.source.invoice.invoiceHeader.PointOfService = parochosTable.pointOfService;
        request.source.invoice.invoiceHeader.invoiceType = "8.6";
        request.source.invoice.invoiceHeader.invoiceTypeUbl = "380";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        request.source.invoice.invoiceHeader.issueDate = sdf.format(new Date());
        int aa = Settings.getLastCancelOrderTicketId() + 1;
        request.source.invoice.invoiceHeader.aa = aa;
        request.source.invoice.invoiceHeader.series = Settings.getPosId() + "CAN";
        // The balance is split back into net and VAT at 24%. 12.40 gives net 10.00 and VAT 2.40;
        // 10.00 gives net 8.06 (10 / 1.24 = 8.0645) and VAT 1.94, so net plus VAT gives back the
        // total.
        double totalReceipt = round(parochosTable.balance, 2);
        double netValue = round(totalReceipt / 1.24, 2);
        double vatAmount = round(totalReceipt - netValue, 2);
        invoiceDetails details = new invoiceDetails();
        details.lineNumber = 0;
        details.quantity = 1.0d;
        details.recType = 7;
        details.entityName = "Ακύρωση";
        details.vatCategory = 1;
        details.vatCategoryUbl = "S";
        details.vatAmount = vatAmount;
        details.netValue = netValue;
        details.vatPercent = 24d;
        details.measurementUnit = 1;
        details.measurementUnitUbl = "H87";
        details.classificationCategory = "category1_95";
        details.classificationType = "";
        request.source.invoice.invoiceDetails = new invoiceDetails[1];
        request.source.invoice.invoiceDetails[0] = details;
        request.source.invoice.paymentMethods = new ArrayList<>();
        paymentMethods pm = new paymentMethods();
        pm.type = 3;
        pm.amount = totalReceipt;
        request.source.invoice.paymentMethods.add(pm);
        request.source.invoice.invoiceSummary = new invoiceSummary();
        request.source.invoice.invoiceSummary.totalValue = totalReceipt;
        String snapSeries = request.source.invoice.invoiceHeader.series;
        FiscalArchiveService.uploadSyntheticAsync(request.externalSystemId, "VoidForTable", parochosTable.pointOfService,
                snapSeries, String.valueOf(aa), null, new Gson().toJson(request));
        ProviderService ps = new ProviderService();
        SendResponse response = ps.Send(request, loginResponse.url1, loginResponse.jwt);
        int retryCounter = 50;
        do {
            Thread.sleep(100);
            getPost gp = new getPost();
            gp.externalSystemId = response.externalSystemId;
            ps = new ProviderService();
            response = ps.Get(gp, loginResponse.url1, loginResponse.jwt);
            retryCounter--;
        } while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && retryCounter > 0);
        if (response.status == 1) {
            Settings.setLastCancelOrderTicketId(aa);
            Settings.saveSettings();
            FiscalArchiveService.updateTransmittedAsync(request.externalSystemId, response, 0);
        } else {
            // Same duplicate handling as CancelOrderTickets, so the next attempt uses a number two
            // higher.
            if (response.errorMessage != null && response.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο")) {
                Settings.setLastCancelOrderTicketId(aa + 1);
                Settings.saveSettings();
                return SendVoidForTalbe(parochosTable, retryCount + 1);
            }
            AppLogger.error("Provider SendVoidForTable Error: " + response.errorMessage);
            FiscalArchiveService.updateFailedAsync(request.externalSystemId,
                    response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        }
        return response;
    }

    private SendResponse SendZeroAmountReceipt(ParochosTable parochosTable) throws IOException, InterruptedException {
        return SendZeroAmountReceipt(parochosTable, 0);
    }




    /**
     * Builds the 11.1 zero receipt with series posId plus "CON" and its own counter. It correlates
     * only the table's 8.6 documents with a mark above 0 and logs how many were skipped. The
     * request has one zero line, one zero type 3 payment and a total of 0.
     */
    private SendResponse SendZeroAmountReceipt(ParochosTable parochosTable, int retryCount
    ) throws IOException, InterruptedException {
        if (retryCount >= MAX_DUPLICATE_RETRIES) {
            AppLogger.error("SendZeroAmountReceipt: max retries reached for pos=" + parochosTable.pointOfService);
            SendResponse fail = new SendResponse();fail.status = 2;fail.errorMessage = "Max duplicate retries reached";return fail;
        }
        SendRequest sendRequest = new SendRequest();sendRequest.externalSystemId = UUID.randomUUID().toString();
        sendRequest.source = new invoiceBase();sendRequest.source.invoice = new invoice();sendRequest.source.invoice.issuer = Settings.getIssuer();
        sendRequest.source.invoice.counterpart = new counterpart();
        sendRequest.source.invoice.counterpart.vatNumber = "";sendRequest.source.invoice.counterpart.name = "Πελάτης λιανικής";sendRequest.source.invoice.counterpart.country = "GR";
        sendRequest.source.invoice.invoiceHeader = new invoiceHeader();sendRequest.source.invoice.invoiceHeader.currency = "EUR";
        sendRequest.source.invoice.invoiceHeader.PointOfService = parochosTable.pointOfService;sendRequest.source.invoice.invoiceHeader.invoiceType = "11.1";sendRequest.source.invoice.invoiceHeader.invoiceTypeUbl = "380";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");sendRequest.source.invoice.invoiceHeader.issueDate = sdf.format(new Date());
        // This counter is separate from the CAN counter used by the void and cancellation.
        int zeroReceiptId = Settings.getLastZeroAmountReceiptId() + 1;
        sendRequest.source.invoice.invoiceHeader.aa = zeroReceiptId;sendRequest.source.invoice.invoiceHeader.series = Settings.getPosId() + "CON";
        sendRequest.source.invoice.correlatedInvoices = new ArrayList<correlatedInvoice>();
        int zeroSkippedUnmarked = 0;
        for (TableDetail detail : parochosTable.details) {
            // Documents of other types are never correlated with the zero receipt.
            if (!detail.invoiceType.equals("8.6")) continue;
            // Το συσχετιζόμενο παραστατικό πρέπει να έχει επίσημο mark.
            if (detail.mark <= 0) {zeroSkippedUnmarked++;continue;}
            correlatedInvoice ci = new correlatedInvoice();ci.externalSystemId = detail.externalSystemId;sendRequest.source.invoice.correlatedInvoices.add(ci);
        }
        if (zeroSkippedUnmarked > 0) { AppLogger.error("SendZeroAmountReceipt pos=" + parochosTable.pointOfService + ": παραλείφθηκαν " + zeroSkippedUnmarked + " δελτίο(α) χωρίς mark από τα συσχετιζόμενα — συσχετίζονται " + sendRequest.source.invoice.correlatedInvoices.size()); }
        invoiceDetails zeroLine = new invoiceDetails();zeroLine.lineNumber = 0;zeroLine.quantity = 1;zeroLine.entityName = "Ακύρωση";zeroLine.vatCategory = 1;zeroLine.vatCategoryUbl = "S";zeroLine.vatAmount = 0;zeroLine.netValue = 0;zeroLine.vatPercent = 24;zeroLine.measurementUnit = 1;zeroLine.measurementUnitUbl = "H87";zeroLine.classificationCategory = "category1_1";zeroLine.classificationType = "E3_561_003";
        sendRequest.source.invoice.invoiceDetails = new invoiceDetails[1];sendRequest.source.invoice.invoiceDetails[0] = zeroLine;
        sendRequest.source.invoice.paymentMethods = new ArrayList<paymentMethods>();paymentMethods zeroPayment = new paymentMethods();zeroPayment.type = 3;zeroPayment.amount = 0;sendRequest.source.invoice.paymentMethods.add(zeroPayment);
        sendRequest.source.invoice.invoiceSummary = new invoiceSummary();sendRequest.source.invoice.invoiceSummary.totalValue = 0;
        FiscalArchiveService.uploadSyntheticAsync(
                sendRequest.externalSystemId, "ZeroAmountReceipt",
                parochosTable.pointOfService, sendRequest.source.invoice.invoiceHeader.series,
                String.valueOf(zeroReceiptId), null, new Gson().toJson(sendRequest));
        SendResponse response = new ProviderService().Send(sendRequest, loginResponse.url1, loginResponse.jwt);
        int zeroWaitCounter = 50;
        do {
            Thread.sleep(100);
            getPost p = new getPost();p.externalSystemId = response.externalSystemId;
            response = new ProviderService().Get(p, loginResponse.url1, loginResponse.jwt);zeroWaitCounter--;
        } while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && zeroWaitCounter > 0);
        // On status 1 the zero-receipt counter is saved; a duplicate moves it on by two, as in
        // CancelOrderTickets.
        if (response.status == 1) {
            Settings.setLastZeroAmountReceiptId(zeroReceiptId);Settings.saveSettings();
            FiscalArchiveService.updateTransmittedAsync(sendRequest.externalSystemId, response, 0);
        } else {
            if (response.errorMessage != null && response.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο")) {
                Settings.setLastZeroAmountReceiptId(zeroReceiptId + 1);Settings.saveSettings();
                return SendZeroAmountReceipt(parochosTable, retryCount + 1);
            }
            AppLogger.error("Provider SendZeroAmountReceipt Error: " + response.errorMessage);
            FiscalArchiveService.updateFailedAsync(sendRequest.externalSystemId, response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        }
        return response;
    }

    /**
     * actionKind 0 opens a point of service, ClosePointOfService sends 1 and TransferWholeTable
     * sends 2, each with the branch code from settings. Uses the current session without logging
     * in.
     */
    private PointOfServiceResponse openTable(String pointOfService) throws UnknownHostException, InterruptedException {
        PointOfService pos = new PointOfService();pos.pointOfService = pointOfService;pos.actionKind = 0;pos.companyBranchCode = String.valueOf(Settings.getMyDataBranch());
        return new ProviderService().setState(pos, loginResponse.url1, loginResponse.jwt);
    }

    private PointOfServiceResponse ClosePointOfService(String pointOfService) throws IOException, InterruptedException {
        PointOfService pos = new PointOfService();pos.pointOfService = pointOfService;pos.actionKind = 1;pos.companyBranchCode = String.valueOf(Settings.getMyDataBranch());
        return new ProviderService().setState(pos, loginResponse.url1, loginResponse.jwt);
    }

    /**
     * Sends the gap between the line prices and the header amount as an 8.6 order ticket with one
     * negative line. Its id is added to the document's order tickets whatever the outcome, so
     * ensureOrderTicketsTransmitted later checks it. Failures are archived, not thrown, and a 500
     * ms pause ends the method.
     */
    private void sendDiscountOrderTicket(Document document) throws InterruptedException, IOException {
        List<DocumentLine> discountLines = new ArrayList<DocumentLine>();
        double linesSum = 0.;
        for (DocumentLine line : document.getLines()) {
            linesSum += line.price.doubleValue() * line.units;
            if (line.getModifiers() != null && line.getModifiers().size() > 0) {
                for (DocumentLine modifier : line.getModifiers()) {
                    if (modifier.netAmount != null)
                        linesSum += modifier.netAmount.doubleValue();
                }
            }
        }

        // Example: two units at 10.00 plus a 1.50 modifier give 21.50; with a header amount of
        // 19.35, the discount is 2.15. The absolute value keeps the discount positive even when
        // the header exceeds the line total.
        double discount = linesSum - document.getHeader().netAmount.doubleValue();
        if (discount < 0)
            discount *= -1;

        // Rounded to cents through Math.round, so 2.154 becomes 2.15.
        double finalDiscount = Double.valueOf(Math.round(discount * 100)) / 100;
        DocumentLine discountLine = new DocumentLine();
        discountLine.units = -1.0;
        DocumentLineTax tax = new DocumentLineTax();
        tax.percentage = 24.0;
        tax.lineNumber = 1;
        tax.taxID = 1;
        List<DocumentLineTax> taxes = new ArrayList<DocumentLineTax>();
        taxes.add(tax);
        discountLine.setTaxes(taxes);
        discountLine.classification = "category1_95";
        discountLine.name = "Έκπτωση";
        discountLine.grossAmount = new BigDecimal(finalDiscount).setScale(2, BigDecimal.ROUND_HALF_UP);
        // VAT contained in the gross discount at 24%: 2.15 - 2.15 / 1.24 = 0.4161, stored as 0.42
        // after HALF_UP to two places.
        double finalTax = finalDiscount - (finalDiscount / 1.24);
        discountLine.taxesAmount = new BigDecimal(finalTax).setScale(2, BigDecimal.ROUND_HALF_UP);
        discountLines.add(discountLine);

        Document discountDocument = new Document();
        discountDocument.setLines(discountLines);
        DocumentHeader discountHeader = new DocumentHeader();
        discountHeader.tableNumber = document.getHeader().tableNumber;
        discountHeader.sourcePointOfService = document.getHeader().getPointOfService();
        // Next number of the DSC series; the counter is saved after the send whatever the answer,
        // so a failed ticket still consumes its number.
        discountHeader.number = Settings.getLastDiscountOrderTicketId() + 1;
        discountHeader.serie = document.getHeader().posId + "DSC";
        discountHeader.roomName = document.getHeader().roomName;
        discountHeader.setShop(document.getHeader().getShop());
        discountHeader.setCustomer(document.getHeader().getCustomer());
        discountHeader.date = document.getHeader().date;
        discountHeader.time = document.getHeader().time;
        discountHeader.currencyISOCode = document.getHeader().currencyISOCode;
        discountHeader.InvoiceType = "8.6";
        discountDocument.setHeader(discountHeader);
        discountDocument.setPaymentMeans(new ArrayList<>());

        AppLogger.debug("Provider MakeSale Discount Document", discountDocument);

        SendRequest discountRequest = Parser.ParseOrder(discountDocument);
        // The archive entry is keyed by discountHeader.orderTicketId as read after ParseOrder, and
        // linked to the sale's documentId when present.
        String disDocId = document.getHeader().documentId != null ? document.getHeader().documentId.toString() : null;
        FiscalArchiveService.uploadSyntheticAsync(
                discountHeader.orderTicketId, "DiscountOT", discountHeader.getPointOfService(),
                discountHeader.serie, String.valueOf(discountHeader.number), disDocId,
                new Gson().toJson(discountRequest));

        SendResponse response = new ProviderService().Send(discountRequest, loginResponse.url1, loginResponse.jwt);
        AppLogger.debug("Provider MakeSale Discount Response", response);
        // Up to 30 polls at 100 ms intervals.
        int counter = 30;
        while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && counter > 0) {
            Thread.sleep(100);
            getPost postData = new getPost();
            postData.externalSystemId = response.externalSystemId;
            response = new ProviderService().Get(postData, loginResponse.url1, loginResponse.jwt);
            counter--;
        }

        AppLogger.debug("Provider MakeSale Discount Get Response", response);

        // A missing uid counts as failure; either way the sale continues.
        if (response.errorCode != null || response.signing == null || response.signing.uid == null) {
            AppLogger.error("Provider sendDiscountOrderTicket Error: " + response.errorMessage);
            FiscalArchiveService.updateFailedAsync(discountHeader.orderTicketId, response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        } else {
            FiscalArchiveService.updateTransmittedAsync(discountHeader.orderTicketId, response, 0);
        }

        Settings.setLastDiscountOrderTicketId(discountHeader.number);
        Settings.saveSettings();

        if (document.getOrderTickets() == null)
            document.setOrderTickets(new ArrayList<String>());
        document.getOrderTickets().add(discountHeader.orderTicketId);

        Thread.sleep(500);
    }

    /**
     * True when the header discount has a positive percentage or a positive amount with taxes, or
     * when any line carries a positive discount with taxes.
     */
    private boolean checkForDiscount(Document document) {
        if (document.getHeader().getDiscount() != null && document.getHeader().getDiscount().percentage > 0)
            return true;

        if (document.getHeader().getDiscount() != null && document.getHeader().getDiscount().amountWithTaxes.doubleValue() > 0)
            return true;

        for (DocumentLine line : document.getLines()) {
            if (line.discountAmountWithTaxes != null && line.discountAmountWithTaxes.doubleValue() > 0)
                return true;
        }

        return false;
    }

    /**
     * Only documents that need shipping information open the dialog, and cancelling leaves the
     * header unchanged while the sale continues. The purpose code is the number before the first
     * dash of the chosen text, so "10 - ..." gives 10. Text without a leading number makes
     * parseInt throw, which MakeSale's last catch turns into false.
     */
    private void updateShippingInfo(Document document) {
        if (Parser.requiresShippingInfo(document) == true) {
            ShippingInfo shippingInfo = getShippingInfoBlocking(MainActivity.instance, document);
            if (shippingInfo != null) {
                String[] p = shippingInfo.purpose.split("-");
                int purpose = Integer.parseInt(p[0].trim());
                document.getHeader().movePurpose = purpose;
                document.getHeader().vehicleNumber = shippingInfo.vehicleNumber;
                document.getHeader().dispatchDate = shippingInfo.date;
                document.getHeader().otherMovePurposeTitle = shippingInfo.otherMovePurposeTitle;
                document.getHeader().loadingStreet = shippingInfo.loadingStreet;
                document.getHeader().loadingNumber = shippingInfo.loadingNumber;
                document.getHeader().loadingPostalCode = shippingInfo.loadingPostalCode;
                document.getHeader().loadingCity = shippingInfo.loadingCity;
                document.getHeader().deliveryStreet = shippingInfo.deliveryStreet;
                document.getHeader().deliveryNumber = shippingInfo.deliveryNumber;
                document.getHeader().deliveryPostalCode = shippingInfo.deliveryPostalCode;
                document.getHeader().deliveryCity = shippingInfo.deliveryCity;
            }
        }
    }

    /**
     * Builds QrResult from the shipping text (header), the balance lines, the signing data, the
     * provider footer (footer) and the QR payload after a "#QR" marker. The signed form adds MARK
     * and sets SignResult; the unsigned form has only UID and AuthID. A second "#QR" entry is
     * added for shipping documents whose response holds a non-empty qrUrlAADE. Uid,
     * AuthenticationCode, providerQrCode and providerSignature are set in both forms.
     */
    private void setQrAndSignResult(SendResponse response, String header, String balanceText, String footer, Document document, boolean shouldSign) {
        if (shouldSign == true) {
            String myDataQrUrlAADE = "";

            boolean shouldIncludeMyDataQr = Parser.requiresShippingInfo(document);
            if (shouldIncludeMyDataQr == true) {
                myDataQrUrlAADE = response.signing.qrUrlAADE;
            }

            if (myDataQrUrlAADE != null && !myDataQrUrlAADE.isEmpty()) {
                QrResult = header + balanceText + "Μ.ΑΡ.Κ.:" + response.signing.mark + "\n" + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer + "\n#QR" + response.signing.qrCode + "\nMyData QrCode:\n#QR" + myDataQrUrlAADE;
            }
            else {
                QrResult = header + balanceText + "Μ.ΑΡ.Κ.:" + response.signing.mark + "\n" + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer + "\n#QR" + response.signing.qrCode;
            }

            SignResult = response.signing.mark + " - " + response.signing.uid + " - " + response.signing.authenticationCode;
        }
        else {
            QrResult = header + balanceText + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer + "\n#QR" + response.signing.qrCode;
        }
        Uid = response.signing.uid;
        AuthenticationCode = response.signing.authenticationCode;
        document.providerQrCode = response.signing.qrCode;
        document.providerSignature = shouldSign == true ? "Μ.ΑΡ.Κ.:" + response.signing.mark + "\n" + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer : "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer;
    }

    /**
     * Footer chosen by the configured ECR type; other types get an empty footer.
     */
    private String getProviderUrl() {
        if (Settings.getEcrType() == EcrType.Provider)
            return "EPSILONNET\nhttps://www.epsilonnet.gr/";
        else if (Settings.getEcrType() == EcrType.ProviderParochos)
            return "ΥΠΑΗΕΣ: ΠΑΡΟΧΟΣ Α.Ε. www.parochos.gr\nΑδεια καταλληλότητας (ΥΠΑΗΕΣ)\n2024_01_119Parochos IT SA_001_Parochos Online_V1_05012024";
        else
            return "";
    }

    /**
     * Scales by 10^places, rounds with Math.round and scales back, so round(8.0645, 2) = 8.06.
     * Math.round rounds halves toward positive infinity, and 2.675 is stored slightly below the
     * half, so round(2.675, 2) gives 2.67. Negative places throw.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long)Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double)tmp / factor;
    }

    /**
     * Moves the whole table at the provider, with actionKind 2, from the header's
     * sourcePointOfService to its current point of service. On success the archive records the
     * mapping from sourceSaleId to documentId; without both ids the mapping is skipped and logged.
     * Any failure returns false with ErrorMessage set.
     */
    @Override
    public boolean TransferWholeTable(Document srcDocument, int srcTableNumber, int destTableNumber, int srcTableLines, String srcTableCashierName, String destTableCashierName) throws InterruptedException, IOException {
        try {
            OpenConnection();
            TransferTableRequest request = new TransferTableRequest();
            request.actionKind = 2;
            request.pointOfService = srcDocument.getHeader().sourcePointOfService;
            request.companyBranchCode = String.valueOf(Settings.getMyDataBranch());
            request.targetPointOfService = srcDocument.getHeader().getPointOfService();
            TransferTableResponse result = new ProviderService().TransferTable(request, loginResponse.url1, loginResponse.jwt);
            if (result.success) {
                if (srcDocument.getHeader().sourceSaleId != null && srcDocument.getHeader().documentId != null) {
                    FiscalArchiveService.recordTableTransferAsync(
                            srcDocument.getHeader().sourceSaleId.toString(),
                            srcDocument.getHeader().documentId.toString());
                } else {
                    AppLogger.error("TransferWholeTable: λείπει sourceSaleId ή documentId — δεν καταγράφηκε το transfer mapping, θα χαθεί η συσχέτιση των παλιότερων order tickets μετά από αυτή τη μεταφορά.");
                }
                return true;
            } else {
                ErrorMessage = result.errorMessage;
                return false;
            }
        } catch (Exception ex) {
            ErrorMessage =  safeMessage(ex);
            return false;
        }
    }

    /**
     * False stands both for a missing point of service and for any failure to ask, including login
     * errors.
     */
    public boolean pointOfServiceExistsAtProvider(String pointOfService) throws InterruptedException, IOException {
        if (pointOfService == null || pointOfService.isEmpty()) return false;
        try {
            OpenConnection();
            return new ProviderService().PointOfServiceExists(pointOfService, loginResponse.url1, loginResponse.jwt);
        } catch (Exception ex) {
            AppLogger.error("pointOfServiceExistsAtProvider: exception για " + pointOfService, ex);
            return false;
        }
    }

    /**
     * The provider's open tables are not reported through this interface; GetZReport fetches them
     * directly.
     */
    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        return new ArrayList<>();
    }

    /**
     * Capability flags for the caller. The map and Intent overloads must stay in step, and the
     * Intent one adds InspectorType 2. Copy, cash drawer and subtotal are reported as unsupported,
     * and the Z report flag is taken from settings.
     */
    @Override
    public HashMap<String, Object> GetBehavior(Boolean printXReport, Boolean printZReport, Boolean canPrintOrderTickets) {
        HashMap<String, Object> ecrBehavior = new HashMap<String, Object>();
        ecrBehavior.put("canPrintSale", Settings.getCloud2EcrPrintReceipt());
        ecrBehavior.put("canPrintCopy", false);
        ecrBehavior.put("canOpenCashDrawer", false);
        ecrBehavior.put("canDoSubTotal", false);
        ecrBehavior.put("canPrintsSubTotal", false);
        ecrBehavior.put("canPrintXReport", printXReport);
        ecrBehavior.put("canPrintZReport", Settings.getPrintZ());
        ecrBehavior.put("canRegisterCashIn", false);
        ecrBehavior.put("canRegisterCashOut", false);
        ecrBehavior.put("canRegisterUserLogIn", false);
        ecrBehavior.put("canRegisterUserLogOut", false);
        ecrBehavior.put("canPrintOrderTickets", canPrintOrderTickets);
        ecrBehavior.put("canReadCustomerData", true);
        ecrBehavior.put("canChangeTable", true);
        ecrBehavior.put("OnlyUseDocumentPath", Settings.getUseFilesForXml());
        return ecrBehavior;
    }
    /**
     * Same flags as the map overload, written into the Intent.
     */
    @Override
    public void GetBehavior(Boolean printXReport, Boolean printZReport, Boolean canPrintOrderTickets, Intent intent) {
        intent.putExtra("canPrintSale", Settings.getCloud2EcrPrintReceipt());
        intent.putExtra("canPrintCopy", false);
        intent.putExtra("canOpenCashDrawer", false);
        intent.putExtra("canDoSubTotal", false);
        intent.putExtra("canPrintsSubTotal", false);
        intent.putExtra("canPrintXReport", printXReport);
        intent.putExtra("canPrintZReport", Settings.getPrintZ());
        intent.putExtra("canRegisterCashIn", false);
        intent.putExtra("canRegisterCashOut", false);
        intent.putExtra("canRegisterUserLogIn", false);
        intent.putExtra("canRegisterUserLogOut", false);
        intent.putExtra("canPrintOrderTickets", canPrintOrderTickets);
        intent.putExtra("canReadCustomerData", true);
        intent.putExtra("canChangeTable", true);
        intent.putExtra("OnlyUseDocumentPath", Settings.getUseFilesForXml());
        intent.putExtra("InspectorType", 2);
    }

    /**
     * Logs in on every call; any failure is logged and null is returned.
     */
    public List<ParochosBalance> GetParochosBalance() throws InterruptedException, IOException {
        try {
            OpenConnection();
            ProviderService proxy = new ProviderService();
            return proxy.GetParochosBalance(loginResponse.url1,loginResponse.jwt);
        }
        catch (Exception e)
        {
            AppLogger.error("GetParochosBalance Error: "+e.getMessage());
        }
        return null;
    }
    /**
     * Does not log in, so a session must exist from an earlier call. A null answer, or one with
     * errorCode, becomes an IOException carrying the provider's message.
     */
    public PaymentResponse CancelPaymentToken(String token, String cancelCode) throws InterruptedException, IOException
    {
            ProviderService proxy = new ProviderService();
            PaymentResponse result = proxy.CancelPayment(token,cancelCode,loginResponse.url1,loginResponse.jwt);
            if (result != null )
            {
                if ( result.errorCode != null)
                    throw new IOException(result.errorMessage);
                else
                    return result;
            }
            throw new IOException("Error");
    }


    /**
     * Builds a payment request from a sale document. The amount arrives in cents as text, so
     * "1250" becomes 12.5, and a null or empty amount becomes 0. Every failure, including parse
     * errors, is rethrown as an IOException with the original message.
     */
    @Override
    public PaymentResponse GetSignatureToken(Document doc, String terminalId, String nspCode, String amount) throws InterruptedException, IOException {
        try
        {
            PaymentRequest request = new PaymentRequest();
            request.externalSystemId =  doc.getHeader().documentId.toString();
            request.companyBranch = String.valueOf(Settings.getMyDataBranch());
            request.paymentAmount = (amount != null && !amount.isEmpty() ? Double.parseDouble(amount) /100 : 0);
            // The document number is used unless it is 0, in which case the documentId text is
            // sent; the series defaults to "A" when empty.
            request.invoiceAA = doc.getHeader().number != 0 ? String.valueOf(doc.getHeader().number) :  doc.getHeader().documentId.toString();
            request.invoiceIssueDate = new SimpleDateFormat("yyyy-MM-dd").format(doc.getHeader().date);
            request.invoiceSeries = (doc.getHeader().serie != null && !doc.getHeader().serie.isEmpty() ? doc.getHeader().serie : "A" );
            request.terminalId = terminalId;
            String controlMark = "";
            // The mark is the part of controlCode before the first dash; a non-numeric part is
            // ignored and mark stays unset.
            if(doc.getHeader().controlCode != null && !doc.getHeader().controlCode.isEmpty())
            {
                String[] parts = doc.getHeader().controlCode.split("-");
                controlMark = parts[0].trim();
                try
                {
                    request.mark = Long.valueOf(controlMark);
                } catch (Exception ex)
                {}
            }

            request.issuerVatNumber = doc.getHeader().getShop().fiscalId;

            // The header netAmount includes tax here, since net is netAmount minus taxesAmount.
            // Example: 12.40 with 2.40 tax gives net 10.00, VAT 2.40 and total 12.40. Absolute
            // values make negative documents yield positive amounts.
            double netValue = doc.getHeader().netAmount.doubleValue() - doc.getHeader().taxesAmount.doubleValue();
            if(netValue < 0)
                netValue = netValue *-1;
            request.netValue = round(netValue, 2);
            double vatAmount = doc.getHeader().taxesAmount.doubleValue();
            if(vatAmount < 0)
                vatAmount = vatAmount *-1;
            request.vatAmount = round(vatAmount, 2);
            request.nspCode = nspCode;
            double actualPaymentAmount = doc.getHeader().netAmount.doubleValue();
            if(actualPaymentAmount < 0)
                actualPaymentAmount = actualPaymentAmount *-1;
            request.totalValue = round(actualPaymentAmount, 2);

            // documentTypeId 49 maps to 11.2, 3 keeps the header invoice type, 2 maps to 1.1, and
            // 0 and 1 map to 11.1; any other id leaves invoiceType unset.
            switch(doc.getHeader().documentTypeId)
            {
                case 49:
                    request.invoiceType = "11.2";
                    break;
                case 3:
                    request.invoiceType = doc.getHeader().InvoiceType;
                    break;
                case 2:
                    request.invoiceType = "1.1";
                    break;
                case 0:
                case 1:
                    request.invoiceType = "11.1";
                    break;
            }

            // Logs in only when there is no session yet or its token has expired; the balance,
            // prepaid and submit methods log in on every call.
            if (loginResponse == null || new Date().after(loginResponse.jwtExpiration))
                OpenConnection();
            ProviderService proxy = new ProviderService();
            AppLogger.debug("Parochos GetSignatureToken request",request);
            PaymentResponse result = proxy.Payment(request,loginResponse.url1,loginResponse.jwt);
            AppLogger.debug("Parochos GetSignatureToken response",result);
            if (result != null )
            {
                if ( result.errorCode != null)
                    throw new IOException(result.errorMessage);
                else
                    return result;
            }
            throw new IOException("Error");
        }
        catch (Exception e)
        {
            AppLogger.error("GetSignatureToken Error: "+e.getMessage());
            throw new IOException( e.getMessage());
        }
    }

    /**
     * Builds the same payment request from an EFT transaction request. Amounts are made positive
     * but not rounded, and the issue date is today. Terminal and NSP code come from the first
     * FormasPagoGrecia entry, so an empty list fails. Login uses the request's own credentials and
     * runs only when no session exists at all, not when it has expired.
     */
    public PaymentResponse GetICGSignatureToken(ICGEftTransactionRequest doc, String amount) throws InterruptedException, IOException {
        try
        {
            PaymentRequest request = new PaymentRequest();
            request.externalSystemId =  doc.externalSystemId;
            request.companyBranch = doc.CompanyBranch;
            request.paymentAmount = (amount != null && !amount.isEmpty() ? Double.parseDouble(amount) /100 : 0);
            request.invoiceAA = doc.number;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            request.invoiceIssueDate = sdf.format(new Date());
            request.invoiceSeries = doc.serie ;
            request.terminalId = doc.FormasPagoGrecia.get(0).TerminalId;

            request.issuerVatNumber = doc.issuerVatNumber;

            double netValue = doc.netValue;
            if(netValue < 0)
                netValue = netValue *-1;
            request.netValue = netValue;
            double vatAmount = doc.vatAmount ;
            if(vatAmount < 0)
                vatAmount = vatAmount *-1;
            request.vatAmount = vatAmount;
            request.nspCode = doc.FormasPagoGrecia.get(0).NspCode;
            double actualPaymentAmount = doc.totalValue;
            if(actualPaymentAmount < 0)
                actualPaymentAmount = actualPaymentAmount *-1;
            request.totalValue = actualPaymentAmount;

            request.invoiceType = doc.InvoiceType;

            if (loginResponse == null)
                OpenICGConnection(doc.userParocho,doc.passwordParocho,doc.apiKeyParocho);
            ProviderService proxy = new ProviderService();
            PaymentResponse result = proxy.Payment(request,loginResponse.url1,loginResponse.jwt);
            if (result != null )
            {
                if ( result.errorCode != null)
                    throw new IOException(result.errorMessage);
                else
                    return result;
            }
            throw new IOException("Error");
        }
        catch (Exception e)
        {
            AppLogger.error("GetICGSignatureToken Error: "+e.getMessage());
            throw new IOException( e.getMessage());
        }
    }

    /**
     * Logs in, reads the prepaid transactions and fills mark with a separate Get on the same
     * externalSystemId. Any failure, including a response without signing, sets ErrorMessage and
     * returns null.
     */
    public PrepaidPaymentResponse GetPrepaidTransactions(String externalSystemId) throws InterruptedException, IOException {
        try {
            OpenConnection();
            ProviderService proxy = new ProviderService();
            PrepaidPaymentResponse response = proxy.GetPrepaidTransactions(externalSystemId,loginResponse.url1,loginResponse.jwt);
            getPost getPublishData = new getPost();
            getPublishData.externalSystemId = externalSystemId;
            response.mark = new ProviderService().Get(getPublishData,loginResponse.url1,loginResponse.jwt).signing.mark;
            return response;
        }
        catch (Exception e)
        {
            ErrorMessage = e.getMessage();
        }
        return null;
    }

    /**
     * Logs in on each call; failures set ErrorMessage and return null.
     */
    public SubmitPaymentResponse SubmitPayment(SubmitPaymentRequest request) throws InterruptedException, IOException {
        try {
            OpenConnection();
            ProviderService proxy = new ProviderService();
            return proxy.SubmitPayment(request,loginResponse.url1,loginResponse.jwt);
        }
        catch (Exception e)
        {
            ErrorMessage = e.getMessage();
        }
        return null;
    }

    /**
     * Returns s2 whenever s1 is null or empty, even when s2 is also empty or null. The dialog uses
     * it to prefer values already on the header over parsed shop or customer data.
     */
    private static String firstNonEmpty(String s1, String s2) {
        return (s1 == null || s1.isEmpty()) ? s2 : s1;
    }

    /**
     * Nothing is sent; always reports success.
     */
    @Override
    public boolean MakeSubtotal(Document doc, int priceDecPts, int qtyDecPts, int taxDecPts) throws InterruptedException, IOException {
        return true;
    }

    /**
     * Always false; no X report is produced.
     */
    @Override
    public boolean GetXReport() throws InterruptedException, IOException {
        return false;
    }

    /**
     * Always false, matching the canOpenCashDrawer flag in GetBehavior.
     */
    @Override
    public boolean OpenCashDrawer() throws InterruptedException, IOException {
        return false;
    }

    // Shows the delivery-note dialog on the main thread and blocks until the user closes it.
    public ShippingInfo getShippingInfoBlocking(Context context, Document doc) {
        // The one-element array and the latch hand the result from the dialog callbacks on the
        // main thread to the waiting caller, since lambdas may capture only effectively final
        // variables. The method must not be called on the main thread: the posted dialog needs
        // that thread, so await would never return.
        final ShippingInfo[] result = new ShippingInfo[1];
        final CountDownLatch latch = new CountDownLatch(1);

        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(() -> {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.delivery_note_dialog, null);

            TextInputEditText editDate = view.findViewById(R.id.editDate);
            TextInputEditText editVehicleNumber = view.findViewById(R.id.editVehicleNumber);
            AutoCompleteTextView spinnerPurpose = view.findViewById(R.id.spinnerPurpose);
            TextInputLayout layoutOtherMovePurposeTitle = view.findViewById(R.id.layoutOtherMovePurposeTitle);
            TextInputEditText editOtherMovePurposeTitle = view.findViewById(R.id.editOtherMovePurposeTitle);
            TextInputEditText editLoadingStreet = view.findViewById(R.id.editLoadingStreet);
            TextInputEditText editLoadingNumber = view.findViewById(R.id.editLoadingNumber);
            TextInputEditText editLoadingPostalCode = view.findViewById(R.id.editLoadingPostalCode);
            TextInputEditText editLoadingCity = view.findViewById(R.id.editLoadingCity);
            TextInputEditText editDeliveryStreet = view.findViewById(R.id.editDeliveryStreet);
            TextInputEditText editDeliveryNumber = view.findViewById(R.id.editDeliveryNumber);
            TextInputEditText editDeliveryPostalCode = view.findViewById(R.id.editDeliveryPostalCode);
            TextInputEditText editDeliveryCity = view.findViewById(R.id.editDeliveryCity);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    context,
                    android.R.layout.simple_list_item_1,
                    MOVE_PURPOSES
            );

            spinnerPurpose.setAdapter(adapter);

            // Auto-fill loading address from doc.getHeader().getShop()
            if (doc.getHeader().getShop() != null) {
                // Values already on the header win over values parsed from the shop address, so
                // data entered earlier is shown again.
                String shopAddress = doc.getHeader().getShop().address;
                editLoadingStreet.setText(firstNonEmpty(doc.getHeader().loadingStreet,Parser.extractStreetName(shopAddress)));
                editLoadingNumber.setText(firstNonEmpty(doc.getHeader().loadingNumber,Parser.extractStreetNumber(shopAddress)));
                editLoadingPostalCode.setText(firstNonEmpty(doc.getHeader().loadingPostalCode,doc.getHeader().getShop().postalCode));
                editLoadingCity.setText(firstNonEmpty(doc.getHeader().loadingCity,doc.getHeader().getShop().city));
            }

            // Auto-fill delivery address from GetCustomer()
            if (doc.getHeader().getCustomer() != null) {
                String customerAddress = doc.getHeader().getCustomer().address;
                editDeliveryStreet.setText(firstNonEmpty(doc.getHeader().deliveryStreet,Parser.extractStreetName(customerAddress)));
                editDeliveryNumber.setText(firstNonEmpty(doc.getHeader().deliveryNumber,Parser.extractStreetNumber(customerAddress)));
                editDeliveryPostalCode.setText(firstNonEmpty(doc.getHeader().deliveryPostalCode,doc.getHeader().getCustomer().postalCode));
                editDeliveryCity.setText(firstNonEmpty(doc.getHeader().deliveryCity,doc.getHeader().getCustomer().city));
            }
            if(doc.getHeader().vehicleNumber != null)
                editVehicleNumber.setText( doc.getHeader().vehicleNumber);

            // Only a purpose starting with "19" shows the other-purpose field; every other choice
            // hides it.
            spinnerPurpose.setOnItemClickListener((parent, v, position, id) -> {
                String selected = MOVE_PURPOSES[position];

                if (selected.startsWith("19")) {
                    layoutOtherMovePurposeTitle.setVisibility(View.VISIBLE);
                } else {
                    layoutOtherMovePurposeTitle.setVisibility(View.GONE);
                }
            });

            // calendar holds the dispatch time read on OK. It starts at the current time and
            // changes only when both pickers complete.
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            editDate.setText(sdf.format(calendar.getTime()));

            editDate.setOnClickListener(v -> {
                // The pickers open at the current time on each click, not at the last chosen
                // value.
                Calendar chosen = Calendar.getInstance();

                DatePickerDialog datePicker = new DatePickerDialog(
                        context,
                        (view1, year, month, day) -> {
                            chosen.set(Calendar.YEAR, year);
                            chosen.set(Calendar.MONTH, month);
                            chosen.set(Calendar.DAY_OF_MONTH, day);

                            TimePickerDialog timePicker = new TimePickerDialog(
                                    context,
                                    (view2, hour, minute) -> {
                                        chosen.set(Calendar.HOUR_OF_DAY, hour);
                                        chosen.set(Calendar.MINUTE, minute);
                                        chosen.set(Calendar.SECOND, 0);
                                        calendar.setTime(chosen.getTime());
                                        editDate.setText(sdf.format(chosen.getTime()));
                                    },
                                    chosen.get(Calendar.HOUR_OF_DAY),
                                    chosen.get(Calendar.MINUTE),
                                    true
                            );
                            timePicker.show();
                        },
                        chosen.get(Calendar.YEAR),
                        chosen.get(Calendar.MONTH),
                        chosen.get(Calendar.DAY_OF_MONTH)
                );
                datePicker.show();
            });

            // Not cancelable, so only the OK or cancel button counts the latch down and releases
            // the caller.
            new AlertDialog.Builder(context)
                    .setTitle("Στοιχεία Αποστολής")
                    .setView(view)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> {
                        // The chosen time is stored with its UTC offset; formatDispatchDate
                        // converts this format back for printing.
                        SimpleDateFormat paroChoSdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
                        String formattedDate = paroChoSdf.format(calendar.getTime());

                        result[0] = new ShippingInfo(
                                formattedDate,
                                editVehicleNumber.getText().toString().trim(),
                                spinnerPurpose.getText().toString().trim(),
                                editOtherMovePurposeTitle.getText().toString().trim(),
                                editLoadingStreet.getText().toString().trim(),
                                editLoadingNumber.getText().toString().trim(),
                                editLoadingPostalCode.getText().toString().trim(),
                                editLoadingCity.getText().toString().trim(),
                                editDeliveryStreet.getText().toString().trim(),
                                editDeliveryNumber.getText().toString().trim(),
                                editDeliveryPostalCode.getText().toString().trim(),
                                editDeliveryCity.getText().toString().trim()
                        );

                        latch.countDown();
                    })
                    .setNegativeButton("Ακύρωση", (dialog, which) -> {
                        // Cancel yields null, which updateShippingInfo treats as no shipping data.
                        result[0] = null;
                        latch.countDown();
                    })
                    .show();
        });

        try {
            // If interrupted, the caller gets whatever result holds, which is null if no button
            // was pressed.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Builds the shipping block printed before the signing data, one line per filled field, from
     * the request header rather than the document. Any exception yields an empty block, so the
     * sale text is still built.
     */
    private String buildShippingInfoText(SendRequest sendRequest) {
        try {
            invoiceHeader h = sendRequest.source.invoice.invoiceHeader;

            if (h == null)
                return "";

            StringBuilder sb = new StringBuilder();

            sb.append("Σκοπός Διακίνησης: ").append(getMovePurpose(h.movePurpose)).append("\n");

            // The free-text reason is printed only for code 19.
            if (h.movePurpose == 19 && h.otherMovePurposeTitle != null && !h.otherMovePurposeTitle.isEmpty()) {
                sb.append("Λοιπή Αιτία: ").append(h.otherMovePurposeTitle).append("\n");
            }

            if (h.vehicleNumber != null && !h.vehicleNumber.isEmpty()) {
                sb.append("Αρ. Κυκλοφορίας: ").append(h.vehicleNumber).append("\n");
            }

            String formattedDate = formatDispatchDate(h.dispatchDate);

            if (!formattedDate.isEmpty()) {
                sb.append("Ημ/νία Αποστολής: ").append(formattedDate).append("\n");
            }

            if (h.otherDeliveryNoteHeader != null) {
                String loadingAddress = formatAddress(h.otherDeliveryNoteHeader.loadingAddress);
                String deliveryAddress = formatAddress(h.otherDeliveryNoteHeader.deliveryAddress);

                if (!loadingAddress.isEmpty()) {
                    sb.append("Τόπος Φόρτωσης: ").append(loadingAddress).append("\n");
                }
                if (!deliveryAddress.isEmpty()) {
                    sb.append("Τόπος Παράδοσης: ").append(deliveryAddress).append("\n");
                }
            }

            return sb.toString();

        } catch (Exception ex) {
            AppLogger.error("buildShippingInfoText error", ex);
            return "";
        }
    }

    /**
     * Produces "street number, postal city", leaving out empty parts and dropping the comma when
     * either side is empty. Example: Main, 5, 12345, Town gives "Main 5, 12345 Town"; a postal
     * code alone gives "12345".
     */
    private String formatAddress(address addr)
    {
        if(addr == null)
            return "";

        StringBuilder sb = new StringBuilder();
        if (addr.street != null && !addr.street.isEmpty()) {
            sb.append(addr.street);
        }

        if (addr.number != null && !addr.number.isEmpty()) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(addr.number);
        }

        StringBuilder locality = new StringBuilder();
        if (addr.postalCode != null && !addr.postalCode.isEmpty()) {
            locality.append(addr.postalCode);
        }

        if (addr.city != null && !addr.city.isEmpty()) {
            if (locality.length() > 0) {
                locality.append(" ");
            }
            locality.append(addr.city);
        }

        if (locality.length() > 0) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(locality);
        }

        return sb.toString().trim();
    }

    /**
     * Inverse of the dialog's format: reads the ISO form with offset and prints dd/MM/yyyy HH:mm
     * in the device time zone. Input that does not parse is printed as received.
     */
    private String formatDispatchDate(String paroChoDate) {
        if (paroChoDate == null || paroChoDate.isEmpty()) {
            return "";
        }

        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
            Date date = in.parse(paroChoDate);

            SimpleDateFormat out = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            return out.format(date);

        } catch (Exception e) {
            return paroChoDate;
        }
    }

    /**
     * Unknown codes give an empty label, so the printed purpose line is then blank after its
     * caption.
     */
    private String getMovePurpose(int code) {
        switch (code) {
            case 1: return "Πώληση";
            case 2: return "Πώληση για Λογαριασμό Τρίτων";
            case 3: return "Δειγματισμός";
            case 4: return "Έκθεση";
            case 5: return "Επιστροφή";
            case 6: return "Φύλαξη";
            case 7: return "Επεξεργασία Συναρμολόγηση";
            case 8: return "Μεταξύ Εγκαταστάσεων Οντότητας";
            case 9: return "Αγορά";
            case 10: return "Εφοδιασμός πλοίων και αεροσκαφών";
            case 11: return "Δωρεάν διάθεση";
            case 12: return "Εγγύηση";
            case 13: return "Χρησιδανεισμός";
            case 14: return "Αποθήκευση σε Τρίτους";
            case 15: return "Επιστροφή από Φύλαξη";
            case 16: return "Ανακύκλωση";
            case 17: return "Καταστροφή άχρηστου υλικού";
            case 18: return "Διακίνηση Παγίων (Ενδοδιακίνηση)";
            case 19: return "Λοιπές Διακινήσεις";
        }
        return "";
    }

        /**
         * Nothing is held open between calls: each request creates its own ProviderService, and
         * the session stays in Settings.
         */
        @Override
    protected void CloseConnection() {

    }

    /**
     * No resources are held by this class, so there is nothing to release.
     */
    @Override
    public void Destroy() {

    }
}
