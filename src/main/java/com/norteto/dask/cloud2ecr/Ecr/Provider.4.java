package com.norteto.dask.cloud2ecr.Ecr;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Parser;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfService;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfServiceResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.getPost;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoice;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceHeader;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.FiscalArchiveService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Sends order tickets and voids to the provider and copies the signed reply into QrResult,
 * SignResult, Uid and AuthenticationCode. Each outcome is also recorded through
 * FiscalArchiveService.
 */
public class Provider extends  Ecr {

    /**
     * Not assigned in this class. Both methods read url1 and jwt from it right after
     * OpenConnection().
     */
    private LoginResponse loginResponse;

    /**
     * Returns true for signed, transmission-loss and polling-timeout outcomes so the ticket still
     * prints. Returns false only from the last catch.
     */
    @Override
    public boolean MakeDeltioParagelias(Document document, int printMode, int orderMailMode, int ecrDevice, String orderMailtReportFilename, String requisitesReportFilePath) throws InterruptedException, IOException {
        // Use orderTicketId as the local archive key for order tickets
        String localId = String.valueOf(document.getHeader().orderTicketId);
        long startMs = System.currentTimeMillis();
        try {


            OpenConnection();
            // Only the first ticket for a table gets the reconcile-and-reopen. Later tickets call
            // openTable once and ignore its result.
            if (document.getHeader().isFirstOrderTicket) {
                PointOfServiceResponse formResponse = openTable(document.getHeader().getPointOfService());
                if (formResponse != null && !formResponse.success) {
                    // Table already open — try to clean it up and retry once
                    AppLogger.error("MakeDeltioParagelias: table " + document.getHeader().getPointOfService()
                            + " already open — reconciling stale session");
                    reconcileTableSilently(document.getHeader().getPointOfService());
                    // Gives the reconcile 300 ms before the second open.
                    Thread.sleep(300);
                    PointOfServiceResponse retry = openTable(document.getHeader().getPointOfService());
                    // A failed second open is only logged; the order is still sent.
                    if (retry == null || !retry.success) {
                        String detail = retry != null ? ": " + retry.errorMessage : "";
                        AppLogger.error("MakeDeltioParagelias: retry open FAILED pos=" + document.getHeader().getPointOfService() + detail);
                    }
                }
            } else {
                openTable(document.getHeader().getPointOfService());
            }

            SendRequest request = Parser.ParseOrder(document);
            // The request JSON is archived before Send, so the record holds the payload even if
            // Send throws.
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateJsonAsync(localId, new Gson().toJson(request));
            ProviderService service = new ProviderService();
            SendResponse sendResponse = service.Send(request, this.loginResponse.url1, this.loginResponse.jwt);

            // Either of these two existing-document messages counts as success so a resent ticket
            // goes on to polling. A null errorCode passes whatever the message says.
            if (sendResponse.errorCode != null && !sendResponse.errorMessage.contains("Το συγκεκριμμένο παραστατικό υπάρχει ήδη.") && !sendResponse.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο")) {
                AppLogger.error("Provider MakeDeltioParagelias Error Request: " + new Gson().toJson(request));
                AppLogger.error("Provider MakeDeltioParagelias Error Response: " + new Gson().toJson(sendResponse));
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), (int)(System.currentTimeMillis() - startMs));
                throw  new IOException(sendResponse.errorMessage);
            }

