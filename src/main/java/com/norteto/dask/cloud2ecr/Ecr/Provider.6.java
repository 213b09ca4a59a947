package com.norteto.dask.cloud2ecr.Ecr;
import android.content.Intent;
import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.Ecr.provider.LoginResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ParochosTable;
import com.norteto.dask.cloud2ecr.Ecr.provider.Parser;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfService;
import com.norteto.dask.cloud2ecr.Ecr.provider.PointOfServiceResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ProviderService;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.SendResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.ShippingInfo;
import com.norteto.dask.cloud2ecr.Ecr.provider.Table;
import com.norteto.dask.cloud2ecr.Ecr.provider.TableDetail;
import com.norteto.dask.cloud2ecr.Ecr.provider.TransferTableRequest;
import com.norteto.dask.cloud2ecr.Ecr.provider.TransferTableResponse;
import com.norteto.dask.cloud2ecr.Ecr.provider.correlatedInvoice;
import com.norteto.dask.cloud2ecr.Ecr.provider.counterpart;
import com.norteto.dask.cloud2ecr.Ecr.provider.getPost;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoice;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceBase;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceDetails;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceHeader;
import com.norteto.dask.cloud2ecr.Ecr.provider.invoiceSummary;
import com.norteto.dask.cloud2ecr.Ecr.provider.paymentMethods;
import com.norteto.dask.cloud2ecr.FiscalArchiveService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLineTax;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.Settings;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Provider extends Ecr {

    private LoginResponse loginResponse;


    /**
     * Sends a zero-value receipt that correlates the table's "8.6" details that have a mark.
     * Recursion is capped: once retryCount reaches 3, it returns a status 2 response without
     * calling the service.
     */
    private SendResponse SendZeroAmountReceipt(ParochosTable parochosTable, int retryCount
    ) throws IOException, InterruptedException {
        // Three attempts at most: the first call plus two retries after duplicate-number
        // rejections.
        if (retryCount >= 3) {
            AppLogger.error("SendZeroAmountReceipt: max retries reached for pos=" + parochosTable.pointOfService);
            SendResponse errCr = new SendResponse();errCr.status = 2;errCr.errorMessage = "Max duplicate retries reached";return errCr;
        }
        SendRequest sendRequest = new SendRequest();sendRequest.externalSystemId = UUID.randomUUID().toString();
        sendRequest.source = new invoiceBase();sendRequest.source.invoice = new invoice();sendRequest.source.invoice.issuer = Settings.getIssuer();
        sendRequest.source.invoice.counterpart = new counterpart();
        sendRequest.source.invoice.counterpart.vatNumber = "";sendRequest.source.invoice.counterpart.name = "Πελάτης λιανικής";sendRequest.source.invoice.counterpart.country = "GR";
        sendRequest.source.invoice.invoiceHeader = new invoiceHeader();sendRequest.source.invoice.invoiceHeader.currency = "EUR";
        sendRequest.source.invoice.invoiceHeader.PointOfService = parochosTable.pointOfService;sendRequest.source.invoice.invoiceHeader.invoiceType = "11.1";sendRequest.source.invoice.invoiceHeader.invoiceTypeUbl = "380";
        SimpleDateFormat formattterV2Z0 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");sendRequest.source.invoice.invoiceHeader.issueDate = formattterV2Z0.format(new Date());
        // The next number is the last saved one plus one. It is saved only on status 1, so any
        // other failure reuses the same number on the next call.
        int zeroReceiptId = Settings.getLastZeroAmountReceiptId() + 1;
        sendRequest.source.invoice.invoiceHeader.aa = zeroReceiptId;sendRequest.source.invoice.invoiceHeader.series = Settings.getPosId() + "CON";
        sendRequest.source.invoice.correlatedInvoices = new ArrayList<correlatedInvoice>();
        int zeroSkippedUnmarked = 0;
        for (TableDetail detail : parochosTable.details) {
            // Only "8.6" details are correlated; every other invoice type is ignored.
            if (!detail.invoiceType.equals("8.6")) continue;
            // Το συσχετιζόμενο παραστατικό πρέπει να έχει επίσημο mark.
            if (detail.mark <= 0) {zeroSkippedUnmarked++;continue;}
            correlatedInvoice ci = new correlatedInvoice();ci.externalSystemId = detail.externalSystemId;sendRequest.source.invoice.correlatedInvoices.add(ci);
        }
        // Sending goes on even when every detail was skipped, so correlatedInvoices may be empty.
        if (zeroSkippedUnmarked > 0) { AppLogger.error("SendZeroAmountReceipt pos=" + parochosTable.pointOfService + ": παραλείφθηκαν " + zeroSkippedUnmarked + " δελτίο(α) χωρίς mark από τα συσχετιζόμενα — συσχετίζονται " + sendRequest.source.invoice.correlatedInvoices.size()); }
        invoiceDetails zeroLine = new invoiceDetails();zeroLine.lineNumber = 0;zeroLine.quantity = 1;zeroLine.entityName = "Ακύρωση";zeroLine.vatCategory = 1;zeroLine.vatCategoryUbl = "S";zeroLine.vatAmount = 0;zeroLine.netValue = 0;zeroLine.vatPercent = 24;zeroLine.measurementUnit = 1;zeroLine.measurementUnitUbl = "H87";zeroLine.classificationCategory = "category1_1";zeroLine.classificationType = "E3_561_003";
        sendRequest.source.invoice.invoiceDetails = new invoiceDetails[1];sendRequest.source.invoice.invoiceDetails[0] = zeroLine;
        sendRequest.source.invoice.paymentMethods = new ArrayList<paymentMethods>();paymentMethods pm0Z = new paymentMethods();pm0Z.type = 3;pm0Z.amount = 0;sendRequest.source.invoice.paymentMethods.add(pm0Z);
        sendRequest.source.invoice.invoiceSummary = new invoiceSummary();sendRequest.source.invoice.invoiceSummary.totalValue = 0;
        // The archive entry is created before sending and is keyed by externalSystemId. The later
        // transmitted or failed updates must use the same id.
        FiscalArchiveService.uploadSyntheticAsync(
                sendRequest.externalSystemId, "ZeroAmountReceipt",
                parochosTable.pointOfService, sendRequest.source.invoice.invoiceHeader.series,
                String.valueOf(zeroReceiptId), null, new Gson().toJson(sendRequest));
        SendResponse response = new ProviderService().Send(sendRequest, loginResponse.url1, loginResponse.jwt);
        // Polls at most 50 times with 100 ms sleeps, about 5 s. As a do-while it always makes at
        // least one Get after Send. It stops on an errorCode or once a signing uid appears.
        int zeroWaitCounter = 50;
        do {
            Thread.sleep(100);
            getPost p = new getPost();p.externalSystemId = response.externalSystemId;
            response = new ProviderService().Get(p, loginResponse.url1, loginResponse.jwt);zeroWaitCounter--;
        } while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && zeroWaitCounter > 0);
        // Success here is judged by status 1 alone, not by the presence of a uid.
        if (response.status == 1) {
            Settings.setLastZeroAmountReceiptId(zeroReceiptId);Settings.saveSettings();
            FiscalArchiveService.updateTransmittedAsync(sendRequest.externalSystemId, response, 0);
        } else {
            // On a duplicate rejection it stores zeroReceiptId + 1, so the retry issues
            // zeroReceiptId + 2. For example, last = 10 tries 11, saves 12, then the retry tries
            // 13.
            if (response.errorMessage != null && response.errorMessage.contains("Υπάρχει ήδη καταχωρημενο παραστατικο")) {
                Settings.setLastZeroAmountReceiptId(zeroReceiptId + 1);Settings.saveSettings();
                return SendZeroAmountReceipt(parochosTable, retryCount + 1);
            }
            AppLogger.error("Provider SendZeroAmountReceipt Error: " + response.errorMessage);
            // When errorMessage is null, errorCode is recorded as the message.
            FiscalArchiveService.updateFailedAsync(sendRequest.externalSystemId, response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        }
        return response;
    }

    /**
     * Differs from ClosePointOfService only in actionKind. The branch code is sent as the string
     * form of the myData branch setting.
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
     * Sends the gap between the summed line totals and the header net amount as its own
     * single-line "8.6" ticket in series posId + "DSC". It then appends that ticket's id to the
     * document's order tickets.
     */
    private void sendDiscountOrderTicket(Document document) throws InterruptedException, IOException {
        List<DocumentLine> discountLines = new ArrayList<DocumentLine>();
        double linesSum = 0.;
        for (DocumentLine line : document.getLines()) {
            // The sum is price × units per line plus the net amount of each modifier; modifiers
            // with a null netAmount add nothing. The header netAmount must be non-null.
            linesSum += line.price.doubleValue() * line.units;
            if (line.getModifiers() != null && line.getModifiers().size() > 0) {
                for (DocumentLine modifier : line.getModifiers()) {
                    if (modifier.netAmount != null)
                        linesSum += modifier.netAmount.doubleValue();
                }
            }
        }

        // Only the size of the gap is kept, so a header above the line sum also yields a positive
        // discount. The line always carries units -1.
        double discount = linesSum - document.getHeader().netAmount.doubleValue();
        if (discount < 0)
            discount *= -1;

        // Rounds to cents, e.g. 3.456 → Math.round(345.6) = 346 → 3.46.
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
        // new BigDecimal(double) carries the binary expansion of the double; setScale(2) trims it
        // to cents.
        discountLine.grossAmount = new BigDecimal(finalDiscount).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Treats the discount as 24% tax-inclusive, e.g. 12.40 − 12.40 / 1.24 = 2.40.
        double finalTax = finalDiscount - (finalDiscount / 1.24);
        discountLine.taxesAmount = new BigDecimal(finalTax).setScale(2, BigDecimal.ROUND_HALF_UP);
        discountLines.add(discountLine);

        Document discountDocument = new Document();
        discountDocument.setLines(discountLines);
        DocumentHeader discountHeader = new DocumentHeader();
        discountHeader.tableNumber = document.getHeader().tableNumber;
        discountHeader.sourcePointOfService = document.getHeader().getPointOfService();
        // The number is last saved + 1 and is saved further down whether or not the send
        // succeeded, so a failed ticket still uses up its number.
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
        String disDocId = document.getHeader().documentId != null ? document.getHeader().documentId.toString() : null;
        FiscalArchiveService.uploadSyntheticAsync(
                discountHeader.orderTicketId, "DiscountOT", discountHeader.getPointOfService(),
                discountHeader.serie, String.valueOf(discountHeader.number), disDocId,
                new Gson().toJson(discountRequest));

        SendResponse response = new ProviderService().Send(discountRequest, loginResponse.url1, loginResponse.jwt);
        AppLogger.debug("Provider MakeSale Discount Response", response);
        // Polls at most 30 times, about 3 s. Unlike the zero receipt, no Get is made if Send
        // already returned an errorCode or a uid.
        int counter = 30;
        while (response.errorCode == null && (response.signing == null || response.signing.uid == null) && counter > 0) {
            Thread.sleep(100);
            getPost postData = new getPost();
            postData.externalSystemId = response.externalSystemId;
            response = new ProviderService().Get(postData, loginResponse.url1, loginResponse.jwt);
            counter--;
        }

        AppLogger.debug("Provider MakeSale Discount Get Response", response);

        // A timeout without a uid counts as a failure, just like an explicit errorCode.
        if (response.errorCode != null || response.signing == null || response.signing.uid == null) {
            AppLogger.error("Provider sendDiscountOrderTicket Error: " + response.errorMessage);
            FiscalArchiveService.updateFailedAsync(discountHeader.orderTicketId, response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        } else {
            FiscalArchiveService.updateTransmittedAsync(discountHeader.orderTicketId, response, 0);
        }

        Settings.setLastDiscountOrderTicketId(discountHeader.number);
        Settings.saveSettings();

        // The ticket id is attached to the original document even when the send failed.
        document.getOrderTickets().add(discountHeader.orderTicketId);

        Thread.sleep(500);
    }

    /**
     * True if the header has a positive percentage or amount, or if any line has a positive
     * discount amount. When a header discount exists with percentage ≤ 0, its amountWithTaxes must
     * be non-null.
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

    private void updateShippingInfo(Document document) {
        if (Parser.requiresShippingInfo(document) == true) {
            ShippingInfo shippingInfo = getShippingInfoBlocking(MainActivity.instance, document);
            if (shippingInfo != null) {
                // The purpose is read as "<number>-<text>", and only the trimmed leading number is
                // kept, e.g. "3 - text" → 3. A non-numeric prefix throws NumberFormatException.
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
     * response.signing must be non-null on every path. The unsigned path leaves out the mark and
     * leaves SignResult unchanged.
     */
    private void setQrAndSignResult(SendResponse response, String header, String datetime, String footer, Document document, boolean shouldSign) {
        if (shouldSign == true) {
            String myDataQrUrlAADE = "";

            // The myData QR is appended only for documents that need shipping info and only when
            // qrUrlAADE is non-empty.
            boolean shouldIncludeMyDataQr = Parser.requiresShippingInfo(document);
            if (shouldIncludeMyDataQr == true) {
                myDataQrUrlAADE = response.signing.qrUrlAADE;
            }

            if (myDataQrUrlAADE != null && !myDataQrUrlAADE.isEmpty()) {
                QrResult = header + datetime + "Μ.ΑΡ.Κ.:" + response.signing.mark + "\n" + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer + "\n#QR" + response.signing.qrCode + "\nMyData QrCode:\n#QR" + myDataQrUrlAADE;
            }
            else {
                QrResult = header + datetime + "Μ.ΑΡ.Κ.:" + response.signing.mark + "\n" + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer + "\n#QR" + response.signing.qrCode;
            }

            SignResult = response.signing.mark + " - " + response.signing.uid + " - " + response.signing.authenticationCode;
        }
        else {
            QrResult = header + datetime + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer + "\n#QR" + response.signing.qrCode;
        }
        Uid = response.signing.uid;
        AuthenticationCode = response.signing.authenticationCode;
        document.providerQrCode = response.signing.qrCode;
        document.providerSignature = shouldSign == true ? "Μ.ΑΡ.Κ.:" + response.signing.mark + "\n" + "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer : "UID:" + response.signing.uid + "\n" + "AuthID:" + response.signing.authenticationCode + "\n" + footer;
    }

    /**
     * Footer text chosen by ECR type; any other type gets an empty string.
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
     * Scales by 10^places, rounds half up, and scales back, e.g. round(3.14159, 2): 314.159 → 314
     * → 3.14. Negative places throw. A scaled value beyond the long range saturates in Math.round.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();
        long factor = (long)Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double)tmp / factor;
    }

    @Override
    public boolean TransferWholeTable(Document srcDocument, int srcTableNumber, int destTableNumber, int srcTableLines, String srcTableCashierName, String destTableCashierName) throws InterruptedException, IOException {
        // Every exception is turned into ErrorMessage plus false, so callers see failures through
        // the return value and not as a throw.
        try {
            OpenConnection();
            TransferTableRequest request = new TransferTableRequest();
            request.actionKind = 2;
            // The header's sourcePointOfService is the source and its current point of service is
            // the target.
            request.pointOfService = srcDocument.getHeader().sourcePointOfService;
            request.companyBranchCode = String.valueOf(Settings.getMyDataBranch());
            request.targetPointOfService = srcDocument.getHeader().getPointOfService();
            TransferTableResponse result = new ProviderService().TransferTable(request, loginResponse.url1, loginResponse.jwt);
            if (result.success) {
                // The sale-to-document mapping is recorded only when both ids are present; the
                // transfer still counts as successful without it.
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

    public boolean pointOfServiceExistsAtProvider(String pointOfService) throws InterruptedException, IOException {
        // Null or empty returns false without connecting. Exceptions also return false, so false
        // does not tell "absent" apart from "unreachable".
        if (pointOfService == null || pointOfService.isEmpty()) return false;
        try {
            OpenConnection();
            return new ProviderService().PointOfServiceExists(pointOfService, loginResponse.url1, loginResponse.jwt);
        } catch (Exception ex) {
            AppLogger.error("pointOfServiceExistsAtProvider: exception για " + pointOfService, ex);
            return false;
        }
    }

    @Override
    public List<Table> GetOpenTables() throws InterruptedException, IOException {
        // This ECR reports no open tables.
        return new ArrayList<>();
    }

    @Override
    public HashMap<String, Object> GetBehavior(Boolean printXReport, Boolean printZReport, Boolean canPrintOrderTickets) {
        // Keep these keys in step with the Intent overload, which also adds InspectorType.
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
}
