/*
 * onCreate routes the action of the launching intent. Document, report and card actions become an
 * EcrTransaction queued on EcrService behind a waiting dialog; simple actions are answered at
 * once; customer and setup screens are started for result and answered in onActivityResult. Card
 * payments made by another app also come back to onActivityResult, keyed by request code, where
 * eftResponse turns them into a PosTransactionResponse for EcrService.finishEft. Other classes
 * reach this screen through the static instance and helpers, and every answer leaves through
 * SetActivityResult, which closes it.
 */
package com.norteto.dask.cloud2ecr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.Ecr.Ecr;
import com.norteto.dask.cloud2ecr.Ecr.EcrFactory;
import com.norteto.dask.cloud2ecr.Ecr.EcrServer;
import com.norteto.dask.cloud2ecr.Ecr.HioposDocumentReader;
import com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App.EdpsApp2AppPosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App.EdpsApp2AppResultParser;
import com.norteto.dask.cloud2ecr.EftPos.EpayApp2App.EpayPayment;
import com.norteto.dask.cloud2ecr.EftPos.EpayApp2App.EpaySoftPosHelper;
import com.norteto.dask.cloud2ecr.EftPos.NbgApp2App.NbgApp2AppResultParser;
import com.norteto.dask.cloud2ecr.EftPos.PosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.Worldline.WorldlinePosDevice;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerParser;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerResult;
import com.norteto.dask.cloud2ecr.Hotelizer.HotelizerService;
import com.norteto.dask.cloud2ecr.ICG.entities.Document;
import com.norteto.dask.cloud2ecr.ICG.entities.DocumentHeader;
import com.norteto.dask.cloud2ecr.ICG.entities.ICGEftTransactionRequest;
import com.norteto.dask.cloud2ecr.ICG.entities.InvoiceCustomer;
import com.norteto.dask.cloud2ecr.ICG.utils.XMLBuilder;

