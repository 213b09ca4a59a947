package com.norteto.dask.cloud2ecr.Ecr;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.Parser;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfServiceResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderException;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.getPost;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.FiscalArchiveService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.PrinterHandler;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Sends a Document to the provider service, polls until the provider signs or rejects it, and
 * reports the outcome through QrResult, ErrorMessage and the fiscal archive.
 */
public class Provider extends Ecr {
    private LoginResponse loginResponse;


    @Override
    public boolean MakeSale(Document document, int cashierNo, int orderId, int sequence, String belongs, String role) throws InterruptedException, IOException {
        AppLogger.debug("Processing Provider MakeSale");
        SendRequest request = Parser.Parse(document);
        AppLogger.debug("MakeSale", "Provider makesale parsed request", request);
        SendResponse response = null;
        // Stays empty until the customer balance text is built after polling, so every earlier
        // failure writes QrResult without balances.
        String rewards = "";
        String documentId = String.valueOf(document.getHeader().documentId);
        long processStartTime = System.currentTimeMillis();

        updateShippingInfo(document);

        try {
            OpenConnection();

            // Order tickets are only handled for documents on a real table
            if (hasRealTable(document)) {
                // A discount order ticket is sent only when checkForDiscount holds and
                // serviceTypeId is not 3.
                if (!checkForDiscount(document) || document.getHeader().serviceTypeId == 3) {
                } else {
                    sendDiscountOrderTicket(document);
                }

                // Remote tickets are merged first, so the transmission check covers them too.
                mergeOrderTicketsFromRemoteManager(document, documentId);
                ensureOrderTicketsTransmitted(document, cashierNo, orderId, sequence, belongs, role);
            }

            request = Parser.Parse(document);

            // Archive the request before transmitting it
            FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));

