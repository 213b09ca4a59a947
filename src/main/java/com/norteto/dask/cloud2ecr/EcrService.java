/*
 * Serializes all device work: start launches a thread that takes EcrTransaction objects from the
 * static queue in arrival order and runs each to completion before taking the next. Card payments
 * go to runEft; reports and documents get a fresh driver from EcrFactory built from the current
 * Settings, which is destroyed in every case. A document's result XML is built in runDocument,
 * while successful sales may also be handed on to external services and to myDATA. Card payments
 * that answer later rely on the shared eftTransaction field until finishEft is called.
 */
package com.norteto.dask.cloud2ecr;

import android.app.Activity;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.Ecr.Client;
import com.norteto.dask.cloud2ecr.Ecr.Ecr;
import com.norteto.dask.cloud2ecr.Ecr.EcrFactory;
import com.norteto.dask.cloud2ecr.Ecr.Provider;
import com.norteto.dask.cloud2ecr.Ecr.XmlBridge;
import com.norteto.dask.cloud2ecr.Ecr.provider.PaymentResponse;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosDeviceFactory;
import com.norteto.dask.cloud2ecr.EftPos.PosReceiptCreator;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerParser;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.ICGEftTransactionRequest;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MyData.ErrorType;
import com.norteto.dask.cloud2ecr.MyData.InvoiceDocParser;
import com.norteto.dask.cloud2ecr.MyData.InvoicesDoc;
import com.norteto.dask.cloud2ecr.MyData.MyDataService;
import com.norteto.dask.cloud2ecr.MyData.ResponseType;
import com.norteto.dask.cloud2ecr.Stiq.StiqResponse;
import com.norteto.dask.cloud2ecr.Stiq.StiqService;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the queued transactions one at a time on its own thread, off the UI thread (drivers block
 * while they show dialogs on it), and answers each through EcrTransaction.Response: the socket
 * caller gets xmlResult, the POS app the result intent with the result XML in EXTRA_RESULT.
 */
public class EcrService {
    /** Key of the result XML in the result intent. */
    public static final String EXTRA_RESULT = "Result";

    /**
     * The queue is unbounded and any thread may put into it; only the thread started by start
     * takes from it.
     */
    public static final BlockingQueue<EcrTransaction> ecrTransactions = new LinkedBlockingQueue<>();

    /** The card payment whose terminal answers later (app-to-app), finished by finishEft. */
    static EcrTransaction eftTransaction;

