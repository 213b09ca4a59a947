/*
 * Launches an external SoftPOS app for card sales and refunds by packing request data into nested
 * JSON and sending it as an Intent extra. Sale and Refund each split the provider clear text on
 * semicolons and copy fixed positions into an extras object. They then serialize extras into the
 * data object, serialize the operation wrapper into payload, and finally serialize the outer
 * wrapper. Neither method waits for the outcome: each starts the activity with request code 210
 * and returns null, and EpaySoftPosHelper parses a returned Intent. The preload and terminal
 * queries all return null.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;
import com.norteto.dask.cloud2ecr.MainActivity;

import java.util.Arrays;
import java.util.List;

public class EpayApp2AppPosDevice implements IPosDevice {

    private EftPosDeviceSettings eftPosDeviceSettings;

    public EpayApp2AppPosDevice(EftPosDeviceSettings eftPosDeviceSettings) {
        this.eftPosDeviceSettings = eftPosDeviceSettings;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {
        // ProviderClearText must hold at least eight semicolon-separated items: index 0 uid, 2
        // time_stamp, 3 amount, 4 net, 5 vat, 6 total and 7 tid; index 1 is not read. String.split
        // drops trailing empty items, so "u;x;t;10.00;8.06;1.94;10.00;" yields only seven parts,
        // and get(7) throws an index exception before any Intent is built.
        String[] signatureParts = request.ProviderClearText.split(";");
        List<String> signatureItemsList = Arrays.asList(signatureParts);

        // serializeNulls keeps unset fields as explicit nulls in every JSON layer.
        // disableHtmlEscaping stops Gson from turning characters such as = or < into unicode
        // escapes inside the quoted strings.
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

        EpayApp2AppSaleRequest epayApp2AppSaleRequest = new EpayApp2AppSaleRequest();
        EpayApp2AppRequest epayApp2AppRequest = new EpayApp2AppRequest();
        EpayApp2AppRequestData epayApp2AppRequestData = new EpayApp2AppRequestData();

        // The amount is passed through as the raw text of item 3, unlike the tip, which is
        // reformatted below.
        epayApp2AppRequestData.amount = signatureItemsList.get(3);
        if (request.TipAmount != null && !request.TipAmount.isEmpty()) {
            try {
                // TipAmount is read as integer cents, so "150" becomes 1.5 and formats as "1.50".
                // A locale whose decimal separator is a comma gives "1,50", which the replace
                // turns back into "1.50". Null, empty or non-numeric text all give "0.00".
                int tipCents = Integer.parseInt(request.TipAmount);
                float tipValue = (float) tipCents / 100;
                epayApp2AppRequestData.tip = String.format("%.2f", tipValue);
                epayApp2AppRequestData.tip = epayApp2AppRequestData.tip.replace(',', '.');
            }
            catch (NumberFormatException ex) {
                epayApp2AppRequestData.tip = "0.00";
            }
        } else {
            epayApp2AppRequestData.tip = "0.00";
        }

        epayApp2AppRequestData.show_result = true;
        epayApp2AppRequestData.order_reference = request.ProviderUid;

        EpayApp2AppRequestDataExtras epayApp2AppRequestDataExtras = new EpayApp2AppRequestDataExtras();

        epayApp2AppRequestDataExtras.net_value= signatureItemsList.get(4);
        epayApp2AppRequestDataExtras.vat_value= signatureItemsList.get(5);
        epayApp2AppRequestDataExtras.payment_amount= signatureItemsList.get(3);
        epayApp2AppRequestDataExtras.tid= signatureItemsList.get(7);

        epayApp2AppRequestDataExtras.signature= request.ProviderSignature;
        epayApp2AppRequestDataExtras.time_stamp= signatureItemsList.get(2);

        epayApp2AppRequestDataExtras.uid= signatureItemsList.get(0);
        epayApp2AppRequestDataExtras.total_value= signatureItemsList.get(6);

        // extras is stored as a JSON string inside data, not as a nested object, so the final
        // extra carries JSON inside a string inside a string.
        epayApp2AppRequestData.extras = gson.toJson(epayApp2AppRequestDataExtras);

        epayApp2AppRequest.operation = "sale";
        epayApp2AppRequest.data = epayApp2AppRequestData;

        // payload likewise holds the serialized operation and data as a string; the outer
        // signature field keeps its empty default.
        epayApp2AppSaleRequest.payload = gson.toJson(epayApp2AppRequest);

        String epayApp2AppSaleRequestJson = gson.toJson(epayApp2AppSaleRequest);

        AppLogger.debug("Epay app2app sale request:", epayApp2AppSaleRequestJson);

        // The request code 210 is shared by Sale and Refund, so the result alone does not tell
        // which operation was started.
        Intent intent = new Intent("gr.epayworldwide.softpos.SOFTPOS");
        intent.putExtra("gr.epayworldwide.softpos.CONFIGURATION", epayApp2AppSaleRequestJson);

        MainActivity.StartActivityForResult(intent, 210);

        // No response exists yet; callers get null and must take the outcome from the activity
        // result.
        return null;
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {
        // Refund reads the same positions from ProviderClearText and fails the same way when fewer
        // than eight items remain after split.
        String[] signatureParts = request.ProviderClearText.split(";");
        List<String> signatureItemsList = Arrays.asList(signatureParts);

        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

        EpayApp2AppSaleRequest epayApp2AppSaleRequest = new EpayApp2AppSaleRequest();
        EpayApp2AppRefundRequest epayApp2AppRefundRequest = new EpayApp2AppRefundRequest();
        EpayApp2AppRefundRequestData epayApp2AppRefundRequestData = new EpayApp2AppRefundRequestData();

        // Unlike Sale, no tip, show_result or order reference is sent; the transaction to reverse
        // is named by request.TransactionData.
        epayApp2AppRefundRequestData.amount = signatureItemsList.get(3);
        epayApp2AppRefundRequestData.transaction_id = request.TransactionData;

        EpayApp2AppRequestDataExtras epayApp2AppRequestDataExtras = new EpayApp2AppRequestDataExtras();

        epayApp2AppRequestDataExtras.net_value= signatureItemsList.get(4);
        epayApp2AppRequestDataExtras.vat_value= signatureItemsList.get(5);
        epayApp2AppRequestDataExtras.payment_amount= signatureItemsList.get(3);
        epayApp2AppRequestDataExtras.tid= signatureItemsList.get(7);

        epayApp2AppRequestDataExtras.signature= request.ProviderSignature;
        epayApp2AppRequestDataExtras.time_stamp= signatureItemsList.get(2);

        epayApp2AppRequestDataExtras.uid= signatureItemsList.get(0);
        epayApp2AppRequestDataExtras.total_value= signatureItemsList.get(6);

        epayApp2AppRefundRequestData.extras = gson.toJson(epayApp2AppRequestDataExtras);

        epayApp2AppRefundRequest.operation = "refund";
        epayApp2AppRefundRequest.data = epayApp2AppRefundRequestData;

        // The refund wrapper travels in the same outer EpayApp2AppSaleRequest type as a sale.
        epayApp2AppSaleRequest.payload = gson.toJson(epayApp2AppRefundRequest);

        String epayApp2AppSaleRequestJson = gson.toJson(epayApp2AppSaleRequest);

        AppLogger.debug("Epay app2app refund request:", epayApp2AppSaleRequestJson);

        Intent intent = new Intent("gr.epayworldwide.softpos.SOFTPOS");
        intent.putExtra("gr.epayworldwide.softpos.CONFIGURATION", epayApp2AppSaleRequestJson);

        MainActivity.StartActivityForResult(intent, 210);

        return null;
    }

    /**
     * These three queries are not served by this device and return null, not an empty list.
     */
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String transactionId) throws Exception {
        return null;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }
}
