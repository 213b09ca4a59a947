/*
 * Starts sales and cancellations in an external payment app by opening a pay/v1 deep-link URI, and
 * returns before any result exists. Sale and Refund each build the URI with one of two builders
 * chosen by isISV; the ISV builders add client credentials from VivaISVCredentials. Before
 * launching, both methods save the provider signature in Settings. URLResponseActivity reads that
 * signature back when it builds the result from the callback. The IPosDevice lookup methods return
 * null.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaApp2App;

import android.content.Intent;
import android.net.Uri;

import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.VivaISVCredentials;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.Settings;

import java.util.List;
import java.util.UUID;

public class VivaApp2AppPosDevice implements IPosDevice {

    /**
     * Supplies IsDemo, which selects the credential set, and StayInResultScreen for the
     * result-screen parameters.
     */
    EftPosDeviceSettings eftPosDeviceSettings;

    public VivaApp2AppPosDevice(EftPosDeviceSettings eftPosDeviceSettings) {
        this.eftPosDeviceSettings = eftPosDeviceSettings;
    }

    /**
     * Evaluated on each call, so a credentials or demo-setting change applies to the next sale or
     * refund.
     */
    private boolean isISV() {
        return new VivaISVCredentials(eftPosDeviceSettings.IsDemo).isConfigured();
    }

    /**
     * Gives a 32-character hex string: a random UUID with its four dashes removed.
     */
    private String generateISVClientTransactionId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {

        // Amount and tip are parsed as ints and sent unchanged; an empty or null TipAmount means
        // no tip, and a non-numeric amount throws to the caller.
        int amountToPay = Integer.parseInt(request.Amount);
        int tipAmount = 0;

        if(request.TipAmount != null && !request.TipAmount.isEmpty())
            tipAmount = Integer.parseInt(request.TipAmount);

        String providerSignatureData = request.ProviderClearText;

        String paymentMethod = "CardPresent";

        // IRIS requests use the same fixed label that URLResponseActivity sets as the card type on
        // IRIS results.
        if (request.IsIrisPayment)
            paymentMethod = "Άμεσες Πληρωμές IRIS";

        // One setting drives both show_receipt and show_transaction_result, as "true" or "false".
        String show_transaction_result = String.valueOf(eftPosDeviceSettings.StayInResultScreen);

        String saleIntentUri;

        if (isISV()) {
            saleIntentUri = buildISVSaleIntent(amountToPay, tipAmount, providerSignatureData, request, paymentMethod, show_transaction_result);
        } else {
            saleIntentUri = buildStandardSaleIntent(amountToPay, tipAmount, providerSignatureData, request, paymentMethod, show_transaction_result);
        }

        // Saved before launching so the signature is in Settings when the result comes back from
        // the payment app.
        PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
        posTransactionResponse.ProviderSignature = request.ProviderSignature;

        Settings.setLastPosTransactionResponse(posTransactionResponse);
        Settings.setLastProviderSignature(request.ProviderSignature);
        Settings.saveSettings();

        // ACTION_VIEW lets the system resolve the deep link. The flags start the target in a new
        // task and keep it out of the recent apps list.
        Intent implicit = new Intent(Intent.ACTION_VIEW,
                Uri.parse(saleIntentUri));
        implicit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        implicit.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        MainActivity.StartActivity(implicit);

        // Null because the outcome arrives later through the callback URI, not as a return value.
        return null;
    }

    private String buildStandardSaleIntent(int amountToPay, int tipAmount, String providerSignatureData,
                                          PosTransactionRequest request, String paymentMethod,
                                          String show_transaction_result) {
        StringBuilder intentBuilder = new StringBuilder();
        // With amount 1250, no tip and StayInResultScreen false, this gives
        // ...?appId=com.norteto.dask.cloud2ecr&action=sale&amount=1250&paymentMethod=CardPresent&show_receipt=false&show_transaction_result=false,
        // then the signature fields and the callback.
        intentBuilder.append("vivapayclient://pay/v1?");
        intentBuilder.append("appId=").append("com.norteto.dask.cloud2ecr");
        intentBuilder.append("&action=").append("sale");
        intentBuilder.append("&amount=").append(amountToPay);
        intentBuilder.append("&paymentMethod=").append(paymentMethod);
        intentBuilder.append("&show_receipt=").append(show_transaction_result);
        intentBuilder.append("&show_transaction_result=").append(show_transaction_result);
        intentBuilder.append("&aadeProviderId=").append(request.ProviderId);
        intentBuilder.append("&aadeProviderSignatureData=").append(providerSignatureData);
        intentBuilder.append("&aadeProviderSignature=").append(request.ProviderSignature);
        // tipAmount is sent only when non-zero.
        if(tipAmount != 0)
            intentBuilder.append("&tipAmount=").append(tipAmount);
        intentBuilder.append("&callback=").append("mycallbackscheme://result");
        return intentBuilder.toString();
    }

    private String buildISVSaleIntent(int amountToPay, int tipAmount, String providerSignatureData,
                                     PosTransactionRequest request, String paymentMethod,
                                     String show_transaction_result) {
        VivaISVCredentials cred = new VivaISVCredentials(eftPosDeviceSettings.IsDemo);
        StringBuilder intentBuilder = new StringBuilder();
        intentBuilder.append("vivapayclient://pay/v1?");
        intentBuilder.append("appId=").append("com.norteto.dask.cloud2ecr");
        intentBuilder.append("&action=").append("sale");
        // ISV sales use the request's SessionNumber as clientTransactionId.
        intentBuilder.append("&clientTransactionId=").append(request.SessionNumber);
        intentBuilder.append("&amount=").append(amountToPay);
        intentBuilder.append("&paymentMethod=").append(paymentMethod);
        intentBuilder.append("&show_receipt=").append(show_transaction_result);
        intentBuilder.append("&show_transaction_result=").append(show_transaction_result);
        intentBuilder.append("&aadeProviderId=").append(request.ProviderId);
        intentBuilder.append("&aadeProviderSignatureData=").append(providerSignatureData);
        intentBuilder.append("&aadeProviderSignature=").append(request.ProviderSignature);
        // ISV_amount is always 0 and ISV_currencyCode always 978. The client id, secret and source
        // code come from the credentials for the demo or live setting.
        intentBuilder.append("&ISV_amount=").append(0);
        intentBuilder.append("&ISV_clientId=").append(cred.ClientId);
        intentBuilder.append("&ISV_clientSecret=").append(cred.ClientSecret);
        intentBuilder.append("&ISV_sourceCode=").append(cred.SourceCode);
        intentBuilder.append("&ISV_currencyCode=").append(978);
        // The source code is repeated as ISV_merchantSourceCode only when it is non-empty.
        if (cred.SourceCode != null && !cred.SourceCode.isEmpty())
            intentBuilder.append("&ISV_merchantSourceCode=").append(cred.SourceCode);
        if(tipAmount != 0)
            intentBuilder.append("&tipAmount=").append(tipAmount);
        intentBuilder.append("&callback=").append("mycallbackscheme://result");
        return intentBuilder.toString();
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {

        // Amount is parsed to drop its leading zeros. The regex strips them from Net, Vat and
        // Total but keeps one "0" for an all-zero value. "0150", "0121", "0029" and "0150" with
        // terminal T1 give "150;121;29;150;T1".
        String formatted = Integer.parseInt(request.Amount) + ";" + request.NetAmount.replaceFirst("^0+(?!$)", "") + ";" + request.VatAmount.replaceFirst("^0+(?!$)", "") + ";" + request.TotalAmount.replaceFirst("^0+(?!$)", "") + ";" + request.TerminalId;

        // Uid, an empty field, the timestamp, then the amount part: "U;;TS;150;121;29;150;T1".
        String providerSignatureData = request.ProviderUid + ";;"
                + request.ProviderSignatureTimeStamp + ";"
                + formatted;

        String cancelIntentUri;
        if (isISV()) {
            cancelIntentUri = buildISVCancelIntent(providerSignatureData, request);
        } else {
            cancelIntentUri = buildStandardCancelIntent(providerSignatureData, request);
        }

        PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
        posTransactionResponse.ProviderSignature = request.ProviderSignature;
        // Unlike Sale, only the signature is saved; the last PosTransactionResponse in Settings
        // stays as it was.
        Settings.setLastProviderSignature(request.ProviderSignature);
        Settings.saveSettings();


        Intent implicit = new Intent(Intent.ACTION_VIEW,
                Uri.parse(cancelIntentUri));
        implicit.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        implicit.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        MainActivity.StartActivity(implicit);

        return null;
    }

    private String buildStandardCancelIntent(String providerSignatureData, PosTransactionRequest request) {
        StringBuilder intentBuilder = new StringBuilder();
        intentBuilder.append("vivapayclient://pay/v1?");
        intentBuilder.append("appId=").append("com.norteto.dask.cloud2ecr");
        intentBuilder.append("&action=").append("cancel");
        // URLResponseActivity sets TransactionData from the referenceNumber a sale returns, so a
        // caller passing that value back sends the same reference.
        intentBuilder.append("&referenceNumber=").append(request.TransactionData);
        intentBuilder.append("&aadeProviderId=").append(request.ProviderId);
        intentBuilder.append("&aadeProviderSignatureData=").append(providerSignatureData);
        intentBuilder.append("&aadeProviderSignature=").append(request.ProviderSignature);
        intentBuilder.append("&callback=").append("mycallbackscheme://result");
        return intentBuilder.toString();
    }

    private String buildISVCancelIntent(String providerSignatureData, PosTransactionRequest request) {
        VivaISVCredentials cred = new VivaISVCredentials(eftPosDeviceSettings.IsDemo);
        StringBuilder intentBuilder = new StringBuilder();
        intentBuilder.append("vivapayclient://pay/v1?");
        intentBuilder.append("appId=").append("com.norteto.dask.cloud2ecr");
        intentBuilder.append("&action=").append("cancel");
        intentBuilder.append("&referenceNumber=").append(request.TransactionData);
        intentBuilder.append("&aadeProviderId=").append(request.ProviderId);
        intentBuilder.append("&aadeProviderSignatureData=").append(providerSignatureData);
        intentBuilder.append("&aadeProviderSignature=").append(request.ProviderSignature);
        // ISV cancels add only the client id, secret and source code; no clientTransactionId,
        // amount or currency is sent.
        intentBuilder.append("&ISV_clientId=").append(cred.ClientId);
        intentBuilder.append("&ISV_clientSecret=").append(cred.ClientSecret);
        intentBuilder.append("&ISV_sourceCode=").append(cred.SourceCode);
        intentBuilder.append("&callback=").append("mycallbackscheme://result");
        return intentBuilder.toString();
    }

    /**
     * This device keeps no preloaded transactions or terminal list, so all three lookups return
     * null.
     */
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String sessionNumber) throws Exception {
        return null;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }

}
