/*
 * Turns a payment result that arrives as the query parameters of a deep-link URI into a result
 * Intent, hands it to MainActivity.FinishEftTransaction and closes itself. On success it pads the
 * amounts and fills a PosTransactionResponse. MainActivity.ICGAction then chooses the route. The
 * ICG route packs the signature, transaction id, tip and IRIS flag into a JSON TransactionData
 * extra. The web route stores the response in Settings and adds amount, tip, receipt and batch
 * extras. Any other status sends a FAILED result.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaApp2App;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.PosReceiptCreator;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.R;
import com.norteto.dask.cloud2ecr.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class URLResponseActivity extends AppCompatActivity {

    /**
     * Built fresh in onCreate; its action is the fixed default or MainActivity.ICGAction, and its
     * extras are what FinishEftTransaction receives.
     */
    private Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urlresponse);

        // The only input is the launching intent's data URI; its action values sale and cancel
        // match those VivaApp2AppPosDevice writes into its requests.
        Uri data = getIntent().getData();
        AppLogger.info("URLResponseActivity: " + data.toString());
        String status = data.getQueryParameter("status");



        String action = data.getQueryParameter("action");

        // Default action. The ICG route replaces it with MainActivity.ICGAction, and either way
        // the intent starts with no extras.
        result = new Intent("icg.actions.electronicpayment.Cloud2EFT.TRANSACTION");
        //check MainActivity.ICGaction and see if it is empty if not it is the action we need to return.
        if(MainActivity.ICGAction != "")
        {
            result = new Intent(MainActivity.ICGAction);
        }
        // sale gives SALE, while cancel and refund both give REFUND; any other action adds no
        // TransactionType extra.
        if(action.equals("sale"))
        {
            result.putExtra("TransactionType", "SALE");
        }
        else if (action.equals("cancel"))
        {
            result.putExtra("TransactionType", "REFUND");
        }
        else if(action.equals("refund"))
        {
            result.putExtra("TransactionType", "REFUND");
        }

        if(status.equals("success"))
        {

            String amount = data.getQueryParameter("amount");

            // Left-pads to at least four digits: "5" becomes "0005", "42" becomes "0042", "123"
            // becomes "0123"; longer values stay unchanged.
            if(amount.length() == 1){
                amount = "000" + amount;
            }
            else if (amount.length() == 2){
                amount = "00" + amount;
            }
            else if (amount.length() == 3){
                amount = "0" + amount;
            }

            String tipAmount = data.getQueryParameter("tipAmount");

            // The tip is optional, so padding runs only when it is present; a missing tip stays
            // null and later selects the no-tip branches.
            if(tipAmount != null){
                if(tipAmount.length() == 1){
                    tipAmount = "000" + tipAmount;
                }
                else if (tipAmount.length() == 2){
                    tipAmount = "00" + tipAmount;
                }
                else if (tipAmount.length() == 3){
                    tipAmount = "0" + tipAmount;
                }
            }

            String aadeTransactionId = data.getQueryParameter("aadeTransactionId");

            AppLogger.info("AadeTransactionId: " + aadeTransactionId);

            int transactionType = -1;
            if(data.getQueryParameter("transactionTypeId") != null)
                transactionType = Integer.parseInt(data.getQueryParameter("transactionTypeId"));
            // transactionTypeId values 60, 61 and 84 mark an IRIS payment; an absent id leaves -1,
            // so the payment counts as non-IRIS.
            boolean isIrisPayment = transactionType == 60 || transactionType == 61 || transactionType == 84;


            // IsApproved is fixed to true because this block runs only for status success.
            // referenceNumber feeds BatchNumber, ReferenceNumber and TransactionData alike; the
            // cancel builders send request.TransactionData as referenceNumber.
            PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
            posTransactionResponse.BatchNumber = data.getQueryParameter("referenceNumber");
            posTransactionResponse.Rrn = data.getQueryParameter("rrn");
            posTransactionResponse.TransactionId = data.getQueryParameter("transactionId");
            posTransactionResponse.TerminalId = data.getQueryParameter("tid");
            posTransactionResponse.AuthCode = data.getQueryParameter("authorisationCode");
            posTransactionResponse.VerificationMethod = data.getQueryParameter("verificationMethod");
            posTransactionResponse.CardNumber = data.getQueryParameter("accountNumber");
            posTransactionResponse.Amount = amount;
            posTransactionResponse.TransactionDate = data.getQueryParameter("transactionDate");
            posTransactionResponse.PanEntryMode = data.getQueryParameter("paymentMethod");
            posTransactionResponse.Aid = data.getQueryParameter("aid");
            posTransactionResponse.TipAmount = data.getQueryParameter("tipAmount");
            posTransactionResponse.CardType = data.getQueryParameter("cardType");
            posTransactionResponse.ReferenceNumber = data.getQueryParameter("referenceNumber");
            posTransactionResponse.OrderCode = data.getQueryParameter("orderCode");
            posTransactionResponse.ShortOrderCode = data.getQueryParameter("shortOrderCode");
            String installmentStr = data.getQueryParameter("installments");
            posTransactionResponse.Installments = (installmentStr == null) ? 0 : Integer.valueOf(installmentStr);
            posTransactionResponse.Message = data.getQueryParameter("message");
            posTransactionResponse.TransactionData = data.getQueryParameter("referenceNumber");
            posTransactionResponse.IsApproved = true;
            // Boolean.valueOf gives true only for "true" in any letter case, so a missing
            // parameter gives false.
            posTransactionResponse.MerchantApproved = Boolean.valueOf(data.getQueryParameter("merchantApproved"));
            posTransactionResponse.IsIris = isIrisPayment;

            if(isIrisPayment)
            {
                posTransactionResponse.CardType = "Άμεσες Πληρωμές IRIS";
                posTransactionResponse.PaymentType = 1;
            }

            // Ids of 15 or more characters are split: "ABCDEFGHIJKLMNOPQRST" becomes
            // "tr1;ABC;DEFGHIJKLMNO;PQRST", and a 15-character id ends with an empty last part;
            // null or shorter ids are kept as received.
            posTransactionResponse.AadeTransactionId = (aadeTransactionId != null && aadeTransactionId.length() >= 15) ? "tr1;" + aadeTransactionId.substring(0, 3) + ";" + aadeTransactionId.substring(3, 15) + ";" + aadeTransactionId.substring(15) : aadeTransactionId;
            AppLogger.info("reposponse aade: " + posTransactionResponse.AadeTransactionId);
            posTransactionResponse.NspCode = "6";

            // Reads back the signature that Sale or Refund stored with
            // Settings.setLastProviderSignature before opening the payment app.
            posTransactionResponse.ProviderSignature = Settings.getLastProviderSignature();


            posTransactionResponse.MerchantId = data.getQueryParameter("shortOrderCode");
            posTransactionResponse.Date = data.getQueryParameter("transactionDate");

            try{
                //Case ICG
                if(MainActivity.ICGAction != "")
                {
                    String transactionData = Settings.getLastProviderSignature();
                    String transIdNew = posTransactionResponse.AadeTransactionId;
                    String tipAmountForICG = tipAmount;
                    // The ICG tip is in whole units: the padded "0250" parses to 250 and becomes
                    // 2.5; an empty, missing or non-numeric tip leaves 0.
                    double tipAmountIcg = 0;
                    if(tipAmountForICG != null && !tipAmountForICG.isEmpty()) {

                        try {
                            tipAmountIcg = Integer.parseInt(tipAmountForICG);
                            tipAmountIcg = tipAmountIcg / 100.0;
                        }
                        catch (Exception e) {
                            // Not a number
                        }
                    }
                    // The JSON holds the saved signature, the reformatted transaction id, the tip
                    // and the IRIS flag; the receipt extras are sent as empty strings.
                    JSONObject jObjectData = new JSONObject();
                    jObjectData.put("signatureProvider", transactionData);
                    jObjectData.put("transactionId", transIdNew);
                    jObjectData.put("tipAmount", tipAmountIcg);
                    jObjectData.put("isIris", posTransactionResponse.IsIris);
                    String transactionDataJson = jObjectData.toString();// no receipt now
                    result.putExtra("TransactionResult", "ACCEPTED");
                    result.putExtra("TransactionData", transactionDataJson);
                    result.putExtra("IdTransaction", transIdNew);
                    result.putExtra("MerchantReceipt", "");
                    result.putExtra("CustomerReceipt", "");
                    AppLogger.info("URLResponseActivity resultIntent extras: " + result.getExtras().toString());
                    // finish only schedules the close, so the call after it still runs and
                    // delivers the accepted result.
                    finish();
                    MainActivity.FinishEftTransaction(result,true);
                }else // Case web
                {
                    // The Amount extra excludes the tip: "1250" minus "0250" gives "1000". The
                    // subtraction drops the padding, so "0100" minus "0050" gives "50". Without a
                    // tip, the padded amount and "000" are sent.
                    if(tipAmount != null){
                        result.putExtra("TipAmount", tipAmount);
                        int amountValue = Integer.parseInt(amount) - Integer.parseInt(tipAmount);
                        result.putExtra("Amount", String.valueOf(amountValue));
                    }
                    else{
                        result.putExtra("TipAmount", "000");
                        result.putExtra("Amount", amount);
                    }



                    // Appends to the stored list, starting a new list when none exists. It also
                    // records the response as the last one and persists Settings before the result
                    // goes out.
                    List<PosTransactionResponse> posTransactionResponses = Settings.getPosTransactionResponses();

                    if (posTransactionResponses == null)
                        posTransactionResponses = new ArrayList<>();

                    posTransactionResponses.add(posTransactionResponse);
                    Settings.setPosTransactionResponses(posTransactionResponses);
                    Settings.setLastPosTransactionResponse(posTransactionResponse);
                    Settings.saveSettings();

                    result.putExtra("TransactionResult", "ACCEPTED");

                    // CustomerReceipt is added only when PosReceiptCreator returns text.
                    String receiptMessage = PosReceiptCreator.GetCustomerReceipt(posTransactionResponse);

                    if(receiptMessage != null)
                        result.putExtra("CustomerReceipt", receiptMessage);

                    result.putExtra("BatchNumber", posTransactionResponse.BatchNumber);
                    result.putExtra("TransactionData", posTransactionResponse.TransactionData);
                    finish();
                    MainActivity.FinishEftTransaction(result, true);
                } // Web case


            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        else{
            // ErrorMessage carries the message parameter, and FinishEftTransaction is told the
            // transaction did not succeed.
            String errorMessage = data.getQueryParameter("message");
            result.putExtra("TransactionResult", "FAILED");
            result.putExtra("ErrorMessage", data.getQueryParameter("message"));
            finish();
            MainActivity.FinishEftTransaction(result,false);
        }
    }
}
