/*
 * Turns the Intent returned by the payment app into a Parsed record of strings. The "ResponseUri"
 * extra supplies the result code and error and, on approval, the amount, transaction id and uid.
 * The "Uri" extra, which holds the request URI, supplies tid from its ProviderData JSON. A missing
 * Intent, extras bundle or extra leaves the matching fields null instead of throwing.
 */
package com.norteto.dask.cloud2ecr.EftPos.NbgApp2App;

import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NbgApp2AppResultParser
{
    public static class Parsed
    {
        public String result;
        public String error;
        public String amount;
        public String transactionId;
        public String tip;
        public String uid;
        public String timeStamp;
        public String tid;

        /**
         * True only when result is "1"; a null result gives false.
         */
        public boolean approved()
        {
            return "1".equalsIgnoreCase(result);
        }
    }

    public static Parsed parse(Intent data)
    {
        Parsed p = new Parsed();
        // Returns a Parsed with every field null.
        if (data == null || data.getExtras() == null)
            return p;

        String responseUri = data.getExtras().getString("ResponseUri");
        String requestUri  = data.getExtras().getString("Uri");

        // 1) Parse ResponseUri (decode το όλο string ΜΙΑ φορά!)
        if (responseUri != null)
        {
            // The whole string is decoded before Uri.parse. A malformed % escape makes URLDecoder
            // throw IllegalArgumentException, which parse does not catch.
            String decodedResp = urlDecodeOnce(responseUri);
            Uri ru = Uri.parse(decodedResp);

            p.result = ru.getQueryParameter("Result");
            p.error  = ru.getQueryParameter("error");

            // Amount, TransactionId and uid are read only on approval; they stay null for every
            // other result.
            if (p.result != null && p.result.equals("1"))
            {
                // Εγκεκριμένη συναλλαγή
                p.amount = ru.getQueryParameter("Amount");
                p.transactionId = ru.getQueryParameter("TransactionId");
                p.uid = ru.getQueryParameter("uid");
            }
            else if (p.result != null && p.error != null && p.error.equals("0"))
            {
                // Απόρριψη συναλλαγής
                switch (p.result)
                {
                    case "2":
                        p.error = "DECLINED";
                        break;
                    case "3":
                        p.error = "CANCELED";
                        break;
                    case "4":
                        p.error = "FAILED";
                        break;
                    case "5":
                        p.error = "UNKNOWN";
                        break;
                    case "6":
                        p.error = "BUSY";
                        break;
                    case "7":
                        p.error = "MAX_TRANSACTIONS";
                        break;
                }
            }
        }

        // 2) Parse providerData -> tid (αν υπάρχει)
        if (requestUri != null)
        {
            String decodedReq = urlDecodeOnce(requestUri);
            Uri ru2 = Uri.parse(decodedReq);

            // This value holds the JSON object that the device serialised; if the key is absent,
            // tid stays null.
            String providerDataFull = ru2.getQueryParameter("ProviderData");

            if (providerDataFull != null)
            {
                String decodedProviderData = providerDataFull;
                try
                {
                    JSONObject json = new JSONObject(decodedProviderData);
                    // The null fallback leaves tid null when the key is absent, and malformed JSON
                    // is swallowed below with the same result.
                    p.tid = json.optString("tid", null);
                }
                catch (Exception ignore)
                {
                }
            }
        }

        return p;
    }

    /**
     * Returns null for null input. Otherwise it decodes with UTF-8, turning '+' into a space and
     * %XX escapes into characters.
     */
    private static String urlDecodeOnce(String in)
    {
        if (in == null) return null;
        return URLDecoder.decode(in, StandardCharsets.UTF_8);
    }

}
