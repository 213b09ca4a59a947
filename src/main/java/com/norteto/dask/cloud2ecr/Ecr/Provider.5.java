package com.norteto.dask.cloud2ecr.Ecr;
import android.util.Log;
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
import com.norteto.dask.cloud2ecr.Ecr.provider.TableDetail;
import com.norteto.dask.cloud2ecr.Ecr.provider.TablesList;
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
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Provider extends Ecr {

    /**
     * Holds url1 and jwt for every provider call. OpenConnection runs before first use in
     * GetZReport and in CancelOrderTickets(Document).
     */
    private LoginResponse loginResponse;

    @Override
    public boolean GetZReport() throws InterruptedException, IOException {
        // With this setting off, no tables are reconciled and the Z report proceeds as successful.
        if (!Settings.getUseParochosDev()) {
            return true;
        }
        try {
            // The network work runs on a worker thread and join blocks the caller until every
            // table is handled. Failures inside the worker only set ErrorMessage, and the method
            // still returns true.
            Thread thread = new Thread(() -> {
                try {
                    OpenConnection();
                    MainActivity.UpdatePrintZDialogMessage("Λήψη ανοιχτών τραπεζιών...");
                    ProviderService ps = new ProviderService();
                    TablesList tl = ps.GetOpenTablesWithDetails(loginResponse.url1, loginResponse.jwt);
                    MainActivity.UpdatePrintZDialogMessage("Η λίστα των ανοιχτών τραπεζιών λήφθηκε επιτυχώς.");
                    // A null or empty table list means there is nothing to reconcile and is not an
                    // error.
                    if (tl == null || tl.data == null || tl.data.size() == 0) {
                        return;
                    }
                    for (ParochosTable t : tl.data) {
                        // One failing table is logged and shown to the user, and the loop moves on
                        // to the next.
                        try {
                            processTableOnZReport(t);
                        } catch (Exception ex) {
                            AppLogger.error("Provider GetZReport table=" + t.pointOfService + " Error", ex);
                            MainActivity.UpdatePrintZDialogMessage("Σφάλμα τραπεζιού " + t.pointOfService + ": " + ex.getMessage());
                        }
                        // Consecutive tables are spaced 200 ms apart.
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

    private void processTableOnZReport(ParochosTable t) throws IOException, InterruptedException {
        MainActivity.UpdatePrintZDialogMessage("Έλεγχος τραπεζιού " + t.pointOfService);
        reconcileTableSilently(t);
    }

    /**
     * Fetches a fresh copy of the table by its point of service before reconciling. A null result
     * is logged and skipped.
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
     * Decides one table's closing path: CON, Void+Receipt, or a plain close. All exceptions are
     * caught and logged here, so a table failure never reaches the caller.
     */
    private void reconcileTableSilently(ParochosTable t) {
        try {
            AppLogger.debug("reconcileTable START pos=" + t.pointOfService + " balance=" + t.balance + " details=" + t.details.size());
            boolean hasNonVoidDoc = false, hasNegative = false, hasUnmarked86 = false;
            for (TableDetail d : t.details) {
                // Any document type other than 8.6 forces the Void+Receipt path whenever a balance
                // remains.
                if (!d.invoiceType.equals("8.6")) hasNonVoidDoc = true;
                if (d.invoiceType.equals("8.6")) {
                    // The unsigned and negative checks apply only to 8.6 documents. A zero mark
                    // counts as unsigned.
                    if (d.mark == 0) hasUnmarked86 = true;
                    if (d.transactionAmount < 0) hasNegative = true;
                }
            }
            // Balances under one cent count as settled. This absorbs floating-point leftovers such
            // as 0.004 from summed doubles.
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
            // Reached after CON or Void+Receipt succeed, and also when nothing is owed. Every
            // failed send returns earlier, so the point of service is left open for a later run.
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
     * Returns false on either failure and the table then stays open. If the void succeeded but the
     * receipt failed, the void is already transmitted and the counter already advanced.
     */
    private boolean sendVoidAndZeroReceipt(ParochosTable t) throws IOException, InterruptedException {
        SendResponse r1 = SendVoidForTalbe(t);
        if (r1 == null || r1.status != 1) {
            AppLogger.error("reconcileTable SendVoidForTable FAILED pos=" + t.pointOfService + ": " + (r1 != null ? r1.errorMessage : "null"));
            return false;
        }
        // The signed void is appended to the caller's own details list as a marked 8.6, so the
        // zero receipt built next from t sees it among the table's documents.
        TableDetail td = new TableDetail();
        td.mark = Long.valueOf(r1.signing.mark);
        td.invoiceType = "8.6";
        td.externalSystemId = r1.externalSystemId;
        t.details.add(td);
        // The void and the receipt requests are kept 200 ms apart.
        Thread.sleep(200);
        SendResponse r2 = SendZeroAmountReceipt(t);
        if (r2 == null || r2.status != 1) {
            AppLogger.error("reconcileTable SendZeroAmountReceipt FAILED pos=" + t.pointOfService + ": " + (r2 != null ? r2.errorMessage : "null"));
            return false;
        }
        return true;
    }

    /**
     * Builds a zero-value 8.6 cancellation that copies the source header and order tickets, then
     * sends it. Close failures are only logged; the send response is returned either way.
     */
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
        OpenConnection();
        SendRequest sr = Parser.ParseCancelOrder(cancelOrderDoc);
        String snapSeries = header.getPointOfService();
        // The archive snapshot is queued before sending, so the request is on record even if Send
        // throws.
        FiscalArchiveService.uploadSyntheticAsync(sr.externalSystemId, "CancelOT", snapSeries,
                null, null, null, new Gson().toJson(sr));
        ProviderService ps = new ProviderService();
        SendResponse response = ps.Send(sr, loginResponse.url1, loginResponse.jwt);
        if (response.errorCode != null) {
            FiscalArchiveService.updateFailedAsync(sr.externalSystemId,
                    response.errorCode, orDefault(response.errorMessage, response.errorCode), 0);
        } else {
            FiscalArchiveService.updateTransmittedAsync(sr.externalSystemId, response, 0);
        }

        // For table documents, close the point of service after sending
        try {
            // Only table documents (nonzero tableNumber) close their point of service. There is a
            // 500 ms wait after the send before closing.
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
     * This overload never calls OpenConnection. loginResponse must already hold url1 and jwt from
     * an earlier call.
     */
    public SendResponse CancelOrderTickets(ParochosTable parochosTable) throws IOException, InterruptedException {
        return CancelOrderTickets(parochosTable, 0);
    }

    private SendResponse CancelOrderTickets(ParochosTable parochosTable, int retryCount) throws IOException, InterruptedException {
        if (retryCount >= 3) {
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
        // Every document on the table is correlated by externalSystemId, so the cancellation
        // covers all of them.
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
        // The format has no zone, so issueDate is written in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        request.source.invoice.invoiceHeader.issueDate = sdf.format(new Date());
        // The number is only claimed here. It is persisted only after a status 1 response, so a
        // failed send reuses the same aa next time. This counter and the "CAN" series are shared
        // with SendVoidForTalbe.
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
        // The summary carries the table's full balance even though the single line has zero net
        // and zero VAT.
        request.source.invoice.invoiceSummary.totalValue = parochosTable.balance;
        request.source.invoice.paymentMethods = new ArrayList<>();
        String snapSeries = request.source.invoice.invoiceHeader.series;
        FiscalArchiveService.uploadSyntheticAsync(request.externalSystemId, "CancelOT", parochosTable.pointOfService,
                snapSeries, String.valueOf(aa), null, new Gson().toJson(request));
        ProviderService ps = new ProviderService();
        SendResponse response = ps.Send(request, loginResponse.url1, loginResponse.jwt);
        // Poll until the document is signed, an error is returned or the attempts run out
        int retryCounter = 50;
        do {
            Thread.sleep(100);
            // Get fiscal doc
            getPost gp = new getPost();
            // Each poll takes its id from the previous response, so every Get response must echo
            // externalSystemId or the next poll asks for nothing.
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
            // A duplicate-number rejection skips a number and retries. With a last id of 41, aa 42
            // is rejected, 43 is saved and the retry sends 44. There are at most three attempts
            // (retryCount 0 to 2); after that a synthetic status 2 is returned.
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

    private SendResponse SendVoidForTalbe(ParochosTable parochosTable) throws IOException, InterruptedException {
        return SendVoidForTalbe(parochosTable, 0);
    }

    /**
     * Sends an 8.6 that voids the open balance, paid with a single payment equal to the rounded
     * balance.
     */
    private SendResponse SendVoidForTalbe(ParochosTable parochosTable, int retryCount) throws IOException, InterruptedException {
        if (retryCount >= 3) {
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
        // The balance is split at 24 %, with VAT taken as the remainder so net plus VAT always
        // equals the total. 12.40 gives net 10.00 and VAT 2.40. 10.00 gives net 8.06 (10 / 1.24 =
        // 8.0645) and VAT 1.94.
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
        // The summary total, the payment amount and net plus VAT all use the same rounded value.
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
        // Only a signed (status 1) document advances the stored counter and is marked transmitted
        // in the archive.
        if (response.status == 1) {
            Settings.setLastCancelOrderTicketId(aa);
            Settings.saveSettings();
            FiscalArchiveService.updateTransmittedAsync(request.externalSystemId, response, 0);
        } else {
            // Same duplicate handling as CancelOrderTickets: a rejected aa is skipped and the next
            // attempt uses aa + 2. It stops after three attempts.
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

}
