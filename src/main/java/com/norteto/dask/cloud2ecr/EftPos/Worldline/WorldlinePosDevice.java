/*
 * Sale and Refund both build their intent in createIntent from the semicolon-separated
 * ProviderClearText and start it through MainActivity under WORLDLINE_APP2APP_REQUEST_CODE.
 * Because the payment app answers asynchronously, MainActivity.onActivityResult later passes the
 * returned intent to the static parseResult, which builds the PosTransactionResponse and keeps the
 * stored token current. The stored token written there is what the next createIntent call sends.
 * The preload and terminal lookups are not served by this driver and return null.
 */
package com.norteto.dask.cloud2ecr.EftPos.Worldline;

import android.content.Intent;

import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;
import com.norteto.dask.cloud2ecr.MainActivity;
import com.norteto.dask.cloud2ecr.Settings;

import java.util.List;

/**
 * Hands sales and refunds to the payment app by intent (request code 110) with the stored
 * Worldline token and the device's Username. The outcome arrives later as an activity result, read
 * by parseResult, so Sale and Refund return null.
 */
public class WorldlinePosDevice implements IPosDevice {

    /**
     * Action of every intent createIntent builds; the payment app must answer this action.
     */
    public static final String ACTION = "worldline.example.PERFORM_TRANSACTION";

    /**
     * Only its Username is read, in createIntent.
     */
    private EftPosDeviceSettings settings;

    public WorldlinePosDevice(EftPosDeviceSettings settings) {
        this.settings = settings;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {
        // StartActivityForResult posts onto MainActivity's UI thread, so this returns before the
        // payment app even opens; the null tells the caller the result comes later through
        // onActivityResult.
        MainActivity.StartActivityForResult(createIntent(request, "SALE"), PosDevice.WORLDLINE_APP2APP_REQUEST_CODE);
        return null;
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {
        Intent intent = createIntent(request, "REFUND");
        // Refund differs from Sale only by this extra, copied unchanged from the request.
        intent.putExtra("TransactionData", request.TransactionData);
        MainActivity.StartActivityForResult(intent, PosDevice.WORLDLINE_APP2APP_REQUEST_CODE);
        return null;
    }

    /**
     * ProviderClearText as the other app-to-app drivers read it: 0 uid, 2 timestamp, 3 amount, 4
     * net, 5 vat, 6 total, 7 tid.
     */
    private Intent createIntent(PosTransactionRequest request, String transactionType) {
        // createIntent needs at least eight fields: fewer throws ArrayIndexOutOfBoundsException at
        // c[7], and a null ProviderClearText throws NullPointerException. String.split drops
        // trailing empty strings, so a value ending in an empty tid such as
        // "u;x;t;1250;1008;242;1250;" also yields only seven elements. With
        // "u;x;t;1250;1008;242;1250;T1", Amount is "1250" and Tid is "T1".
        String[] c = request.ProviderClearText.split(";");
        Intent intent = new Intent(ACTION);
        intent.putExtra("TransactionType", transactionType);
        // The token is read from Settings on each call, so one renewed by parseResult is sent with
        // the next request.
        intent.putExtra("Token", Settings.getWorldlineToken());
        intent.putExtra("Username", settings.Username);
        intent.putExtra("Amount", c[3]);
        // The tip comes from the request itself, not from the clear text, and keeps whatever
        // string form the request has.
        intent.putExtra("TipAmount", request.TipAmount);
        intent.putExtra("Uid", c[0]);
        intent.putExtra("SignatureTimestamp", c[2]);
        intent.putExtra("NetAmount", c[4]);
        intent.putExtra("VatAmount", c[5]);
        intent.putExtra("TotalAmount", c[6]);
        intent.putExtra("Tid", c[7]);
        intent.putExtra("Signature", request.ProviderSignature);
        return intent;
    }

    /**
     * Reads the payment app's answer. A renewed token replaces the stored one. Only Result
     * "APPROVED" counts as approved.
     */
    public static PosTransactionResponse parseResult(Intent data) {
        PosTransactionResponse response = new PosTransactionResponse();
        // With no returned intent the response is left with nothing set, which callers treat as
        // not approved.
        if (data == null)
            return response;
        String token = data.getStringExtra("Token");
        // Only a non-empty token replaces the stored one, and saveSettings persists it at once so
        // it outlives this process.
        if (token != null && !token.isEmpty()) {
            Settings.setWorldlineToken(token);
            Settings.saveSettings();
        }
        // Calling equals on the literal makes a missing Result extra count as declined instead of
        // throwing.
        response.IsApproved = "APPROVED".equals(data.getStringExtra("Result"));
        response.MerchantApproved = response.IsApproved;
        response.Amount = data.getStringExtra("Amount");
        response.TipAmount = data.getStringExtra("TipAmount");
        response.AuthCode = data.getStringExtra("AuthCode");
        response.Rrn = data.getStringExtra("Rrn");
        response.TransactionId = data.getStringExtra("TransactionId");
        response.AadeTransactionId = data.getStringExtra("AadeTransactionId");
        response.TerminalId = data.getStringExtra("Tid");
        response.CardNumber = data.getStringExtra("CardNumber");
        response.CardType = data.getStringExtra("CardType");
        response.TransactionDate = data.getStringExtra("TransactionDate");
        // Date, ReferenceNumber and TransactionData are copies, so code reading any of these
        // fields gets the same value as TransactionDate or TransactionId.
        response.Date = response.TransactionDate;
        response.ReferenceNumber = response.TransactionId;
        response.TransactionData = response.TransactionId;
        response.Message = data.getStringExtra("ErrorMessage");
        // The reply carries no signature; the last one stored in Settings is used.
        response.ProviderSignature = Settings.getLastProviderSignature();
        return response;
    }

    /**
     * This driver has no preload support or terminal list, so this method and the two below return
     * null.
     */
    @Override
    public PosTransactionResponse GetPreloadedTransaction(String id) throws Exception {
        return null;
    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }
}
