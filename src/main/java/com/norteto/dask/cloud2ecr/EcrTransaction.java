/*
 * Turns an incoming request into one transaction object and routes its outcome back to the caller.
 * The action-string constructor parses the request XML into a Document. It copies the POS id into
 * the logger and settings, then maps the ICG document type to an invoice type and an
 * EcrTransactionType on the header. For the electronic payment action it also fills a
 * PosTransactionRequest. Two other constructors wrap an already built document pair for a table
 * change, or an ICG payment request. Response then delivers the result through the first channel
 * that applies: the EcrClient, the database, a broadcast, or the activity result.
 */
package com.norteto.dask.cloud2ecr;

import android.content.Intent;
import android.os.Debug;
import android.util.Log;

import com.norteto.dask.cloud2ecr.Ecr.EcrClient;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentLine;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentPaymentMean;
import com.norteto.dask.cloud2ecr.ICG.entities.ICGEftTransactionRequest;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;
import com.norteto.dask.cloud2ecr.MyData.InvoiceTypeValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable holder for one request: constructors fill the document and intent, the caller sets the
 * remaining public fields, and Response reads those fields to decide where the result goes.
 */
public class EcrTransaction {

    public int id;
    public int number;
    public String sessionNumber;
    /**
     * Set only by the single-argument constructor; Response needs it only on the resend path.
     */
    private EcrDbService ecrDbService;
    /**
     * Its header's transactionType is written by every constructor branch that parses or builds a
     * document.
     */
    public Document document;
    /**
     * Filled only by the table-change constructor.
     */
    public Document documentToVoid;
    public EcrTransactionType ecrTransactionType;
    /**
     * Its action always repeats the request action; on a constructor error the exception message
     * is put on it as the ErrorMessage extra.
     */
    public Intent resultIntent;
    /**
     * When non-null it takes priority over every other delivery channel in Response.
     */
    public EcrClient ecrClient;
    public MainActivity mainActivity;
    public String amount;
    public String tipAmount;
    public String uid;
    public String xmlRequest;
    /**
     * Sent as-is to the EcrClient by Response; nothing in this class fills it.
     */
    public String xmlResult;
    public String invoiceType;
    public String serie;
    public String mark;
    public String hioposTransactionId;
    public int PaymentMeanId;
    public boolean preloaded;
    /**
     * Built only by the electronic payment branch and the ICG constructor; it is prepared here but
     * not sent.
     */
    public PosTransactionRequest posTransactionRequest;
    public String error;
    /**
     * Checked in Response only when no EcrClient is set, and before useBroadcast.
     */
    public boolean isResend = false;
    public boolean useBroadcast = false;
    /**
     * Filled only for PRINT_ORDER_TICKETS, with one entry per ticket in input order.
     */
    public List<Document> documentsList;
    public ICGEftTransactionRequest icgEftTransactionRequest;

    /**
     * Sets only the database service; every other field keeps its default until the caller assigns
     * it.
     */
    public EcrTransaction(EcrDbService ecrDbService) {
        this.ecrDbService = ecrDbService;
    }

