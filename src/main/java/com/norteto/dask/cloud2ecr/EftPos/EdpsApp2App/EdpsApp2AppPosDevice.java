/*
 * Sends sale and refund requests to another Android app. Each method copies fields from the
 * generic PosTransactionRequest and from the device settings given to the constructor into an
 * EdpsApp2AppPosTransactionRequest. It then serializes that to JSON with Gson and starts an
 * activity for result through MainActivity. Both methods return null, so the outcome arrives later
 * through the activity result rather than through the return value.
 */
package com.norteto.dask.cloud2ecr.EftPos.EdpsApp2App;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;
import com.norteto.dask.cloud2ecr.MainActivity;

import java.util.List;

public class EdpsApp2AppPosDevice implements IPosDevice {

    private EftPosDeviceSettings eftPosDeviceSettings;

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {

        // ProviderClearText is split on semicolons and the fourth field is taken as the amount, so
        // for "a;b;c;1250" the amount is 1250. Fewer than four fields throws
        // ArrayIndexOutOfBoundsException, and a non-integer field throws NumberFormatException out
        // of Sale.
        String[] input = request.ProviderClearText.split(";");


        // serializeNulls keeps null fields such as originalTransaction in the JSON. HTML escaping
        // is off, so characters like < or = in the provider text stay literal.
        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

        EdpsApp2AppPosTransactionRequest posTransactionRequest = new EdpsApp2AppPosTransactionRequest();
        posTransactionRequest.data.transaction.amount = Integer.parseInt(input[3]);


        // A missing, empty or unparsable tip becomes 0, which leaves tip at its default of 0.
        int tipAmount = ParseTipAmountToInt(request.TipAmount);
        if (tipAmount > 0)
            posTransactionRequest.data.transaction.tip = tipAmount;

        posTransactionRequest.data.aade.isRestaurant = false;
        posTransactionRequest.data.aade.provider.input = request.ProviderClearText;
        posTransactionRequest.data.aade.provider.signature = request.ProviderSignature;

        posTransactionRequest.data.properties.printReceipt = eftPosDeviceSettings.PrintReceipt;
        posTransactionRequest.version = 1;


        String result = gson.toJson(posTransactionRequest);

        Intent intent = new Intent("gr.edps.nbgtom.NBGTOM");
        intent.putExtra("gr.edps.nbgtom.REQUEST", result);
        // Starts the other app with request code 410; the sale outcome is not known when Sale
        // returns.
        MainActivity.StartActivityForResult(intent, 410);

        return null;
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {

        request.ProviderClearText.split(";");


        Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

        EdpsApp2AppPosTransactionRequest posTransactionRequest = new EdpsApp2AppPosTransactionRequest();
        // A refund sends no transaction block, so with serializeNulls the JSON carries transaction
        // as null. The original transaction id comes from request.TransactionData.
        posTransactionRequest.operation="REFUND";
        posTransactionRequest.data.transaction=null;
        posTransactionRequest.data.originalTransaction=new EdpsApp2AppOriginalTransaction();
        posTransactionRequest.data.originalTransaction.transactionId=request.TransactionData;


        posTransactionRequest.data.aade.isRestaurant = false;
        posTransactionRequest.data.aade.provider.input = request.ProviderClearText;
        posTransactionRequest.data.aade.provider.signature = request.ProviderSignature;

        posTransactionRequest.data.properties.printReceipt = eftPosDeviceSettings.PrintReceipt;
        posTransactionRequest.version = 1;


        String result = gson.toJson(posTransactionRequest);

        Intent intent = new Intent("gr.edps.nbgtom.NBGTOM");
        intent.putExtra("gr.edps.nbgtom.REQUEST", result);
        MainActivity.StartActivityForResult(intent, 410);

        return null;

    }

    /**
     * Turns the tip text into an int, so "150" gives 150 while "1.5" or null gives 0; a bad tip
     * never aborts a sale.
     */
    private int ParseTipAmountToInt(String tipAmount) {
        int result = 0;
        if (tipAmount != null && !tipAmount.isEmpty()) {
            try {
                result = Integer.parseInt(tipAmount);
            } catch (Exception e) {
                result = 0;
            }
        }

        return result;

    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        // Preloaded lookups and terminal listing are not backed by this device and return null.
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String request) throws Exception {
        return null;
    }


    public EdpsApp2AppPosDevice(EftPosDeviceSettings deviceSettings) {
        eftPosDeviceSettings = deviceSettings;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }
}
