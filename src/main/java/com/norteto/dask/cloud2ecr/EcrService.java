package com.norteto.dask.cloud2ecr;

import android.app.Activity;

import com.norteto.dask.cloud2ecr.Ecr.Client;
import com.norteto.dask.cloud2ecr.Ecr.Ecr;
import com.norteto.dask.cloud2ecr.Ecr.EcrFactory;
import com.norteto.dask.cloud2ecr.Ecr.XmlBridge;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;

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

    public static final BlockingQueue<EcrTransaction> ecrTransactions = new LinkedBlockingQueue<>();

    static void start() {
        new Thread(() -> {
            while (true) {
                try {
                    run(ecrTransactions.take());
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "EcrService").start();
    }

    private static void run(EcrTransaction t) {
        Ecr ecr = null;
        try {
            String action = t.resultIntent.getAction();
            ecr = EcrFactory.CreateEcr(Settings.getEcrIP(), Settings.getEcrPort(), Settings.getEcrType(), Settings.getSignboxOutOfOrder(), Settings.getOutOfOrderInCaseOfError(), t.mainActivity);
            ecr.SharedFileOutputFolder = Settings.getRbsFileOutputFolder();
            ecr.SharedFileUsername = Settings.getRbsFileUsername();
            ecr.SharedFilePassword = Settings.getRbsFilePassword();
            if (ecr instanceof XmlBridge) {
                ((XmlBridge) ecr).XmlString = t.xmlRequest;
            }
            if (ecr instanceof Client) {
                ((Client) ecr).icgAction = action;
                ((Client) ecr).xmlRequest = t.xmlRequest;
            }

            boolean done;
            if (action.equals(ICGActions.X_REPORT)) {
                done = ecr.GetXReport();
            } else if (action.equals(ICGActions.Z_REPORT)) {
                done = ecr.GetZReport();
            } else {
                done = runDocument(ecr, t, action);
            }
            if (!done) {
                throw new Exception(ecr.ErrorMessage);
            }
            if (t.xmlResult != null) {
                t.resultIntent.putExtra(EXTRA_RESULT, t.xmlResult);
            }
            // Kept with a resent document (EcrDbService row): a signed document leaves the list.
            t.mark = ecr.SignResult;
            t.uid = ecr.Uid;
            t.error = null;
            t.Response(Activity.RESULT_OK);
        } catch (Exception e) {
            AppLogger.error("EcrService", e);
            t.error = e.getMessage();
            t.xmlResult = "ErrorMessage|" + e.getMessage();
            if (t.resultIntent != null) {
                t.resultIntent.putExtra("ErrorMessage", e.getMessage());
            }
            try {
                t.Response(Activity.RESULT_CANCELED);
            } catch (Exception ignored) {
            }
        } finally {
            if (ecr != null) {
                ecr.Destroy();
            }
        }
    }

    /** Calls the driver by the document's transaction type and builds the result XML of the action. */
    private static boolean runDocument(Ecr ecr, EcrTransaction t, String action) throws Exception {
        Document d = t.document;
        DocumentHeader h = d.getHeader();
        FiscalArchiveService.uploadAsync(t.xmlRequest, action);
        boolean done;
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
            t.xmlResult = XMLBuilder.getSaleResultXML(h.serie, h.number, h.serviceNumber, ecr.SignResult, ecr.QrResult);
        }
        return done;
    }
}
