/*
 * Turns the Intent returned by the SoftPOS app into an EpayPayment. The RESULT extra is a JSON
 * object whose payload member is itself a JSON string, so it is parsed twice. resultCode and
 * responseBody come from the inner object, and Gson maps the transaction inside responseBody onto
 * EpayTransaction. Every failure, from a null Intent to a missing key or bad JSON, is logged and
 * turned into null, so callers cannot tell the causes apart.
 */
package com.norteto.dask.cloud2ecr.EftPos.EpayApp2App;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norteto.dask.cloud2ecr.AppLogger;

import org.json.JSONObject;

public class EpaySoftPosHelper {

    public static EpayPayment parseEpayResult(Intent data) {
        try {
            if (data == null) {
                AppLogger.debug("EPAY", "Intent data is null");
                return null;
            }

            // 1) Get raw RESULT JSON from SoftPOS
            String resultJson = data.getStringExtra("gr.epayworldwide.softpos.RESULT");
            if (resultJson == null) {
                AppLogger.debug("EPAY", "Missing RESULT extra");
                return null;
            }

            // getString, getInt and getJSONObject throw on a missing key, so payload, resultCode,
            // responseBody and transaction are all required. mid, tid and signature use optString
            // with a null fallback and may be absent.
            JSONObject root = new JSONObject(resultJson);

            // 2) Get payload JSON
            String payloadStr = root.getString("payload");
            JSONObject payloadObj = new JSONObject(payloadStr);

            int resultCode = payloadObj.getInt("resultCode");

            JSONObject responseBody = payloadObj.getJSONObject("responseBody");

            // 3) Deserialize transaction into the EpayTransaction model
            Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
            EpayTransaction tx = gson.fromJson(
                    responseBody.getJSONObject("transaction").toString(),
                    EpayTransaction.class
            );

            // 4) Build EpayPayment
            EpayPayment payment = new EpayPayment();
            payment.resultCode = resultCode;
            payment.transaction = tx;

            payment.mid = responseBody.optString("mid", null);
            payment.tid = responseBody.optString("tid", null);

            // 5) Retrieval reference number of the transaction
            payment.rrn = tx.retrievalReferenceNumber;

            // Optional extra
            payment.signature = root.optString("signature", null);

            return payment;

        } catch (Exception e) {
            AppLogger.error("EPAY", "Failed to parse epay result: " + e.getMessage());
            return null;
        }
    }
}