/**
 * The launcher and the receiver of every ICG action that EcrActivity does not answer. The first
 * instance starts the socket server on 5589, the EcrService worker and the registration check.
 * Document jobs are queued on EcrService and answered through EcrTransaction.Response.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Reassigned on each launch; Settings.editor is taken from it right after.
     */
    public static SharedPreferences Preferences;
    /**
     * The most recently created screen; all the static helpers below dereference it, so they need
     * onCreate to have run first.
     */
    public static MainActivity instance;
    public static boolean IsForIcg;
    /**
     * Holds EFT_ICG_TRANSACTION while such a transaction is open; FinishEftTransaction resets it
     * to empty.
     */
    public static String ICGAction = "";

    /**
     * onActivityResult checks these codes before the PosDevice app-to-app codes, so they must
     * differ from those or card results would be misrouted.
     */
    private static final int GET_CUSTOMER_REQUEST = 30;
    private static final int EFT_SETUP_REQUEST = 40;
    private static final int HOTEL_SETUP_REQUEST = 20;
    /**
     * Static, so it outlives each screen: the null check below starts the server, the EcrService
     * worker and registration only once per process.
     */
    private static EcrServer ecrServer;

    public DialogManager dialogManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Settings.editor = Preferences.edit();
        // Set before the switch, because code started from it may call the static helpers that go
        // through instance.
        instance = this;
        dialogManager = new DialogManager(this);

        if (ecrServer == null) {
            ecrServer = new EcrServer(this);
            EcrService.start();
            // "4" is the version EcrActivity reports to the POS app.
            new RegisterClientTask(android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
                    Settings.getShopName(), Settings.getPosName(), "4", Settings.getHioposVersion(), Settings.getFiscalId(),
                    Settings.getFiscalName(), Settings.getFiscalEmail(), Settings.getCompanyId()).execute();
        }

        // A switch on a null String throws NullPointerException, hence the fallback to "".
        String action = getIntent().getAction();
        if (action == null) {
            action = "";
        }
        // EftSettingsActivity offers the Windows program import only when the POS app opened it.
        IsForIcg = action.startsWith("icg.actions.");
        try {
            switch (action) {
                case ICGActions.SALE:
                case ICGActions.VOID_SALE:
                case ICGActions.SUBTOTAL:
                case ICGActions.PRINT_ORDER_TICKETS:
                    // Sale, void, subtotal and order tickets share one path: the document read
                    // from the intent is handed to the EcrTransaction constructor.
                    EcrTransaction t = new EcrTransaction(action, HioposDocumentReader.readDocumentXml(this, getIntent()), this);
                    // Without a document the constructor has already answered with the error.
                    if (t.document != null) {
                        dialogManager.showPrintingDialog(t.resultIntent);
                        EcrService.ecrTransactions.add(t);
                    }
                    break;
                case ICGActions.CHANGE_TABLE:
                    changeTable();
                    break;
                case ICGActions.X_REPORT:
                case ICGActions.Z_REPORT:
                    // Only the Z report shows a dialog; the X report is queued without one.
                    if (action.equals(ICGActions.Z_REPORT)) {
                        dialogManager.showZReportDialog();
                    }
                    // Reports carry no document, and the result intent is replaced by a bare one
                    // of the same action.
                    EcrTransaction report = new EcrTransaction(action, null, this);
                    report.resultIntent = new Intent(action);
                    EcrService.ecrTransactions.add(report);
                    break;
                case ICGActions.GET_BEHAVIOR:
                    // Answered synchronously: the ECR built from the stored settings fills the
                    // behavior intent with the print options.
                    Ecr ecr = EcrFactory.CreateEcr(Settings.getEcrIP(), Settings.getEcrPort(), Settings.getEcrType(), Settings.getSignboxOutOfOrder(), Settings.getOutOfOrderInCaseOfError(), this);
                    Intent behavior = new Intent(action);
                    ecr.GetBehavior(Settings.getPrintX(), Settings.getPrintZ(), Settings.getPrintOrderTicket(), behavior);
                    SetActivityResult(RESULT_OK, behavior);
                    break;
                case ICGActions.GET_CUSTOMER:
                    startActivityForResult(new Intent(this, GetCustomerActivity.class), GET_CUSTOMER_REQUEST);
                    break;
                // Nothing in the app does more than acknowledge these.
                case ICGActions.INITIALIZE:
                case ICGActions.FINALIZE:
                case ICGActions.PRINT_COPY:
                case ICGActions.SHOW_REPORTS_SCREEN:
                    SetActivityResult(RESULT_OK, new Intent(action));
                    break;
                // Card payments
                case ICGActions.EFT_TRANSACTION:
                    EcrTransaction eft = new EcrTransaction(action, HioposDocumentReader.readDocumentXml(this, getIntent()), this);
                    // Without a document the constructor has already answered with the error.
                    if (eft.posTransactionRequest != null) {
                        PosTransactionRequest request = eft.posTransactionRequest;
                        // Without explicit extras the amount falls back to the document total and
                        // the tip to "000".
                        request.Amount = getIntent().getStringExtra("Amount");
                        if (request.Amount == null) {
                            request.Amount = request.TotalAmount;
                        }
                        request.TipAmount = getIntent().getStringExtra("TipAmount");
                        if (request.TipAmount == null) {
                            request.TipAmount = "000";
                        }
                        request.HioposTransactionId = getIntent().getStringExtra("HioposTransactionId");
                        request.TransactionData = getIntent().getStringExtra("TransactionData");
                        dialogManager.showCardTransactionDialog(eft.resultIntent);
                        EcrService.ecrTransactions.add(eft);
                    }
                    break;
                case ICGActions.EFT_ICG_TRANSACTION:
                    // Set before the transaction is built, so it is already in place while the
                    // transaction runs.
                    ICGAction = action;
                    // This action's payload is parsed as JSON into an ICGEftTransactionRequest,
                    // unlike the XML documents of the other actions.
                    EcrTransaction icg = new EcrTransaction(new Gson().fromJson(HioposDocumentReader.readDocumentXml(this, getIntent()), ICGEftTransactionRequest.class), this);
                    if (icg.posTransactionRequest != null) {
                        dialogManager.showCardTransactionDialog(icg.resultIntent);
                        EcrService.ecrTransactions.add(icg);
                    }
                    break;
                case ICGActions.EFT_SHOW_SETUP_SCREEN:
                    // Both setup screens are answered with RESULT_OK in onActivityResult, whatever
                    // the screen returns.
                    startActivityForResult(new Intent(this, EftSettingsActivity.class), EFT_SETUP_REQUEST);
                    break;
                case ICGActions.EFT_INITIALIZE:
                case ICGActions.EFT_FINALIZE:
                case ICGActions.EFT_GETVERSION:
                case ICGActions.EFT_GETBEHAVIOR:
                case ICGActions.EFT_GET_CUSTOM_PARAMS:
                case ICGActions.EFT_ICG_GETBEHAVIOR:
                    SetActivityResult(RESULT_OK, new Intent(action));
                    break;
                // Hotel
                case ICGActions.HOTEL_INITIALIZE:
                case ICGActions.HOTEL_FINALIZE:
                case ICGActions.HOTEL_REGIME_HOTEL:
                case ICGActions.HOTEL_GET_BEHAVIOR:
                case ICGActions.HOTEL_GET_VERSION:
                    SetActivityResult(RESULT_OK, new Intent(action));
                    break;
                case ICGActions.HOTEL_SEND_DOCUMENT:
                case ICGActions.HOTEL_CHARGE_ROOM:
                    // Returns as soon as the worker thread starts; that thread sends the answer.
                    chargeToHotelizer(action);
                    break;
                case ICGActions.SHOW_HOTEL_SETUP_SCREEN:
                    startActivityForResult(new Intent(this, SettingsActivity.class), HOTEL_SETUP_REQUEST);
                    break;
                // An unrecognized action sends no answer and leaves the screen open.
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception thrown in the switch closes the screen with RESULT_CANCELED and the
            // exception text as ErrorMessage.
            AppLogger.error("MainActivity " + action, e);
            Intent error = new Intent(action);
            error.putExtra("ErrorMessage", e.getMessage());
            SetActivityResult(RESULT_CANCELED, error);
        }
    }

    /**
     * The document of the new table comes as any other document; the one the table leaves comes
     * in the CurrentDocument extra. The transfer reads its source from the new document's header.
     */
    private void changeTable() throws Exception {
        // Both documents are parsed before anything is queued, so a parse failure reaches
        // onCreate's catch and nothing is queued.
        Document document = XMLBuilder.getDocumentFromXML(HioposDocumentReader.readDocumentXml(this, getIntent()));
        Document currentDocument = XMLBuilder.getDocumentFromXML(getIntent().getStringExtra("CurrentDocument"));
        // The new document is marked as a whole-table transfer and takes its source point of
        // service, table and sale id from the document being left.
        document.getHeader().transactionType = EcrTransactionType.TransferWholeTable;
        document.getHeader().sourcePointOfService = currentDocument.getHeader().getPointOfService();
        document.getHeader().sourceTableNumber = currentDocument.getHeader().tableNumber;
        document.getHeader().sourceSaleId = currentDocument.getHeader().documentId;
        EcrTransaction t = new EcrTransaction(document, currentDocument, this);
        dialogManager.showPrintingDialog(t.resultIntent);
        EcrService.ecrTransactions.add(t);
    }

    /**
     * SEND_DOCUMENT and CHARGE_ROOM: the document they carry is charged to Hotelizer, off the UI
     * thread, and the HotelizerResult answered in a SaleResult of that document.
     */
    private void chargeToHotelizer(String action) throws Exception {
        // Parsed on the UI thread so XML errors are answered by onCreate's catch; only the HTTP
        // call moves to a thread, since Android forbids network access on the main thread.
        Document document = XMLBuilder.getDocumentFromXML(HioposDocumentReader.readDocumentXml(this, getIntent()));
        new Thread(() -> {
            try {
                HotelizerResult result = new HotelizerService(Settings.getHotelizerUsername(), Settings.getHotelizerPassword())
                        .SendToHotelizer(HotelizerParser.parseCharge(document));
                DocumentHeader h = document.getHeader();
                Intent answer = new Intent(action);
                // The sale result echoes the header's serie, number, service number, control code
                // and print block next to the Hotelizer outcome.
                answer.putExtra(EcrService.EXTRA_RESULT, XMLBuilder.getSaleResultXML(h.serie, h.number, h.serviceNumber, h.controlCode, h.blockToPrint, result));
                // Safe to call from this worker thread because SetActivityResult posts its work to
                // the UI thread.
                SetActivityResult(RESULT_OK, answer);
            } catch (Exception e) {
                AppLogger.error("MainActivity " + action, e);
                Intent error = new Intent(action);
                error.putExtra("ErrorMessage", e.getMessage());
                SetActivityResult(RESULT_CANCELED, error);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The requestCode picks the branch; an unknown code is ignored.
        if (requestCode == GET_CUSTOMER_REQUEST) {
            Intent result = new Intent(ICGActions.GET_CUSTOMER);
            if (resultCode == RESULT_OK) {
                // On RESULT_OK the chosen customer comes as JSON in the Customer extra and is
                // answered as customer XML.
                InvoiceCustomer customer = new Gson().fromJson(data.getStringExtra("Customer"), InvoiceCustomer.class);
                result.putExtra(EcrService.EXTRA_RESULT, XMLBuilder.getCustomerResultXMLV2(customer));
            } else if (data != null) {
                result.putExtra("ErrorMessage", data.getStringExtra("Error"));
            }
            // The child's result code is passed through unchanged.
            SetActivityResult(resultCode, result);
        } else if (requestCode == EFT_SETUP_REQUEST) {
            SetActivityResult(RESULT_OK, new Intent(ICGActions.EFT_SHOW_SETUP_SCREEN));
        } else if (requestCode == HOTEL_SETUP_REQUEST) {
            SetActivityResult(RESULT_OK, new Intent(ICGActions.SHOW_HOTEL_SETUP_SCREEN));
        } else if (requestCode == PosDevice.WORLDLINE_APP2APP_REQUEST_CODE || requestCode == PosDevice.EPAY_APP2APP_REQUEST_CODE
                || requestCode == PosDevice.NGB_APP2APP_REQUEST_CODE || requestCode == PosDevice.EDPS_APP2APP_REQUEST_CODE) {
            try {
                EcrService.finishEft(EcrService.eftTransaction, eftResponse(requestCode, data));
            } catch (Exception e) {
                AppLogger.error("MainActivity EFT result", e);
                EcrService.eftTransaction.resultIntent.putExtra("TransactionResult", "FAILED");
                EcrService.eftTransaction.resultIntent.putExtra("ErrorMessage", e.getMessage());
                FinishEftTransaction(EcrService.eftTransaction.resultIntent, false);
            }
        }
    }

    /** The payment app's answer read by its parser; no answer is a declined payment. */
    private static PosTransactionResponse eftResponse(int requestCode, Intent data) {
        // Starts empty, so an Epay result that parses to nothing stays a declined payment.
        PosTransactionResponse response = new PosTransactionResponse();
        if (requestCode == PosDevice.WORLDLINE_APP2APP_REQUEST_CODE) {
            response = WorldlinePosDevice.parseResult(data);
        } else if (requestCode == PosDevice.EPAY_APP2APP_REQUEST_CODE) {
            EpayPayment payment = EpaySoftPosHelper.parseEpayResult(data);
            if (payment != null) {
                response.IsApproved = payment.resultCode == 0;
                response.MerchantApproved = response.IsApproved;
                // The Epay amount is in currency units and is turned into cents: 12.5 gives
                // "1250", and 19.99, whose product is just below 1999, rounds to "1999".
                response.Amount = String.valueOf(Math.round(payment.transaction.amount * 100));
                response.AuthCode = payment.transaction.authCode;
                response.Rrn = payment.rrn;
                response.TerminalId = payment.tid;
                response.MerchantId = payment.mid;
                response.CardType = payment.transaction.cardType;
                response.CardNumber = payment.transaction.card;
                response.TransactionId = payment.transaction.transactionKey;
                // TransactionId and TransactionData both carry the transaction key.
                response.TransactionData = payment.transaction.transactionKey;
                response.AadeTransactionId = payment.transaction.aadeTransactionId;
                response.TransactionDate = payment.transaction.addDate;
                response.Message = payment.transaction.message;
                response.NspCode = PosDevice.GetNspCode("EpayApp2App");
            }
        } else if (requestCode == PosDevice.NGB_APP2APP_REQUEST_CODE) {
            NbgApp2AppResultParser.Parsed parsed = NbgApp2AppResultParser.parse(data);
            response.IsApproved = parsed.approved();
            response.MerchantApproved = response.IsApproved;
            response.Amount = parsed.amount;
            response.TransactionId = parsed.transactionId;
            response.TransactionData = parsed.transactionId;
            response.TerminalId = parsed.tid;
            response.ReferenceNumber = parsed.uid;
            response.Message = parsed.error;
            response.NspCode = PosDevice.GetNspCode("NbgApp2App");
        } else {
            // Every other code is EDPS, whose reply is JSON in the "gr.edps.nbgtom.RESPONSE"
            // extra; with no intent the parser gets null.
            response = EdpsApp2AppResultParser.Parse(data == null ? null
                    : new Gson().fromJson(data.getStringExtra("gr.edps.nbgtom.RESPONSE"), EdpsApp2AppPosTransactionResponse.class));
        }
        // Fills in the stored signature only when the parser left none; the Worldline path has
        // already set it.
        if (response.ProviderSignature == null) {
            response.ProviderSignature = Settings.getLastProviderSignature();
        }
        return response;
    }

    /** Answers the POS app and closes this screen; any thread may call it. */
    public void SetActivityResult(int resultCode, Intent resultIntent) {
        // All three dialogs are hidden whichever is shown, and setResult runs before finish so the
        // POS app receives the answer.
        runOnUiThread(() -> {
            dialogManager.hidePrintReceiptDialog();
            dialogManager.hideCardTransactionDialog();
            dialogManager.hidePrintZDialog();
            setResult(resultCode, resultIntent);
            finish();
        });
    }

    public void SendBroadcastIntent(Intent intent) {
        sendBroadcast(intent);
    }

    public static void StartActivityForResult(Intent intent, int requestCode) {
        // Posts to the UI thread so worker threads such as the card drivers may call it.
        instance.runOnUiThread(() -> instance.startActivityForResult(intent, requestCode));
    }

    public static void StartActivity(Intent intent) {
        instance.runOnUiThread(() -> instance.startActivity(intent));
    }

    public static void FinishEftTransaction(Intent resultIntent, boolean success) {
        // ICGAction is cleared before the answer is sent, whatever the outcome.
        ICGAction = "";
        instance.SetActivityResult(success ? RESULT_OK : RESULT_CANCELED, resultIntent);
    }

    public static void UpdatePrintZDialogMessage(String message) {
        // Forwards to the dialog manager of the current instance.
        instance.dialogManager.updatePrintZDialogText(message);
    }
}
