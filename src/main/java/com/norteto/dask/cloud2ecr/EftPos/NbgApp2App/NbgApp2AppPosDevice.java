package com.norteto.dask.cloud2ecr.EftPos.NbgApp2App;

import android.content.Intent;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;
import com.norteto.dask.cloud2ecr.MainActivity;

import java.net.URLEncoder;
import java.util.List;

public class NbgApp2AppPosDevice implements IPosDevice {

    /**
     * Scheme prefix that the request path and query are appended to.
     */
    private String uriPrefix = "nbgpaytxn://";

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest pt) throws Exception {
        // Needs at least eight ';'-separated fields: index 0 is uid, 2 is the signature timestamp,
        // 3 is the paid amount in integer minor units, 4 to 6 are net, VAT and total, and 7 is
        // tid. Fewer fields throw ArrayIndexOutOfBoundsException.
        String[] c = pt.ProviderClearText.split(";");

        NbgApp2AppRequest t = new NbgApp2AppRequest();
        t.appId = "com.norteto.dask.cloud2ecr";
        t.Amount = Integer.parseInt(c[3]);
        // TipAmount must be an integer string in minor units; anything else, null included, throws
        // NumberFormatException.
        t.TipAmount = Integer.parseInt(pt.TipAmount);
        t.TxnType = 0;
        t.uid = c[0];

        NbgApp2AppProviderData d = new NbgApp2AppProviderData();
        d.signature = pt.ProviderSignature;
        d.signatureTimestamp = c[2];
        d.uid = c[0];
        d.netAmount = c[4];
        d.vatAmount = c[5];
        d.totalAmount = c[6];
        d.paidAmount = c[3];
        d.tid = c[7];

        t.ProviderData = d;

        // Overwrites the caller's request fields with decimal strings. For example, c[3] "1250"
        // becomes 12.5, which formats as "12.50"; the replace turns a locale comma such as "12,50"
        // into a dot.
        pt.Amount = String.format("%.2f", Integer.parseInt(c[3]) / 100.00).replace(",", ".");
        pt.TipAmount = String.format("%.2f", Integer.parseInt(pt.TipAmount) / 100.00).replace(",", ".");

        String providerData = new Gson().toJson(d);
        // UTF-8 URL encoding keeps the JSON's quotes, braces and non-ASCII text together as one
        // query value; URLEncoder writes spaces as '+'.
        String encodedProviderData = URLEncoder.encode(providerData, "UTF-8");

        String PreloadTransaction = "False";
        String test = "False";

        // Amount and TipAmount are both sent in decimal form.
        // CashbackAmount is always "0".
        String request = String.format("request/v2?&Amount=%s&CurrencyCode=%s&TxnType=%s&appId=%s&uid=%s&CashbackAmount=%s&TipAmount=%s&PreLoadTransaction=%s&isTaxFree=%s&ProviderData=%s", pt.Amount, t.CurrencyCode, t.TxnType, "YOUR_NBG_APP_ID", d.uid, "0", pt.TipAmount, PreloadTransaction, test, encodedProviderData);

        String url = uriPrefix + request;

        Intent intent = new Intent();
        intent.setAction("com.mellongroup.softpos.PERFORM_TRANSACTION");
        intent.putExtra("Uri", url);

        // Request code 310 tags the launched activity. No response is built here, so the outcome
        // is not in the return value.
        MainActivity.StartActivityForResult(intent, 310);

        return null;
    }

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

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest pt) throws Exception {

        // Uses the same field layout as Sale, with TxnType 1, and leaves pt.TipAmount unchanged.
        String[] c = pt.ProviderClearText.split(";");

        NbgApp2AppRequest t = new NbgApp2AppRequest();
        t.appId = "com.norteto.dask.cloud2ecr";
        t.Amount = Integer.parseInt(c[3]);
        t.TipAmount = Integer.parseInt(pt.TipAmount);
        t.TxnType = 1;
        t.uid = c[0];

        NbgApp2AppProviderData d = new NbgApp2AppProviderData();
        d.signature = pt.ProviderSignature;
        d.signatureTimestamp = c[2];
        d.uid = c[0];
        d.netAmount = c[4];
        d.vatAmount = c[5];
        d.totalAmount = c[6];
        d.paidAmount = c[3];
        d.tid = c[7];

        t.ProviderData = d;

        pt.Amount = String.format("%.2f", Integer.parseInt(c[3]) / 100.00).replace(",", ".");

        String providerData = new Gson().toJson(d);
        String encodedProviderData = URLEncoder.encode(providerData, "UTF-8");

        String PreloadTransaction = "False";
        String test = "False";

        // The tip is formatted inline from t.TipAmount, so 150 gives "1.50".
        String request = String.format("request/v2?&Amount=%s&CurrencyCode=%s&TxnType=%s&appId=%s&uid=%s&CashbackAmount=%s&TipAmount=%s&PreLoadTransaction=%s&isTaxFree=%s&ProviderData=%s", pt.Amount, t.CurrencyCode, t.TxnType, "YOUR_NBG_APP_ID", d.uid, "0", String.format("%.2f", t.TipAmount / 100.00).replace(",", "."), PreloadTransaction, test, encodedProviderData);

        String url = uriPrefix + request;

        Intent intent = new Intent();
        intent.setAction("com.mellongroup.softpos.PERFORM_TRANSACTION");
        intent.putExtra("Uri", url);

        MainActivity.StartActivityForResult(intent, 310);

        return null;
    }
}