    /**
     * Each call starts another consumer, and transactions stay strictly one at a time only while
     * there is a single consumer.
     */
    static void start() {
        new Thread(() -> {
            while (true) {
                try {
                    // take blocks until a transaction arrives; interrupting the thread ends the
                    // loop.
                    run(ecrTransactions.take());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "EcrService").start();
    }

    private static void run(EcrTransaction t) {
        // Card payments create their own driver in runEft, so no driver is set up here.
        if (t.ecrTransactionType == EcrTransactionType.EftTransaction || t.ecrTransactionType == EcrTransactionType.ICGEftTransaction) {
            runEft(t);
            return;
        }
        Ecr ecr = null;
        try {
            String action = t.resultIntent.getAction();
            // A new driver is built for each transaction from the current Settings, so changed
            // settings apply from the next transaction.
            ecr = EcrFactory.CreateEcr(Settings.getEcrIP(), Settings.getEcrPort(), Settings.getEcrType(), Settings.getSignboxOutOfOrder(), Settings.getOutOfOrderInCaseOfError(), t.mainActivity);
            ecr.SharedFileOutputFolder = Settings.getRbsFileOutputFolder();
            ecr.SharedFileUsername = Settings.getRbsFileUsername();
            ecr.SharedFilePassword = Settings.getRbsFilePassword();
            // A bridge driver gets the raw request XML; a client driver gets both the action and
            // the XML so it can forward them.
            if (ecr instanceof XmlBridge) {
                ((XmlBridge) ecr).XmlString = t.xmlRequest;
            }
            if (ecr instanceof Client) {
                ((Client) ecr).icgAction = action;
                ((Client) ecr).xmlRequest = t.xmlRequest;
            }

            boolean done;
            // X and Z reports ignore the document; every other action goes through runDocument.
            if (action.equals(ICGActions.X_REPORT)) {
                done = ecr.GetXReport();
            } else if (action.equals(ICGActions.Z_REPORT)) {
                done = ecr.GetZReport();
            } else {
                done = runDocument(ecr, t, action);
            }
            // Drivers report failure by returning false with ErrorMessage set; throwing here sends
            // those failures down the same catch path as exceptions.
            if (!done) {
                throw new Exception(ecr.ErrorMessage);
            }
            // xmlResult stays null for a whole-table transfer, so that reply carries no Result
            // extra.
            if (t.xmlResult != null) {
                t.resultIntent.putExtra(EXTRA_RESULT, t.xmlResult);
            }
            // myDATA is tried only after the device succeeded and only for SALE; its failures are
            // kept in t.error instead of turning the sale into a failure.
            if (action.equals(ICGActions.SALE)) {
                sendToMyData(t);
            }
            t.Response(Activity.RESULT_OK);
        } catch (Exception e) {
            AppLogger.error("EcrService", e);
            t.error = e.getMessage();
            // Socket callers read the failure from xmlResult in the form "ErrorMessage|" followed
            // by the message; intent callers read the ErrorMessage extra.
            t.xmlResult = "ErrorMessage|" + e.getMessage();
            if (t.resultIntent != null) {
                t.resultIntent.putExtra("ErrorMessage", e.getMessage());
            }
            // A failing reply is ignored so the service thread keeps serving the queue.
            try {
                t.Response(Activity.RESULT_CANCELED);
            } catch (Exception ignored) {
            }
        } finally {
            // ecr is null only when the factory itself threw; otherwise the driver is destroyed
            // after success and after failure alike.
            if (ecr != null) {
                ecr.Destroy();
            }
        }
    }

    /** Calls the driver by the document's transaction type and builds the result XML of the action. */
    private static boolean runDocument(Ecr ecr, EcrTransaction t, String action) throws Exception {
        Document d = t.document;
        if (d == null) {
            // The document did not parse: the constructor left the reason in the reply intent.
            throw new Exception(t.resultIntent.getStringExtra("ErrorMessage"));
        }
        DocumentHeader h = d.getHeader();
        // The archive upload is started before the driver call, whatever that call's outcome.
        FiscalArchiveService.uploadAsync(t.xmlRequest, action);
        boolean done;
        // The transaction type chooses the driver method; the action chooses the shape of the
        // result XML afterwards.
        switch (h.transactionType) {
            case SaleReceipt:
            case SaleServiceReceipt:
            case SaleInvoice:
                done = ecr.MakeSale(d, 0, 0, 0, Settings.getQrServer(), Settings.getPrinterIP());
                break;
            case VoidReceipt:
            case VoidInvoice:
            case VoidOrderTicket:
                done = ecr.VoidSale(d, 0, 0, 0, Settings.getQrServer(), Settings.getPrinterIP());
                break;
            case SaleOrderTicket:
                done = ecr.MakeDeltioParagelias(d, 0, 0, 0, Settings.getQrServer(), Settings.getPrinterIP());
                break;
            case SubTotal:
                done = ecr.MakeSubtotal(d, 0, 0, 0);
                break;
            case TransferWholeTable:
                // A whole-table transfer returns at once, so no result XML is built for it.
                return ecr.TransferWholeTable(d, 0, 0, 0, Settings.getQrServer(), Settings.getPrinterIP());
            default:
                throw new Exception("Unsupported transaction type " + h.transactionType);
        }

        if (ecr instanceof Client) {
            // The other instance answered with its own result XML.
            t.xmlResult = ((Client) ecr).xmlResponse;
        } else if (action.equals(ICGActions.VOID_SALE)) {
            t.xmlResult = XMLBuilder.getVoidSaleResultXML(h.serie, h.number, h.serviceNumber, ecr.SignResult, ecr.QrResult);
        } else if (action.equals(ICGActions.PRINT_ORDER_TICKETS)) {
            t.xmlResult = XMLBuilder.getDeltioParaggeliasResultXML(h.serie, h.number, h.serviceNumber, h.orderTicketId, ecr.SignResult, ecr.QrResult);
        } else {
            // External hand-on happens only for a completed SALE; any other case passes an empty
            // array.
            t.xmlResult = XMLBuilder.getSaleResultXML(h.serie, h.number, h.serviceNumber, ecr.SignResult, ecr.QrResult,
                    done && action.equals(ICGActions.SALE) ? handOnSale(t) : new Object[0]);
        }
        return done;
    }

    /**
     * What a completed sale hands on, by the settings: the charge to Hotelizer and the transaction
     * to Stiq, whose answers go into the SaleResult.
     */
    private static Object[] handOnSale(EcrTransaction t) {
        Document d = t.document;
        List<Object> answers = new ArrayList<>();
        // Each enabled service adds one answer, in this order. A failure from the second service
        // becomes a response holding the sale id and the error, so the sale result is still built.
        if (Settings.getConnectWithHotelizer()) {
            answers.add(new HotelizerService(Settings.getHotelizerUsername(), Settings.getHotelizerPassword())
                    .SendToHotelizer(HotelizerParser.parseCharge(d)));
        }
        if (Settings.getConnectWithStiq()) {
            StiqResponse stiq;
            try {
                stiq = new StiqService().sendToStiq(d);
            } catch (Exception e) {
                stiq = new StiqResponse();
                stiq.saleId = d.getHeader().documentId;
                stiq.error = e.getMessage();
            }
            answers.add(stiq);
        }
        return answers.toArray();
    }

    /**
     * With UseMyData, a completed sale invoice goes to myDATA and its mark, uid and QR are kept on
     * the transaction. A failure is stored for the documents screen, whose Send calls this again;
     * the reply of such a resend stores it back itself (EcrTransaction.Response).
     */
    static void sendToMyData(EcrTransaction t) {
        // Only sale invoices are sent, and only when UseMyData is on.
        if (!Settings.getUseMyData() || t.document.getHeader().transactionType != EcrTransactionType.SaleInvoice) {
            return;
        }
        try {
            List<InvoicesDoc> invoicesDocs = InvoiceDocParser.CreateInvoiceDocs(t.document, t.document.getHeader().InvoiceType);
            // A null result means the lines do not add up to the document total, which is reported
            // as the error.
            if (invoicesDocs == null) {
                throw new Exception("Οι γραμμές δεν συμφωνούν με το σύνολο του παραστατικού");
            }
            ResponseType response = new MyDataService(Settings.getMyDataUser(), Settings.getMyDataApiKey(), Settings.getMyDataURL())
                    .UploadInvoice(invoicesDocs.get(0)).getResponse().get(0);
            if ("Success".equals(response.getStatusCode())) {
                t.mark = String.valueOf(response.getInvoiceMark());
                t.uid = response.getInvoiceUid();
                t.document.providerQrCode = response.getInvoiceQrCode();
            } else {
                // The error text is the status code followed by ": message" for each error, for
                // example a status with two errors gives "status: first: second".
                StringBuilder error = new StringBuilder(String.valueOf(response.getStatusCode()));
                if (response.getErrors() != null) {
                    for (ErrorType e : response.getErrors().getError()) {
                        error.append(": ").append(e.getMessage());
                    }
                }
                t.error = error.toString();
            }
        } catch (Exception e) {
            t.error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // Only a first attempt is stored; a resend from the documents screen does not add another
        // row.
        if (t.error != null && !t.isResend) {
            new EcrDbService(MainActivity.instance).addEcrTransaction(t, "Τιμολόγιο Πώλησης");
        }
    }

    /**
     * A card payment: the terminal of the request (else the default one), the provider's signature
     * for the payment, then the terminal's Sale, or Refund for a document with a negative total.
     * A terminal that answers at once is finished here; an app-to-app one answers through
     * MainActivity.onActivityResult or URLResponseActivity.
     */
    private static void runEft(EcrTransaction t) {
        PosTransactionRequest request = t.posTransactionRequest;
        try {
            // The device is looked up before TerminalId is filled in, so an empty id falls to the
            // default or to the first device.
            EftPosDeviceSettings device = eftDevice(request.TerminalId);
            // An empty TerminalId is replaced so that the signature request and the terminal both
            // see the chosen device's id.
            if (request.TerminalId == null || request.TerminalId.isEmpty()) {
                request.TerminalId = device.TerminalID;
            }
            IPosDevice posDevice = PosDeviceFactory.CreatePosDevice(device);
            PaymentResponse payment;
            boolean refund;
            // ICG requests are signed through Provider with the request's own URL; others through
            // a temporary driver that is destroyed straight after.
            if (t.icgEftTransactionRequest != null) {
                ICGEftTransactionRequest icg = t.icgEftTransactionRequest;
                payment = new Provider(icg.urlParocho, 0, false, false).GetICGSignatureToken(icg, request.Amount);
                refund = icg.totalValue < 0;
            } else {
                Ecr ecr = EcrFactory.CreateEcr(Settings.getEcrIP(), Settings.getEcrPort(), Settings.getEcrType(), Settings.getSignboxOutOfOrder(), Settings.getOutOfOrderInCaseOfError(), t.mainActivity);
                try {
                    payment = ecr.GetSignatureToken(t.document, request.TerminalId, PosDevice.GetNspCode(device.DeviceType.name()), request.Amount);
                } finally {
                    ecr.Destroy();
                }
                // Only a negative total makes a refund; a zero total goes through as a sale.
                refund = t.document.getHeader().netAmount.signum() < 0;
            }
            // Without a payment signature the Provider fields stay unset and the terminal is still
            // called.
            if (payment != null) {
                request.ProviderUid = payment.uid;
                request.ProviderSignature = payment.paymentToken.signature;
                request.ProviderClearText = payment.paymentToken.signatureClearText;
                request.ProviderSignatureTimeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(payment.paymentToken.timestamp);
                // The last signature is saved because finishEft reads it from Settings for the ICG
                // reply.
                Settings.setLastProviderSignature(request.ProviderSignature);
                Settings.saveSettings();
            }
            request.PosTransactionType = refund ? "REFUND" : "SALE";
            t.resultIntent.putExtra("TransactionType", request.PosTransactionType);
            // In cents as asked: a driver may turn request.Amount/TipAmount into decimals for its terminal.
            t.resultIntent.putExtra("Amount", request.Amount);
            t.resultIntent.putExtra("TipAmount", request.TipAmount);
            // eftTransaction is set before the terminal call so that an answer arriving later
            // through another activity can find the transaction.
            eftTransaction = t;
            PosTransactionResponse response = refund ? posDevice.Refund(request) : posDevice.Sale(request);
            // A null response means the terminal answers later, outside this thread.
            if (response != null) {
                finishEft(t, response);
            }
        } catch (Exception e) {
            AppLogger.error("EcrService EFT", e);
            // Any failure, including a missing device, finishes the payment as FAILED with the
            // message.
            t.resultIntent.putExtra("TransactionResult", "FAILED");
            t.resultIntent.putExtra("ErrorMessage", e.getMessage());
            MainActivity.FinishEftTransaction(t.resultIntent, false);
        }
    }

    /**
     * The terminal is chosen by exact TerminalID match first, then the first device flagged
     * IsDefault, then the first in the list. A null id matches no device.
     */
    private static EftPosDeviceSettings eftDevice(String terminalId) throws Exception {
        List<EftPosDeviceSettings> devices = Settings.getEftPosDevicesSettings();
        if (devices == null || devices.isEmpty()) {
            throw new Exception("Δεν έχει οριστεί τερματικό καρτών");
        }
        for (EftPosDeviceSettings device : devices) {
            if (device.TerminalID.equals(terminalId)) {
                return device;
            }
        }
        for (EftPosDeviceSettings device : devices) {
            if (device.IsDefault) {
                return device;
            }
        }
        return devices.get(0);
    }

    /**
     * Answers a card payment with the terminal's response, as URLResponseActivity does for Viva:
     * an approved Cloud2EFT payment is stored in Settings and answered with amounts, receipt,
     * batch and TransactionData; an ICG one in the ICG extras; a declined one with ErrorMessage.
     */
    static void finishEft(EcrTransaction t, PosTransactionResponse response) throws Exception {
        Intent result = t.resultIntent;
        PosTransactionRequest request = t.posTransactionRequest;
        // For a declined payment the terminal's Message is preferred, with the response-code text
        // used when the Message is empty.
        if (!response.IsApproved) {
            result.putExtra("TransactionResult", "FAILED");
            result.putExtra("ErrorMessage", response.Message != null && !response.Message.isEmpty() ? response.Message : response.ResponceCodeMessage);
        } else if (t.icgEftTransactionRequest != null) {
            double tipAmount = 0;
            try {
                // TipAmount is in cents, so "150" gives 1.5; a null or unparsable value leaves the
                // tip at 0.
                tipAmount = Integer.parseInt(request.TipAmount) / 100.0;
            } catch (Exception e) {
                // no tip
            }
            JSONObject data = new JSONObject();
            data.put("signatureProvider", Settings.getLastProviderSignature());
            data.put("transactionId", response.AadeTransactionId);
            data.put("tipAmount", tipAmount);
            data.put("isIris", response.IsIris);
            result.putExtra("TransactionResult", "ACCEPTED");
            result.putExtra("TransactionData", data.toString());
            result.putExtra("IdTransaction", response.AadeTransactionId);
            result.putExtra("MerchantReceipt", "");
            result.putExtra("CustomerReceipt", "");
        } else {
            // An approved payment that is not from ICG is added to the stored list and kept as the
            // last response, and both are saved before the reply.
            List<PosTransactionResponse> responses = Settings.getPosTransactionResponses();
            if (responses == null) {
                responses = new ArrayList<>();
            }
            responses.add(response);
            Settings.setPosTransactionResponses(responses);
            Settings.setLastPosTransactionResponse(response);
            Settings.saveSettings();

            result.putExtra("TransactionResult", "ACCEPTED");
            String receipt = PosReceiptCreator.GetCustomerReceipt(response);
            if (receipt != null) {
                result.putExtra("CustomerReceipt", receipt);
            }
            result.putExtra("BatchNumber", response.BatchNumber);
            result.putExtra("TransactionData", response.TransactionData);
        }
        // The approval flag is passed on along with the filled intent.
        MainActivity.FinishEftTransaction(result, response.IsApproved);
    }
}