    /**
     * Picks a branch from the action string. An unrecognised action hits default and leaves
     * document and resultIntent unset. Any exception during parsing or mapping is caught, put on
     * resultIntent as ErrorMessage, and answered at once through Response(0), so the constructor
     * itself does not throw.
     */
    public EcrTransaction(String action, String xml, MainActivity mainActivity) {

        try {

            this.mainActivity = mainActivity;
            this.xmlRequest = xml;

            switch (action) {
                case ("icg.actions.fiscalPrinter.SALE"):
                    this.resultIntent = new Intent("icg.actions.fiscalPrinter.SALE");
                    // Parsing comes first because every later step reads the header.
                    this.document = XMLBuilder.getDocumentFromXML(xml);
                    // The POS id is pushed to the logger and persisted in settings before the type
                    // mapping, so later log lines and stored settings refer to this terminal.
                    AppLogger.setPosId(this.document.getHeader().posId);
                    Settings.setPosId(this.document.getHeader().posId);
                    Settings.saveSettings();
                    AppLogger.debug("Sale process started:" + this.document.getHeader().serie + "/" + this.document.getHeader().number);
                    // Sets both the fiscal invoice type and the transaction type from the ICG
                    // document type. A type with no matching case leaves both header fields as
                    // parsed. SelfReceipt and EftTransaction both end up as SaleReceipt
                    // transactions.
                    switch (ICGSeries.GetDocumentType(this.document.getHeader().documentTypeId)) {
                        case Receipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u039b\u03a0");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            break;
                        case ServiceReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u03a0\u03a5");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleServiceReceipt;
                            break;
                        case VoidReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a0\u03b9\u03c3\u03c4\u03c9\u03c4\u03b9\u03ba\u03cc \u03a3\u03c4\u03bf\u03b9\u03c7. \u039b\u03b9\u03b1\u03bd\u03b9\u03ba\u03ae\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidReceipt;
                            break;
                        case Invoice:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b9\u03bf \u03a0\u03ce\u03bb\u03b7\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleInvoice;
                            break;
                        case CancelInvoice:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a0\u03b9\u03c3\u03c4\u03c9\u03c4\u03b9\u03ba\u03cc \u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b9\u03bf / \u039c\u03b7 \u03a3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03bf");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidInvoice;
                            break;
                        case SaleOrder:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0394\u03b5\u03bb\u03c4\u03af\u03bf \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleOrderTicket;
                            break;
                        case VoidSaleOrder:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7 \u0394\u03b5\u03bb\u03c4\u03af\u03bf\u03c5 \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidOrderTicket;
                            break;
                        case SelfReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf \u0391\u03c5\u03c4\u03bf\u03c0\u03b1\u03c1\u03ac\u03b4\u03bf\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            break;
                        // EftTransaction documents are also flagged as delivery notes, which no
                        // other case does.
                        case EftTransaction:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0394\u03b5\u03bb\u03c4\u03af\u03bf \u0391\u03c0\u03bf\u03c3\u03c4\u03bf\u03bb\u03ae\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            this.document.isDeliveryNote = true;
                            break;


                    }
                    break;

                // Same steps as SALE. The only mapping difference is that an EftTransaction
                // document becomes VoidReceipt instead of SaleReceipt; every other case maps
                // exactly as in a sale.
                case ("icg.actions.fiscalPrinter.VOID_SALE"):
                    this.resultIntent = new Intent("icg.actions.fiscalPrinter.VOID_SALE");
                    this.document = XMLBuilder.getDocumentFromXML(xml);
                    AppLogger.setPosId(this.document.getHeader().posId);
                    Settings.setPosId(this.document.getHeader().posId);
                    Settings.saveSettings();
                    AppLogger.debug("Void sale process started:" + this.document.getHeader().serie + "/" + this.document.getHeader().number);
                    switch (ICGSeries.GetDocumentType(this.document.getHeader().documentTypeId)) {

                        case Receipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u039b\u03a0");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            break;
                        case ServiceReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u03a0\u03a5");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleServiceReceipt;
                            break;
                        case VoidReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a0\u03b9\u03c3\u03c4\u03c9\u03c4\u03b9\u03ba\u03cc \u03a3\u03c4\u03bf\u03b9\u03c7. \u039b\u03b9\u03b1\u03bd\u03b9\u03ba\u03ae\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidReceipt;
                            break;
                        case Invoice:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b9\u03bf \u03a0\u03ce\u03bb\u03b7\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleInvoice;
                            break;
                        case CancelInvoice:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a0\u03b9\u03c3\u03c4\u03c9\u03c4\u03b9\u03ba\u03cc \u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b9\u03bf / \u039c\u03b7 \u03a3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03bf");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidInvoice;
                            break;
                        case SaleOrder:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0394\u03b5\u03bb\u03c4\u03af\u03bf \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleOrderTicket;
                            break;
                        case VoidSaleOrder:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7 \u0394\u03b5\u03bb\u03c4\u03af\u03bf\u03c5 \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidOrderTicket;
                            break;
                        case SelfReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf \u0391\u03c5\u03c4\u03bf\u03c0\u03b1\u03c1\u03ac\u03b4\u03bf\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            break;
                        case EftTransaction:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0394\u03b5\u03bb\u03c4\u03af\u03bf \u0391\u03c0\u03bf\u03c3\u03c4\u03bf\u03bb\u03ae\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidReceipt;
                            this.document.isDeliveryNote = true;
                            break;
                    }
                    break;
                // Only parses the document and marks it SubTotal. There is no POS id update and no
                // invoice type mapping.
                case ("icg.actions.fiscalPrinter.SUBTOTAL"):
                    this.resultIntent = new Intent("icg.actions.fiscalPrinter.SUBTOTAL");
                    this.document = XMLBuilder.getDocumentFromXML(xml);
                    this.document.getHeader().transactionType = EcrTransactionType.SubTotal;
                    break;
                // The payload is a bracketed, comma-separated list of OrderTicket XML documents.
                // They are parsed one by one, then merged into a single document for printing.
                case ("icg.actions.fiscalPrinter.PRINT_ORDER_TICKETS"):
                    this.resultIntent = new Intent("icg.actions.fiscalPrinter.PRINT_ORDER_TICKETS");
                    AppLogger.debug("Print order tickets process started");
                    String xml2 = xml;
                    // Removes a single leading '[' and a single trailing ']', if present.
                    if (xml2.startsWith("[")) {
                        xml2 = xml2.substring(1);
                    }
                    if (xml2.endsWith("]")) {
                        xml2 = xml2.substring(0, xml2.length() - 1);
                    }
                    // Splitting on the closing tag plus comma removes that tag from every piece
                    // but the last, so the loop appends it again. Example:
                    // "[<OrderTicket>a</OrderTicket>, <OrderTicket>b</OrderTicket>]" gives
                    // "<OrderTicket>a" and " <OrderTicket>b</OrderTicket>". The first gets its tag
                    // back, and the second loses its leading space.
                    String[] orderXmlList = xml2.split("</OrderTicket>,");
                    this.documentsList = new ArrayList<>();
                    // Gathers the lines of all tickets, in order, for the merged document.
                    List<DocumentLine> lines = new ArrayList<>();
                    for (String orderXml : orderXmlList) {
                        // Only pieces without the closing tag are extended, so the last piece is
                        // not given a second one.
                        if (!orderXml.contains("</OrderTicket>"))
                            orderXml += "</OrderTicket>";
                        // Strips just one leading space, which matches the ", " separator.
                        if (orderXml.startsWith(" "))
                            orderXml = orderXml.substring(1);
                        Document document = XMLBuilder.getDeltioDocumentFromXML(orderXml);
                        AppLogger.setPosId(document.getHeader().posId);
                        Settings.setPosId(document.getHeader().posId);
                        Settings.saveSettings();
                        AppLogger.debug("Print order tickets process started:" + document.getHeader().serie + "/" + document.getHeader().number);
                        // Currency is forced to EUR whatever the ticket XML says.
                        document.getHeader().currencyISOCode = "EUR";
                        document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0394\u03b5\u03bb\u03c4\u03af\u03bf \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                        document.getHeader().transactionType = EcrTransactionType.SaleOrderTicket;
                        for (DocumentLine line : document.getLines()) {
                            lines.add(line);
                        }
                        documentsList.add(document);
                    }

                    // The merged document takes header and payment means from the first ticket and
                    // lines from all tickets. Split always yields at least one piece, so once the
                    // loop finishes without error the list has a first entry.
                    this.document = new Document();
                    this.document.setHeader(this.documentsList.get(0).getHeader());
                    this.document.setPaymentMeans(this.documentsList.get(0).getPaymentMeans());
                    this.document.setLines(lines);
                    break;
                // Maps the invoice type like SALE, but has no EftTransaction case. The transaction
                // type set inside the switch is overwritten right after it, so only InvoiceType
                // survives from the mapping.
                case ("icg.actions.electronicpayment.Cloud2EFT.TRANSACTION"):
                    this.resultIntent = new Intent("icg.actions.electronicpayment.Cloud2EFT.TRANSACTION");
                    this.document = XMLBuilder.getDocumentFromXML(xml);
                    AppLogger.setPosId(this.document.getHeader().posId);
                    Settings.setPosId(this.document.getHeader().posId);
                    Settings.saveSettings();
                    AppLogger.debug("EFT transaction process started:" + this.document.getHeader().serie + "/" + this.document.getHeader().number);
                    switch (ICGSeries.GetDocumentType(this.document.getHeader().documentTypeId)) {
                        case Receipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u039b\u03a0");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            break;
                        case ServiceReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u03a0\u03a5");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleServiceReceipt;
                            break;
                        case VoidReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a0\u03b9\u03c3\u03c4\u03c9\u03c4\u03b9\u03ba\u03cc \u03a3\u03c4\u03bf\u03b9\u03c7. \u039b\u03b9\u03b1\u03bd\u03b9\u03ba\u03ae\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidReceipt;
                            break;
                        case Invoice:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b9\u03bf \u03a0\u03ce\u03bb\u03b7\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleInvoice;
                            break;
                        case CancelInvoice:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a0\u03b9\u03c3\u03c4\u03c9\u03c4\u03b9\u03ba\u03cc \u03a4\u03b9\u03bc\u03bf\u03bb\u03cc\u03b3\u03b9\u03bf / \u039c\u03b7 \u03a3\u03c5\u03c3\u03c7\u03b5\u03c4\u03b9\u03b6\u03cc\u03bc\u03b5\u03bd\u03bf");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidInvoice;
                            break;
                        case SaleOrder:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0394\u03b5\u03bb\u03c4\u03af\u03bf \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleOrderTicket;
                            break;
                        case VoidSaleOrder:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u0391\u03ba\u03cd\u03c1\u03c9\u03c3\u03b7 \u0394\u03b5\u03bb\u03c4\u03af\u03bf\u03c5 \u03a0\u03b1\u03c1\u03b1\u03b3\u03b3\u03b5\u03bb\u03af\u03b1\u03c2 \u0395\u03c3\u03c4\u03af\u03b1\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.VoidOrderTicket;
                            break;
                        case SelfReceipt:
                            this.document.getHeader().InvoiceType = InvoiceTypeValues.GetType("\u03a3\u03c4\u03bf\u03b9\u03c7\u03b5\u03af\u03bf \u0391\u03c5\u03c4\u03bf\u03c0\u03b1\u03c1\u03ac\u03b4\u03bf\u03c3\u03b7\u03c2");
                            this.document.getHeader().transactionType = EcrTransactionType.SaleReceipt;
                            break;
                    }
                    // The header and the transaction both carry EftTransaction, whatever the
                    // document type was.
                    this.document.getHeader().transactionType = EcrTransactionType.EftTransaction;
                    this.ecrTransactionType = EcrTransactionType.EftTransaction;
                    this.resultIntent = new Intent("icg.actions.electronicpayment.Cloud2EFT.TRANSACTION");

                    // the last payment mean is used, unless it is of type 2; then the one before it
                    DocumentPaymentMean dpm = this.document.getPaymentMeans().get(this.document.getPaymentMeans().size() - 1);
                    // Example: with three payment means whose last has type 2, the second one
                    // supplies the terminal and flags.
                    if (dpm.type == 2) {
                        dpm = this.document.getPaymentMeans().get(this.document.getPaymentMeans().size() - 2);
                    }
                    PosTransactionRequest request = new PosTransactionRequest();
                    if (dpm != null) {
                        request.IsPreloaded = dpm.preloaded;
                    }

                    request.TerminalId = dpm.terminalId;
                    request.IsIrisPayment = dpm.isIrisPayment;
                    request.Amount = this.amount;
                    request.TipAmount = this.tipAmount;
                    // DocumentUid and SessionNumber both come from the header documentId.
                    request.DocumentUid = this.document.getHeader().documentId.toString();
                    request.SerieNumber = this.document.getHeader().serie + "/" + this.document.getHeader().number;
                    // Mark is the part of the control code before its first hyphen, trimmed. For
                    // example, "ABC123 - X" gives "ABC123". An empty or missing control code falls
                    // back to the mark field.
                    if (this.document.getHeader().controlCode != null && this.document.getHeader().controlCode.length() > 0) {
                        request.Mark = this.document.getHeader().controlCode.split("-")[0].trim();
                    } else {
                        request.Mark = this.mark;
                    }

                    // The header netAmount is used as the total including tax, and net is derived
                    // as total minus taxes. Example: netAmount 12.40 and taxesAmount 2.40 give a
                    // net of 10.00.
                    Double totalValue = this.document.getHeader().netAmount.doubleValue();
                    Double vatValue = this.document.getHeader().taxesAmount.doubleValue();
                    Double netValue = totalValue - vatValue;
                    // Each amount is rounded to two decimals, then the decimal point, comma and
                    // minus sign are removed. This gives an unsigned count of cents: 12.4 becomes
                    // "12.40", then "1240"; -5.5 becomes "550". Removing the comma covers default
                    // locales where String.format writes a comma as the decimal separator.
                    request.TotalAmount = String.format("%.2f", totalValue).replace(".", "").replace(",", "").replace("-", "");
                    request.NetAmount = String.format("%.2f", netValue).replace(".", "").replace(",", "").replace("-", "");
                    request.VatAmount = String.format("%.2f", vatValue).replace(".", "").replace(",", "").replace("-", "");
                    // Same fixed provider id as the ICG constructor.
                    request.ProviderId = "119";
                    request.HioposTransactionId = this.hioposTransactionId;
                    request.SessionNumber = this.document.getHeader().documentId.toString();

                    this.posTransactionRequest = request;

                    break;

                default:
                    break;

            }
        } catch (Exception e) {
            try {
                resultIntent.putExtra("ErrorMessage", e.getMessage());
                Response(0);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Pairs a new document with the one to void for a table change. Nothing is parsed, no POS id
     * is stored and no type is mapped, so both documents are used exactly as given.
     */
    public EcrTransaction(Document document, Document currentDocument, MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        this.resultIntent = new Intent("icg.actions.fiscalPrinter.CHANGE_TABLE");
        this.documentToVoid = currentDocument;
        this.document = document;
    }

    /**
     * Wraps an ICG payment request. The document is a fresh placeholder whose header carries only
     * the ICGEftTransaction type, so code that reads the header transaction type still finds one.
     * Amounts come straight from the request rather than from a parsed document.
     */
    public EcrTransaction(ICGEftTransactionRequest request,MainActivity mainActivity) {
        try {

            this.mainActivity = mainActivity;
            this.icgEftTransactionRequest = request;
            this.document = new Document();
            DocumentHeader dh = new DocumentHeader();
            dh.transactionType = EcrTransactionType.ICGEftTransaction;
            this.document.setHeader(dh);
            this.ecrTransactionType = EcrTransactionType.ICGEftTransaction;

            this.resultIntent = new Intent("icg.actions.electronicpayment.ICG.TRANSACTION");

            PosTransactionRequest icgRequest = new PosTransactionRequest();

            // The terminal comes from the first entry of FormasPagoGrecia. An empty list makes
            // List.get throw, which ends in the error response below.
            icgRequest.TerminalId = request.FormasPagoGrecia.get(0).TerminalId;
            icgRequest.Amount = request.amount;
            icgRequest.TipAmount = request.tipAmount;
            // DocumentUid and SessionNumber both use the request's externalSystemId.
            icgRequest.DocumentUid = request.externalSystemId;
            icgRequest.Mark = this.mark;
            icgRequest.SerieNumber = this.document.getHeader().serie + "/" + this.document.getHeader().number;

            // Unlike the Cloud2EFT branch, net is read from the request instead of computed from
            // total and VAT. The same cents formatting follows.
            Double totalValue = request.totalValue;
            Double vatValue = request.vatAmount;
            Double netValue = request.netValue;
            icgRequest.TotalAmount = String.format("%.2f", totalValue).replace(".", "").replace(",", "").replace("-", "");
            icgRequest.NetAmount = String.format("%.2f", netValue).replace(".", "").replace(",", "").replace("-", "");
            icgRequest.VatAmount = String.format("%.2f", vatValue).replace(".", "").replace(",", "").replace("-", "");
            icgRequest.ProviderId = "119";
            icgRequest.HioposTransactionId = this.hioposTransactionId;
            icgRequest.SessionNumber = request.externalSystemId;

            this.posTransactionRequest = icgRequest;


        } catch (Exception e) {
            try {
                resultIntent.putExtra("ErrorMessage", e.getMessage());
                this.Response(0);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

    }

    /**
     * Uses exactly one delivery channel, in fixed priority. The EcrClient comes first; it receives
     * xmlResult and ignores resultCode and resultIntent. Next the transaction is stored through
     * the database service when isResend is true, then resultIntent is broadcast when useBroadcast
     * is true. Otherwise resultIntent is set as the activity result with resultCode. Example: no
     * EcrClient, with isResend and useBroadcast both true, stores the transaction and sends no
     * broadcast.
     */
    public void Response(int resultCode) throws IOException {
        if (ecrClient != null) {
            this.ecrClient.ResponseToClient(this.xmlResult);
        } else if (this.isResend) {
            // The label stored with the transaction is a fixed literal, not derived from this
            // transaction's type.
            this.ecrDbService.addEcrTransaction(this, "Τιμολόγιο Πώλησης");
        } else if (this.useBroadcast) {
            this.mainActivity.SendBroadcastIntent(this.resultIntent);
        } else {
            this.mainActivity.SetActivityResult(resultCode, this.resultIntent);
        }
    }

    /**
     * Blocks the calling thread, checking once a second, until a debugger attaches. An
     * interruption is only printed, and the loop keeps waiting.
     */
    private void waitForDebuger() {
        while (!Debug.isDebuggerConnected()) {
            try {
                Log.d("get ver", "Waiting for debugger");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
