/*
 * Runs card sales and refunds on a payment terminal reached over HTTPS at a configured host and
 * port. Sale and Refund each build a VivaLocalTransactionRequest from the generic request, send it
 * as Gson JSON by POST to /sale or /refund, and then poll /sessions/{sessionId} by GET while the
 * state is PROCESSING. The final session's nested saleResponse is copied into a
 * PosTransactionResponse. HttpPost throws on a non-200 status, while HttpGet turns every failure
 * into null so one failed poll does not end the loop. Both helpers read the instance fields
 * _hostnameVerifier and _sslSocketFactory, which trustEveryone fills, so it has to run before a
 * request is opened.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaLocal;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class VivaLocalPosDevice implements IPosDevice {

    private String _url;
    /**
     * Replaced on every trustEveryone call and set on each connection by both HttpGet and
     * HttpPost.
     */
    private HostnameVerifier _hostnameVerifier;
    /**
     * Replaced on every trustEveryone call; only HttpGet uses it, because HttpPost builds its own
     * socket factory.
     */
    private SSLSocketFactory _sslSocketFactory;

    public VivaLocalPosDevice(EftPosDeviceSettings deviceSettings) {
        _url = "https://" + deviceSettings.DeviceIP + ":" + deviceSettings.DevicePort + "/pos/v1";
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {

        VivaLocalTransactionRequest vivaLocalTransactionRequest = new VivaLocalTransactionRequest();
        vivaLocalTransactionRequest.sessionId = request.SessionNumber;
        vivaLocalTransactionRequest.merchantReference = request.DocumentUid;
        // Amount and TipAmount must be whole-number strings such as "1250"; "12.50" or null throws
        // NumberFormatException before any request is sent.
        vivaLocalTransactionRequest.amount = Integer.parseInt(request.Amount);
        vivaLocalTransactionRequest.tipAmount = Integer.parseInt(request.TipAmount);
        vivaLocalTransactionRequest.showTransactionResult = false;
        vivaLocalTransactionRequest.showReceipt = false;
        vivaLocalTransactionRequest.maxInstalments = 0;

        vivaLocalTransactionRequest.aadeProviderId = request.ProviderId;
        // Semicolon-joined fields with an empty second field, using the parsed amount rather than
        // the raw string: ProviderUid "U", timestamp "T", amount "01250", net "10", VAT "2.5",
        // total "12.5" and terminal "X" give "U;;T;1250;10;2.5;12.5;X".
        vivaLocalTransactionRequest.aadeProviderSignatureData = request.ProviderUid + ";;" + request.ProviderSignatureTimeStamp + ";" + vivaLocalTransactionRequest.amount + ";" + request.NetAmount + ";" + request.VatAmount + ";" + request.TotalAmount + ";" + request.TerminalId;
        vivaLocalTransactionRequest.aadeProviderSignature = request.ProviderSignature;
        vivaLocalTransactionRequest.aadePreloaded = request.IsPreloaded;
        // Fixed at 24 for every request, whatever the caller sends.
        vivaLocalTransactionRequest.aadePreloadedDuration = 24;

        Gson g = new Gson();

        trustEveryone();

        var requestBody = g.toJson(vivaLocalTransactionRequest);

        // A non-200 reply makes HttpPost throw an IOException that carries the status and body, so
        // that case never reaches the null check below; null is reached only when Gson returns
        // null, for example for an empty body.
        var transactionResult0 = HttpPost(_url + "/sale", requestBody);

        if (transactionResult0 == null) throw new Exception("VivaLocal transaction failed");

        // poll the session once a second while the terminal is still processing, at most 120 times
        var counter = 120;
        // Waits at most 120 polls of about one second each, so roughly two minutes or more. A
        // failed poll keeps the previous result but still uses up one count. A null state throws
        // NullPointerException here. A session still PROCESSING after the last poll falls through
        // to the failure check below.
        while (transactionResult0.state.equals("PROCESSING") && counter>0) {
            var pollResult = HttpGet(_url + "/sessions/" + transactionResult0.sessionId);
            if (pollResult != null) transactionResult0 = pollResult;
            counter--;
            Thread.sleep(1000);
        }

        // Any state other than SUCCESS, including a timed-out PROCESSING, is raised with the
        // terminal's message; if payloadData or saleResponse is missing, a NullPointerException is
        // thrown instead.
        if (!transactionResult0.state.equals("SUCCESS")) throw new Exception("Transaction failed with response: "+transactionResult0.payloadData.saleResponse.message);

        var response = new PosTransactionResponse();

        // Numeric fields are turned into strings with String.valueOf, and a field absent from the
        // JSON keeps its Java default, so a missing retrievalReferenceNumber becomes "0".
        response.TransactionId = transactionResult0.payloadData.saleResponse.transactionId;
        response.TerminalId = transactionResult0.payloadData.saleResponse.tid;
        response.VerificationMethod = transactionResult0.payloadData.saleResponse.verificationMethod;
        response.Rrn = String.valueOf(transactionResult0.payloadData.saleResponse.retrievalReferenceNumber);
        response.TransactionDate = transactionResult0.payloadData.saleResponse.transactionDate;
        response.AuthCode = transactionResult0.payloadData.saleResponse.authorizationId;
        response.PanEntryMode = transactionResult0.payloadData.saleResponse.panEntryMode;
        response.Aid = transactionResult0.payloadData.saleResponse.aid;
        response.TipAmount = String.valueOf(transactionResult0.payloadData.saleResponse.tipAmount);
        response.Amount = String.valueOf(transactionResult0.payloadData.saleResponse.amount);
        response.IsAbortRequested = transactionResult0.payloadData.saleResponse.isAbortRequested;
        response.CardType = transactionResult0.payloadData.saleResponse.applicationLabel;
        response.CardNumber = transactionResult0.payloadData.saleResponse.primaryAccountNumberMasked;
        response.ReferenceNumber = String.valueOf(transactionResult0.payloadData.saleResponse.referenceNumber);
        response.OrderCode = transactionResult0.payloadData.saleResponse.orderCode;
        response.ShortOrderCode = transactionResult0.payloadData.saleResponse.shortOrderCode;
        response.Installments = transactionResult0.payloadData.saleResponse.installments;
        response.EventId = transactionResult0.payloadData.saleResponse.eventId;
        response.Message = transactionResult0.payloadData.saleResponse.message;
        response.IsApproved = transactionResult0.payloadData.saleResponse.isSuccess;
        response.TransactionTypeId = transactionResult0.payloadData.saleResponse.transactionTypeId;
        response.MerchantApproved = transactionResult0.payloadData.saleResponse.merchantApproved;

        response.AadeTransactionId = transactionResult0.payloadData.saleResponse.aadeTransactionId;
        // Falls back to the terminal's transactionId when the reply carries no aadeTransactionId,
        // so AadeTransactionId is null only if both are null.
        if(transactionResult0.payloadData.saleResponse.aadeTransactionId==null) response.AadeTransactionId = transactionResult0.payloadData.saleResponse.transactionId;

        return response;
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {

        VivaLocalTransactionRequest vivaLocalTransactionRequest = new VivaLocalTransactionRequest();
        vivaLocalTransactionRequest.sessionId = request.SessionNumber;
        vivaLocalTransactionRequest.merchantReference = request.DocumentUid;
        vivaLocalTransactionRequest.amount = Integer.parseInt(request.Amount);
        vivaLocalTransactionRequest.tipAmount = Integer.parseInt(request.TipAmount);
        vivaLocalTransactionRequest.showTransactionResult = false;
        vivaLocalTransactionRequest.showReceipt = false;
        vivaLocalTransactionRequest.maxInstalments = 0;

        vivaLocalTransactionRequest.aadeProviderId = request.ProviderId;
        // Built the same way as in Sale, with the parsed refund amount in the fourth position.
        vivaLocalTransactionRequest.aadeProviderSignatureData = request.ProviderUid + ";;" + request.ProviderSignatureTimeStamp + ";" + vivaLocalTransactionRequest.amount + ";" + request.NetAmount + ";" + request.VatAmount + ";" + request.TotalAmount + ";" + request.TerminalId;
        vivaLocalTransactionRequest.aadeProviderSignature = request.ProviderSignature;
        vivaLocalTransactionRequest.aadePreloaded = request.IsPreloaded;
        vivaLocalTransactionRequest.aadePreloadedDuration = 24;

        Gson g = new Gson();

        trustEveryone();

        var requestBody = g.toJson(vivaLocalTransactionRequest);

        // A non-200 reply throws inside HttpPost, and null here means the body was parsed to
        // nothing.
        var transactionResult0 = HttpPost(_url + "/refund", requestBody);

        if (transactionResult0 == null) throw new Exception("VivaLocal transaction failed");

        // poll the session once a second while the terminal is still processing, at most 120 times
        var counter = 120;
        // Same bounded polling as in Sale: 120 attempts about one second apart, and a failed GET
        // keeps the last known session.
        while (transactionResult0.state.equals("PROCESSING") && counter>0) {
            var pollResult = HttpGet(_url + "/sessions/" + transactionResult0.sessionId);
            if (pollResult != null) transactionResult0 = pollResult;
            counter--;
            Thread.sleep(1000);
        }

        // A refund that ends in any state other than SUCCESS is reported with the message from
        // saleResponse.
        if (!transactionResult0.state.equals("SUCCESS")) throw new Exception("Transaction failed with response: "+transactionResult0.payloadData.saleResponse.message);

        var response = new PosTransactionResponse();

        // The same field mapping as in Sale, so refund replies are expected in the saleResponse
        // shape as well.
        response.TransactionId = transactionResult0.payloadData.saleResponse.transactionId;
        response.TerminalId = transactionResult0.payloadData.saleResponse.tid;
        response.VerificationMethod = transactionResult0.payloadData.saleResponse.verificationMethod;
        response.Rrn = String.valueOf(transactionResult0.payloadData.saleResponse.retrievalReferenceNumber);
        response.TransactionDate = transactionResult0.payloadData.saleResponse.transactionDate;
        response.AuthCode = transactionResult0.payloadData.saleResponse.authorizationId;
        response.PanEntryMode = transactionResult0.payloadData.saleResponse.panEntryMode;
        response.Aid = transactionResult0.payloadData.saleResponse.aid;
        response.TipAmount = String.valueOf(transactionResult0.payloadData.saleResponse.tipAmount);
        response.Amount = String.valueOf(transactionResult0.payloadData.saleResponse.amount);
        response.IsAbortRequested = transactionResult0.payloadData.saleResponse.isAbortRequested;
        response.CardType = transactionResult0.payloadData.saleResponse.applicationLabel;
        response.CardNumber = transactionResult0.payloadData.saleResponse.primaryAccountNumberMasked;
        response.ReferenceNumber = String.valueOf(transactionResult0.payloadData.saleResponse.referenceNumber);
        response.OrderCode = transactionResult0.payloadData.saleResponse.orderCode;
        response.ShortOrderCode = transactionResult0.payloadData.saleResponse.shortOrderCode;
        response.Installments = transactionResult0.payloadData.saleResponse.installments;
        response.EventId = transactionResult0.payloadData.saleResponse.eventId;
        response.Message = transactionResult0.payloadData.saleResponse.message;
        response.IsApproved = transactionResult0.payloadData.saleResponse.isSuccess;
        response.TransactionTypeId = transactionResult0.payloadData.saleResponse.transactionTypeId;
        response.MerchantApproved = transactionResult0.payloadData.saleResponse.merchantApproved;

        response.AadeTransactionId = transactionResult0.payloadData.saleResponse.aadeTransactionId;
        // Same fallback as in Sale: a missing aadeTransactionId is replaced by transactionId.
        if(transactionResult0.payloadData.saleResponse.aadeTransactionId==null) response.AadeTransactionId = transactionResult0.payloadData.saleResponse.transactionId;

        return response;
    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        // Returns null rather than an empty list, so callers must check for null.
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String facturaUid) throws Exception {
        // Always null for any facturaUid.
        return null;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        // Returns null rather than an empty list of terminals.
        return null;
    }

    private static class MyTrustManager implements X509TrustManager {

        public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                throws CertificateException {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

    }

    private void trustEveryone() {
        try {
            _hostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
                public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[]{};
                }
            }}, new SecureRandom());
            _sslSocketFactory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the parsed session on a 200 reply and null on anything else. A non-200 status, an
     * I/O error and a parse error are all caught below and printed, so callers such as the polling
     * loop never see an exception from here.
     */
    private VivaLocalTransactionResult HttpGet(String url) {

        try {
            // Refills both shared fields before they are set on the connection.
            trustEveryone();
            HttpsURLConnection conn;
            URL obj = new URL(url);

            conn = (HttpsURLConnection) obj.openConnection();
            conn.setHostnameVerifier(_hostnameVerifier);
            conn.setSSLSocketFactory(_sslSocketFactory);

            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept-Charset", "UTF-8");

            int responseCode = conn.getResponseCode();
            // Disconnects here because the finally block below is reached only on the success
            // path.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect();
                throw new IOException("HTTP GET request failed with response code " + responseCode);
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            // The finally block closes the reader and the connection even when reading fails part
            // way through.
            try {
                String line;
                // readLine drops line breaks, which is harmless for JSON because Gson ignores
                // whitespace between tokens.
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                br.close();

                conn.disconnect();
            }

            // An empty body makes Gson return null, which the caller treats like a failed poll.
            return new Gson().fromJson(response.toString(), VivaLocalTransactionResult.class);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike HttpGet, this throws on failure: connection and TLS errors propagate, and a non-200
     * status becomes an IOException.
     */
    private VivaLocalTransactionResult HttpPost(String url, String postData) throws IOException, NoSuchAlgorithmException, KeyManagementException {

        trustEveryone();

        URL obj = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) obj.openConnection();

        // A fresh SSLContext is built on every call instead of reusing _sslSocketFactory; only
        // _hostnameVerifier comes from the shared fields, so the trustEveryone call above must run
        // first.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{
                new MyTrustManager()
        }, null);

        conn.setSSLSocketFactory(sslContext.getSocketFactory());
        conn.setHostnameVerifier(_hostnameVerifier);

        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);

        DataOutputStream os = new DataOutputStream(conn.getOutputStream());
        os.writeBytes(postData);
        os.flush();
        os.close();

        // getResponseCode sends the request and waits for the status line, so the body must
        // already be written and the stream closed.
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                br.close();
                conn.disconnect();
            }

            return new Gson().fromJson(response.toString(), VivaLocalTransactionResult.class);

        } else {
            // Collects the error body when the server sent one; getErrorStream returns null when
            // there is no body to read.
            StringBuffer response = new StringBuffer();
            if (conn.getErrorStream() != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
                br.close();
            }

            conn.disconnect();

            // For example, status 400 with body {"x":1} gives "HTTP POST request failed with
            // response code 400 and response: {"x":1}".
            throw new IOException("HTTP POST request failed with response code " + responseCode + " and response: "+response.toString());
        }
    }
}