            // loginResponse must be set by now. If it is null, the NullPointerException lands in
            // the generic catch and the sale returns false.
            response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);

            // Set once a recovery resend has happened before polling. Polling skips the same
            // recoveries while it is true, so each sale gets at most one of them.
            boolean retry = false;
            if(response.errorCode != null && response.errorMessage != null){
                // Retries first without the table number. If it is already 0, it retries with the
                // point of service taken from the error text.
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

                    applyPointOfServiceFromError(document, response.errorMessage);
                    resolveOrderTicketsIfMissing(document);

                    request = Parser.Parse(document);
                    FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                    response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                    retry = true;

                }else if (response.errorMessage.contains("Μη έγκυρα συσχετιζόμενα παραστατικά")){

                    // Resends only when resendInvalidCorrelatedOrderTickets reports that it resent
                    // the tickets.
                    retry = resendInvalidCorrelatedOrderTickets(response.errorMessage, cashierNo, orderId, sequence, belongs, role);

                    if(retry){
                        request = Parser.Parse(document);
                        FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                        response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                    }
                }
            }

            if(response.errorCode != null){
                // A document the provider already holds is not logged as an error. Processing
                // continues with the response as returned.
                boolean isAlreadyTransmitted = response.errorMessage.contains("Το συγκεκριμμένο παραστατικό υπάρχει ήδη.")
                        || response.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο");

                if (!isAlreadyTransmitted) {
                    AppLogger.error("Provider MakeSale Error Request: " + new Gson().toJson(request));
                    AppLogger.error("Provider MakeSale Error Response: " + new Gson().toJson(response));
                }
            }

            if (response.externalSystemId != null) {
                getPost post = null;
                int index = 0;
                boolean recoveredDizog = false;

                // Each pass sleeps 100 ms. index counts passes without a resend and resets to 0
                // after one, so 50 idle passes give at least about 5 s of sleep after the last
                // reset.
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
                            // Later polls must follow the id of the resent request, not the first
                            // one.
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

                        if (resent) {
                            index = 0;
                            retry = true;
                        }
                    }

                    if (!resent) {
                        boolean isDizogError = response.errorMessage != null
                                && response.errorMessage.contains("Απαιτείται κωδικός ετεροχρονισμένης διαβίβασης για το παραστατικό.");

                        // Runs at most once per sale, whatever the value of retry. The request is
                        // not parsed again, so the delayed process code stays set for the resend.
                        if (isDizogError && !recoveredDizog) {
                            // Resend once with the delayed process code requested by the provider
                            request.source.invoice.delayedProcessCode = request.externalSystemId;
                            FiscalArchiveService.updateJsonAsync(documentId, new Gson().toJson(request));
                            response = new ProviderService().Send(request, loginResponse.url1, loginResponse.jwt);
                            post.externalSystemId = response.externalSystemId;
                            index = 0;
                            recoveredDizog = true;
                        } else {
                            index++;
                        }
                    }

                    // Keep polling until the provider answers with an error or a signed document, up to 50 attempts
                    if (response.errorCode == null && response.signing.uid == null && index < 50) {
                        continue;
                    }
                    break;
                }

                // Measured from method start in milliseconds, so it includes order-ticket work and
                // every resend.
                int elapsed = (int)(System.currentTimeMillis() - processStartTime);
                AppLogger.debug("Provider MakeSale Get Response", response);

                // A poll that ran out with neither an error nor a signature still returns true,
                // with the connection-loss text and a failed archive entry.
                if (response.errorCode == null && (response.signing == null || response.signing.uid == null)) {
                    AppLogger.error("Provider MakeSale TIMEOUT: καμία απάντηση από πάροχο μετά από "
                            + index + " προσπάθειες (externalSystemId=" + response.externalSystemId + ")");
                    QrResult = rewards + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                    FiscalArchiveService.updateFailedAsync(documentId, null,
                            "Timeout: καμία απάντηση από πάροχο μετά από " + index + " προσπάθειες",
                            elapsed);
                    return true;
                }

                // Balance lines appear only when currentBalance is not 0. "#.00" formats 12.5 as
                // "12.50" and 0.5 as ".50".
                if (document.getHeader().getCustomer().currentBalance == 0) {
                } else{
                    DecimalFormat format = new DecimalFormat("#.00");
                    rewards =  "Προηγούμενο υπόλοιπο: " + format.format(document.getHeader().getCustomer().previousBalance)  +  "€\n" +
                            "Τρέχον υπόλοιπο: " + format.format(document.getHeader().getCustomer().currentBalance)  +  "€\n";

                }

                String shippingInfo = Parser.requiresShippingInfo(document) ? buildShippingInfoText(request) : "";
                String providerUrl = getProviderUrl();

                if (response.errorCode != null) {
                    // When AADE is unavailable, the sale is reported with the provider's response
                    // and returns true. Any other error throws, and the catch below turns it into
                    // a failure QrResult and returns true.
                    boolean aadeUnavailable;
                    if (response.signing != null && response.signing.authenticationCode != null
                            && response.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")) {
                        aadeUnavailable = true;
                    } else {
                        aadeUnavailable = response.errorMessage != null
                                && (response.errorMessage.contains("προβλήματος στην υποδομή της ΑΑΔΕ")
                                || response.errorMessage.contains("Αποτυχία Συνδεσης στην ΑΑΔΕ"));
                    }

                    if (!aadeUnavailable) {
                        AppLogger.error("Provider MakeSale Error Request: " + new Gson().toJson(request));
                        AppLogger.error("Provider MakeSale Error Response: " + new Gson().toJson(response));
                        FiscalArchiveService.updateFailedAsync(documentId, response.errorCode, orDefault(response.errorMessage, response.errorCode),
                                elapsed);
                        throw new ProviderException(response.errorMessage);
                    }

                    setQrAndSignResult(response, shippingInfo, rewards, providerUrl, document, false);
                    FiscalArchiveService.updateFailedAsync(documentId, response.errorCode, orDefault(response.errorMessage, response.errorCode),
                            elapsed);
                    return true;
                }

                // A signed response with no error code that still carries the AADE failure text is
                // archived as transmitted. It skips ticket correlation, settings cleanup, closing
                // the point of service and printing.
                if (response.signing.authenticationCode.equals("Απώλεια Διασύνδεσης Παρόχου - ΑΑΔΕ - Transmission Failure_2")) {
                    setQrAndSignResult(response, shippingInfo, rewards, providerUrl, document, false);
                    FiscalArchiveService.updateTransmittedAsync(documentId, response, elapsed);
                    return true;
                }

                setQrAndSignResult(response, shippingInfo, rewards, providerUrl, document, true);
                FiscalArchiveService.updateTransmittedAsync(documentId, response, elapsed);
                // Only a fully signed sale marks its order tickets as correlated and clears the
                // stored POS transaction state.
                FiscalArchiveService.markCorrelatedAsync(document.getOrderTickets(), documentId);
                Settings.setLastPosTransactionResponse(null);
                Settings.saveSettings();
                List<PosTransactionResponse> posTransactionResponses = Settings.getPosTransactionResponses();
                if(posTransactionResponses != null && posTransactionResponses.size() > 0){
                    // Removes the oldest queued POS response, index 0, one per successful sale.
                    posTransactionResponses.remove(0);
                }
                Settings.setPosTransactionResponses(posTransactionResponses);
                Settings.saveSettings();

                // Release the point of service of table orders
                if (hasRealTable(document)) {
                    try {
                        PointOfServiceResponse closeResp =
                                ClosePointOfService(document.getHeader().getPointOfService());
                        if (closeResp == null || !closeResp.success) {
                            String errMsg = closeResp != null ? closeResp.errorMessage : "null response";
                            AppLogger.error("MakeSale ClosePointOfService FAILED pos=" +
                                    document.getHeader().getPointOfService() + ": " + errMsg);
                        }
                    } catch (Exception e) {
                        AppLogger.error("MakeSale ClosePointOfService threw: " + e.getMessage());
                    }
                }

                if (Settings.getCloud2EcrPrintReceipt()) {
                    PrinterHandler printerHandler = new PrinterHandler();
                    printerHandler.Print(document);
                }
                AppLogger.debug("Sale processed successfully");
                return true;
            } else {
                // The IOException thrown here is not one of the specific catches, so it reaches
                // the generic catch. That catch archives the failure a second time and returns
                // false with ErrorMessage "Error".
                AppLogger.error("Provider MakeSale Error Request: " + new Gson().toJson(request));
                FiscalArchiveService.updateFailedAsync(documentId, response.errorCode,
                        orDefault(response.errorMessage, response.errorCode),
                        (int)(System.currentTimeMillis() - processStartTime));
                throw new IOException("Error");
            }

        } catch (ProviderException ex) {
            AppLogger.error("Provider MakeSale Error: " + ex.getMessage());
            QrResult =  rewards + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return true;

        } catch(SocketTimeoutException ex){
            AppLogger.error("Provider MakeSale Timeout Error: " + ex.getMessage());
            QrResult =  rewards +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return true;

        } catch (UnknownHostException ex){
            AppLogger.error("Provider MakeSale Error: " + ex.getMessage());
            ConnectivityManager connManager = (ConnectivityManager) MainActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager!=null?connManager.getActiveNetworkInfo():null;

            if (networkInfo != null && networkInfo.isConnected()){
                SendRequest offlineRequest = request;
                if (loginResponse != null){
                    if (new ProviderService().IssueOffline(offlineRequest, loginResponse.jwt).status == 1){
                        QrResult = rewards + "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                    } else QrResult = rewards +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                } else {
                    QrResult = rewards +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
                }

            } else {
                QrResult = rewards +  "Απώλεια Διασύνδεσης Οντότητας Παρόχου - Transmission Failure_1";
            }

            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return true;

        } catch (Exception ex){
            AppLogger.error("Provider MakeSale Error: " + ex.getMessage());
            ErrorMessage = ex.getMessage();
            FiscalArchiveService.updateFailedAsync(documentId, null, safeMessage(ex),
                    (int)(System.currentTimeMillis() - processStartTime));
            return false;
        }
    }
}