            // Without an externalSystemId there is nothing to poll, so this is recorded as a
            // failure.
            if (sendResponse.externalSystemId == null) {
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), (int)(System.currentTimeMillis() - startMs));
                throw  new IOException("Error");
            }

            // Polls until an errorCode, a signing uid or 20 attempts. With the 100 ms sleep that
            // is at least about 2 s plus request time.
            int getAttempts = 0;
            do {
                Thread.sleep(100);
                getPost get = new getPost();
                get.externalSystemId = sendResponse.externalSystemId;
                service = new ProviderService();
                sendResponse = service.Get(get, this.loginResponse.url1, this.loginResponse.jwt);
                getAttempts++;
            } while (sendResponse.errorCode == null && ((sendResponse.signing == null || sendResponse.signing.uid == null) && getAttempts < 20));

            // Measured after polling, so it covers the whole send-and-poll cycle.
            int responseTimeMs = (int)(System.currentTimeMillis() - startMs);

            AppLogger.debug("Provider MakeDeltioParagelias Get Response", sendResponse);
            String providerUrl = getProviderUrl();

            // The loop hit the attempt limit. The ticket prints as a transmission failure and
            // still returns true.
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
                // prints UID and AuthID without a MARK, and the archive entry is still marked
                // failed.
                boolean retryTransmission = sendResponse.signing != null
                        && sendResponse.signing.authenticationCode != null
                        && sendResponse.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")
                    || (sendResponse.errorMessage != null
                        && (sendResponse.errorMessage.contains("προβλήματος στην υποδομή της ΑΑΔΕ")
                            || sendResponse.errorMessage.contains("Αποτυχία Συνδεσης στην ΑΑΔΕ")));
                if (retryTransmission) {
                    QrResult = "UID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode;
                    Uid = sendResponse.signing.uid;
                    AuthenticationCode = sendResponse.signing.authenticationCode;
                    com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                    return true;
                }
                AppLogger.error("Provider MakeDeltioParagelias Error Request: " + new Gson().toJson(request));
                AppLogger.error("Provider MakeDeltioParagelias Error Response: " + new Gson().toJson(sendResponse));
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                throw new IOException(sendResponse.errorMessage);
            }

            // The MARK appears only on this path. Order tickets carry the informational-only
            // disclaimer, which void documents omit.
            QrResult = "Μ.ΑΡ.Κ.:" + sendResponse.signing.mark + "\nUID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode + "\nΤΟ ΠΑΡΟΝ ΕΙΝΑΙ ΠΛΗΡΟΦΟΡΙΑΚΟ ΣΤΟΙΧΕΙΟ ΚΑΙ ΔΕΝ ΑΠΟΤΕΛΕΙ ΝΟΜΙΜΗ ΦΟΡΟΛΟΓΙΚΗ ΑΠΟΔΕΙΞΗ/ΤΙΜΟΛΟΓΙΟ.\nTHE PRESENT DOCUMENT IS ISSUED ONLY FOR INFORMATION PURPOSES AND DOES NOT STAND FOR A VALID TAX RECEIPT/INVOICE.";

            SignResult = sendResponse.signing.mark + " - " + sendResponse.signing.uid + " - " + sendResponse.signing.authenticationCode;

            Uid = sendResponse.signing.uid;
            AuthenticationCode = sendResponse.signing.authenticationCode;
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateTransmittedAsync(localId, sendResponse, responseTimeMs);

            return true;
            
        } catch (UnknownHostException ex) {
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
     * Same send, poll and archive flow as order tickets, keyed by documentId instead of
     * orderTicketId. A "δεν είναι διαθέσιμο" reply gets at most one resend.
     */
    @Override
    public boolean VoidSale(Document document, int printMode, int requisites, int stornoOverDeltio, String signatureImagePath, String signatureAlphanumeric) throws InterruptedException, IOException {
        String localId = String.valueOf(document.getHeader().documentId);
        long startMs = System.currentTimeMillis();
        String previousBalance = "";
        try {

            OpenConnection();

            DecimalFormat df2 = new DecimalFormat("#.00");

            // Balance lines prefix every QrResult below, including failures, but only when the
            // current balance is nonzero. "#.00" formats 12.5 as "12.50" and 0.5 as ".50".
            if (document.getHeader().getCustomer().currentBalance != 0.0) {
                previousBalance = "Προηγούμενο υπόλοιπο: " + df2.format(document.getHeader().getCustomer().previousBalance) + "€" + "\n" + "Τρέχον υπόλοιπο: " + df2.format(document.getHeader().getCustomer().currentBalance) + "€" + "\n";
            }

            SendRequest request = Parser.ParseVoid(document);
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateJsonAsync(localId, new Gson().toJson(request));
            ProviderService service = new ProviderService();
            SendResponse sendResponse = service.Send(request, this.loginResponse.url1, this.loginResponse.jwt);

            // Limits the "δεν είναι διαθέσιμο" resend to one, whether the reply comes from Send or
            // from a Get while polling.
            boolean voidRetried = false;

            // The point of service parsed from the error text replaces the request's value. If
            // none is found, the same request is resent unchanged. The archived JSON is updated
            // first to match.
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

            // Unlike order tickets, no existing-document message is exempt here.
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

                // A "δεν είναι διαθέσιμο" reply during polling triggers the same one-time resend.
                // The attempt counter restarts so the new submission gets its own 20 polls.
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
                    // Counts only polls that did not trigger the resend.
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
                    QrResult = previousBalance + "UID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode;
                    Uid = sendResponse.signing.uid;
                    AuthenticationCode = sendResponse.signing.authenticationCode;
                    com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                    return true;
                }
                com.norteto.dask.cloud2ecr.FiscalArchiveService.updateFailedAsync(localId, sendResponse.errorCode, orDefault(sendResponse.errorMessage, sendResponse.errorCode), responseTimeMs);
                throw new IOException(sendResponse.errorMessage);
            }

            QrResult = previousBalance + "Μ.ΑΡ.Κ.:" + sendResponse.signing.mark + "\nUID:" + sendResponse.signing.uid + "\nAuthID:" + sendResponse.signing.authenticationCode + "\n" + providerUrl + "\n#QR" + sendResponse.signing.qrCode;
            SignResult = sendResponse.signing.mark + " - " + sendResponse.signing.uid + " - " + sendResponse.signing.authenticationCode;
            com.norteto.dask.cloud2ecr.FiscalArchiveService.updateTransmittedAsync(localId, sendResponse, responseTimeMs);

            // Only after a signed void: drops the oldest stored POS transaction response and
            // persists settings. Every failure and timeout path skips this.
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

}
