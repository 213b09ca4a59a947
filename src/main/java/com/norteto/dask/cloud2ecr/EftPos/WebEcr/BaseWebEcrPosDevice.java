/*
 * Drives card-payment terminals through a JSON web API over HttpURLConnection. Before terminal or
 * transaction calls, connect obtains or reuses a bearer login cached in settings, and redeemApiKey
 * turns the stored authentication code into an API key once. After that, txninit starts a payment
 * either in blocking mode or in async mode that polls transaction intents by customer reference.
 * The open, write and read methods carry every HTTP exchange, and api and rawApi build URLs from
 * baseUrl. Outcomes are mapped into PosTransactionResponse, and failures surface as exceptions
 * whose message is the server body or a user-facing text.
 */
package com.norteto.dask.cloud2ecr.EftPos.WebEcr;

import android.content.res.Resources;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for IPosDevice drivers: Sale and Refund only throw here, and a subclass must set
 * baseUrl, username and password before the first connect triggers login, or ensureBaseConfig
 * throws IllegalStateException.
 */
public abstract class BaseWebEcrPosDevice implements IPosDevice {

    /**
     * Shared mutable state: holds the cached login response, ApiKey, AuthenticationCode and
     * terminal ids; connect and redeemApiKey write to it and persist it with Save.
     */
    protected final EftPosDeviceSettings settings;

    /**
     * When true, api inserts a "v2.2/" segment after the base URL; rawApi ignores this flag.
     */
    protected boolean useV21 = true;
    /**
     * When true, both URL builders add a trailing slash to the resource part before any query, so
     * "terminal" becomes "terminal/".
     */
    protected boolean appendSlash = true;

    /**
     * Dereferenced directly by api and rawApi, so it must be non-null before any request, not only
     * before login.
     */
    protected String baseUrl;
    protected String username;
    protected String password;

    /**
     * Default Gson used for request bodies and most replies; only parseWebEcrSaleResponse uses a
     * more tolerant instance.
     */
    protected final Gson gson = new Gson();

    public BaseWebEcrPosDevice(EftPosDeviceSettings settings) {
        this.settings = settings;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest request) throws Exception {
        // Subclasses must override; calling this base version always fails.
        throw new UnsupportedOperationException("Override in subclass");
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest request) throws Exception {
        // Subclasses must override; calling this base version always fails.
        throw new UnsupportedOperationException("Override in subclass");
    }

    /**
     * Builds the txninit body from the request as the other WebEcr drivers do: ProviderClearText
     * fields 0 Uid, 1 Mark, 2 SignatureTimestamp, 3 NetAmount, 4 VatAmount, 5 TotalAmount, 6
     * Amount (cents). TxnType 0 is a sale, 1 a refund.
     */
    protected WebEcrSaleRequest buildSaleRequest(PosTransactionRequest request, int txnType) {
        // ProviderClearText needs all seven fields; split drops trailing empty fields, so an empty
        // or missing seventh field leaves fewer than seven elements and indexing details[6]
        // throws. Example "abc;;ts;1000;240;1240;1240" gives Amount 1240, NetAmount 1000 and no
        // Mark.
        String[] details = request.ProviderClearText.split(";");

        WebEcrSaleRequest saleRequest = new WebEcrSaleRequest();
        saleRequest.Amount = Integer.parseInt(details[6]);
        saleRequest.TxnType = txnType;
        saleRequest.CustomerReference = request.DocumentUid;
        saleRequest.PreloadTransaction = request.IsPreloaded;
        if (request.TipAmount != null && !request.TipAmount.isEmpty())
            saleRequest.TipAmount = Integer.parseInt(request.TipAmount.replace(".", "").replace(",", ""));

        saleRequest.ProviderData = new ProviderData();
        // A sale takes the Uid from field 0 of the clear text; any other type uses
        // request.ProviderUid instead.
        saleRequest.ProviderData.Uid = txnType == 0 ? details[0] : request.ProviderUid;
        // An empty Mark field leaves Mark unset, so it is serialized only when present.
        if (!details[1].isEmpty())
            saleRequest.ProviderData.Mark = details[1];
        saleRequest.ProviderData.SignatureTimestamp = details[2];
        saleRequest.ProviderData.NetAmount = Integer.parseInt(details[3]);
        saleRequest.ProviderData.VatAmount = Integer.parseInt(details[4]);
        saleRequest.ProviderData.TotalAmount = Integer.parseInt(details[5]);
        saleRequest.ProviderData.Signature = request.ProviderSignature;
        saleRequest.ProviderData.ProviderId = 19;
        return saleRequest;
    }

    /**
     * Logs in only when there is no cached login or its access token has expired, and saves
     * settings so the token survives restarts; otherwise returns true at once without any network
     * call.
     */
    protected boolean connect() throws Exception {
        if (settings.webEcrLoginResponse == null || settings.webEcrLoginResponse.isAccessExpired()) {
            settings.webEcrLoginResponse = login();
            if (settings.webEcrLoginResponse == null)
                return false;

            // Persist only after a non-null login, so a failed attempt never overwrites stored
            // settings.
            settings.Save();
        }
        return true;
    }

    /**
     * Posts the credentials to the unversioned token endpoint and parses the reply into a login
     * response. A non-200 status throws with the response body as message, and an empty reply
     * throws "Login failed", so this method returns null only if Gson does.
     */
    protected WebEcrLoginResponse login() throws JSONException, IOException, InterruptedException {
        ensureBaseConfig();

        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);

        // No bearer token or API key is sent, since neither exists yet; the timeouts are 15 s to
        // connect and 45 s to read.
        HttpURLConnection c = open(rawApi("token"), "POST", null, null, 15000, 45000);
        write(c, body.toString());

        // getResponseCode completes the request; the body is then read from the success or error
        // stream depending on this code.
        int code = c.getResponseCode();
        String raw = read(c, code);
        c.disconnect();

        if (code != 200) {
            throw new InterruptedException(raw);
        }

        WebEcrLoginResponse loginResponse = gson.fromJson(raw, WebEcrLoginResponse.class);
        if (loginResponse == null)
            throw new InterruptedException("Login failed");

        return loginResponse;
    }

    /**
     * Needs a valid login, then exchanges settings.AuthenticationCode for an API key. It returns
     * false when no code is stored and true at once if a key is already stored, so the exchange
     * happens only once per stored key. It throws on a non-200 reply.
     */
    protected boolean redeemApiKey() throws Exception {
        if (!connect())
            return false;

        if (settings.AuthenticationCode == null || settings.AuthenticationCode.isEmpty())
            return false;

        if (settings.ApiKey != null && !settings.ApiKey.isEmpty())
            return true; // already redeemed

        JSONObject body = new JSONObject();
        body.put("Type", "webecr");
        body.put("Code", settings.AuthenticationCode);

        // Only the bearer token authenticates this call, because the API key is what it obtains.
        HttpURLConnection c = open(api("authorization/redeem"), "POST", settings.webEcrLoginResponse.access, null, 15000,
                45000);
        write(c, body.toString());

        int code = c.getResponseCode();
        String raw = read(c, code);
        c.disconnect();

        if (code != 200) {
            throw new InterruptedException(raw);
        }

        TokenResponse response = gson.fromJson(raw, TokenResponse.class);
        // The redeemed key is stored and saved, so later calls skip the exchange.
        settings.ApiKey = response.Id;
        settings.Save();
        return true;
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {

        if (!connect())
            return null;

        if (!redeemApiKey())
            return null;

        HttpURLConnection c = open(api("terminal"), "GET",
                settings.webEcrLoginResponse.access,
                settings.ApiKey,
                15000, 45000);

        int code = c.getResponseCode();
        String raw = read(c, code);
        c.disconnect();

        if (code != 200) {
            throw new InterruptedException(raw);
        }

        WebEcrTerminalsResult result = gson.fromJson(raw, WebEcrTerminalsResult.class);
        List<WebEcrTerminal> terminals = new ArrayList<>();
        if (result != null && result.results != null) {
            terminals = new ArrayList<>(Arrays.asList(result.results));
        }
        return terminals;
    }

    /**
     * Starts a transaction and blocks until the server answers; 180 000 ms connect and read
     * timeouts let the call wait up to three minutes. The reply is read with the tolerant parser
     * and classified into approval, a preload acknowledgement, or an exception.
     */
    protected PosTransactionResponse executeTransactionSync(
            WebEcrSaleRequest saleRequest,
            String providerSignature) throws Exception {

        if (!connect())
            return null;

        if (!redeemApiKey())
            return null;
        String customerReference;
        // For preloaded transactions the provider Uid replaces the customer reference, and the
        // preload branch below returns it as ReferenceNumber.
        if (saleRequest.PreloadTransaction) {
            customerReference = saleRequest.ProviderData.Uid;
            saleRequest.CustomerReference = customerReference;
        }
        HttpURLConnection c = open(api("terminal/" + settings.WebEcrTerminalInternalID + "/txninit"), "POST",
                settings.webEcrLoginResponse.access,
                settings.ApiKey,
                180000, 180000);

        write(c, gson.toJson(saleRequest));

        int code = c.getResponseCode();
        String raw = read(c, code);
        c.disconnect();

        if (code != 200) {
            throw new InterruptedException(raw);
        }

        // Status 3 with Result 1 and transaction data is an approval. A preload with Status 2 and
        // Result 5 returns a bare approved response. Status 3 with Result 2 to 5 throws a specific
        // message, and anything else, including a null reply or Status 3 with another Result,
        // reaches the generic exception at the end.
        WebEcrSaleResponse response = parseWebEcrSaleResponse(raw);
        if (response != null
                && response.Status == 3
                && response.Result == 1
                && response.Transaction != null) {
            return mapApproved(response, providerSignature);
        } else if (saleRequest.PreloadTransaction && response != null && response.Status == 2 && response.Result == 5) {
            PosTransactionResponse lastResponse = new PosTransactionResponse();
            lastResponse.ReferenceNumber = saleRequest.CustomerReference;
            lastResponse.MerchantApproved = true;
            lastResponse.IsApproved = true;
            return lastResponse;
        } else if (response != null && response.Status == 3) {
            switch (response.Result) {
                case 2:
                    throw new InterruptedException(
                            "Η συναλλαγή απορρίφθηκε. Ελέγξτε κάρτα/σύνδεση POS.");
                case 3:
                    throw new InterruptedException(
                            "Η συναλλαγή ακυρώθηκε από τον χρήστη του POS.");
                case 4:
                    throw new InterruptedException(
                            "Η συναλλαγή δεν ολοκληρώθηκε.");
                case 5:
                    throw new InterruptedException(
                            "Άγνωστο αποτέλεσμα.");
            }

        }

        throw new InterruptedException("Payment process is not completed");
    }

    /**
     * Builds a Gson that does not fail on mistyped fields. String fields accept any JSON primitive
     * as its text and get null for objects or arrays. int fields get 0 when the text is empty or
     * not an integer, so "12" gives 12, while "" or "1.5" gives 0.
     */
    private WebEcrSaleResponse parseWebEcrSaleResponse(String raw) {

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(String.class, (JsonDeserializer<String>) (json, type, ctx) -> {
                    if (json.isJsonPrimitive()) {
                        // Works for string, number, boolean
                        return json.getAsString();
                    }
                    return null;
                })

                // ---- int ----
                .registerTypeAdapter(int.class, (JsonDeserializer<Integer>) (json, type, ctx) -> {
                    if (json.isJsonPrimitive()) {
                        String s = json.getAsString();
                        if (s.isEmpty())
                            return 0;
                        try {
                            return Integer.parseInt(s);
                        } catch (NumberFormatException e) {
                            return 0;
                        }
                    }
                    return 0;
                })
                .create();

        WebEcrSaleResponse result = gson.fromJson(raw, WebEcrSaleResponse.class);
        return result;
    }

    /**
     * Starts a transaction with Timeout 0 and short timeouts, then polls by customer reference
     * until the intent reaches Status 3. It requires an intent Id in the first reply, but polling
     * uses the customer reference, not the Id. cancelFlag aborts the polling and sleeps with
     * InterruptedIOException.
     */
    protected PosTransactionResponse executeTransactionAsync(
            WebEcrSaleRequest saleRequest,
            String providerSignature,
            AtomicBoolean cancelFlag) throws Exception {

        if (!connect())
            return null;

        if (!redeemApiKey())
            return null;

        saleRequest.Timeout = 0; // async mode

        String intentId = null;

        try {
            HttpURLConnection c = open(api("terminal/" + settings.WebEcrTerminalInternalID + "/txninit"), "POST",
                    settings.webEcrLoginResponse.access,
                    settings.ApiKey,
                    15000, 45000);

            write(c, gson.toJson(saleRequest));

            int code = c.getResponseCode();
            String raw = read(c, code);
            c.disconnect();

            // Unlike the blocking path, this reply is parsed with the default Gson, so a mistyped
            // field fails the parse.
            if (code != 200)
                throw new InterruptedException(raw);
            WebEcrSaleResponse asyncResponse = gson.fromJson(raw, WebEcrSaleResponse.class);
            if (asyncResponse != null && asyncResponse.Id != null)
                intentId = String.valueOf(asyncResponse.Id);
            if (intentId == null || intentId.isEmpty())
                throw new InterruptedException("Missing intent Id");

            // asyncResponse is non-null here because a missing Id already threw; a preload
            // acknowledged with Status 1 and Result 5 returns approval without polling.
            if (saleRequest.PreloadTransaction && asyncResponse.Status == 1 && asyncResponse.Result == 5) {
                PosTransactionResponse response = new PosTransactionResponse();
                response.MerchantApproved = true;
                response.IsApproved = true;
                return response;
            }

            // ---- Poll ----
            WebEcrDelayedSaleResponse intentResponse = pollIntentByCustomerReference(saleRequest.CustomerReference,
                    cancelFlag);

            // For a non-preloaded sale with result 4 or 5, poll once more after a short delay.
            if (!saleRequest.PreloadTransaction && (intentResponse.Result == 4 || intentResponse.Result == 5)) {
                // The one-second pause still honours cancelFlag before the second poll.
                sleepRespectingCancel(cancelFlag, 1000);
                intentResponse = pollIntentByCustomerReference(saleRequest.CustomerReference,
                        cancelFlag);
            }
            // A non-approved intent makes mapIntentToResponse throw with the text for its Result
            // code.
            PosTransactionResponse response = mapIntentToResponse(intentResponse, saleRequest, providerSignature);

            return response;
        } catch (SocketTimeoutException e) {
            return recoverByCustomerReference(saleRequest.CustomerReference);
        }
    }

    /**
     * Polls one intent by Id every 500 ms until it reports Status 3, whatever its Result, and
     * returns it. It throws on cancellation, on a non-200 reply, or once more than 180 s have
     * passed. The deadline is checked only at the top of each round, so a slow request can run
     * past it.
     */
    protected WebEcrDelayedSaleResponse pollIntent(
            String intentId,
            AtomicBoolean cancelFlag) throws Exception {

        long start = System.currentTimeMillis();

        while (true) {
            if (cancelFlag != null && cancelFlag.get())
                throw new InterruptedIOException("Cancelled");

            if (System.currentTimeMillis() - start > 180_000) {
                throw new InterruptedIOException(
                        "Η συναλλαγή δεν ολοκληρώθηκε εντός 180 δευτερολέπτων.");
            }

            HttpURLConnection c = open(api("transactionintent/" + intentId), "GET",
                    settings.webEcrLoginResponse.access,
                    settings.ApiKey,
                    10000, 10000);

            int code = c.getResponseCode();
            String raw = read(c, code);
            c.disconnect();

            if (code != 200)
                throw new IOException("Polling failed: " + raw);

            WebEcrDelayedSaleResponse response = gson.fromJson(raw, WebEcrDelayedSaleResponse.class);
            // Each round's Status and Result are logged at error level for diagnosis.
            Log.e("WebEcrPosDevice",
                    "Polling intent " + intentId
                            + ": Status=" + (response != null ? response.Status : "null")
                            + ", Result=" + (response != null ? response.Result : "null"));
            if (response != null && response.Status == 3) {
                return response;
            }

            sleepRespectingCancel(cancelFlag, 500);
        }
    }

    /**
     * Same loop as pollIntent, but it queries intents by customer reference and takes the first
     * result. An empty or missing results array counts as not finished, so the loop keeps waiting
     * until Status 3, cancellation or the 180 s limit.
     */
    protected WebEcrDelayedSaleResponse pollIntentByCustomerReference(
            String customerReference,
            AtomicBoolean cancelFlag) throws Exception {

        long start = System.currentTimeMillis();

        while (true) {
            if (cancelFlag != null && cancelFlag.get()) {
                throw new InterruptedIOException("Cancelled");
            }

            if (System.currentTimeMillis() - start > 180_000) {
                throw new InterruptedIOException(
                        "Η συναλλαγή δεν ολοκληρώθηκε εντός 180 δευτερολέπτων.");
            }

            HttpURLConnection c = open(
                    api("transactionintent?CustomerReference=" + customerReference),
                    "GET",
                    settings.webEcrLoginResponse.access,
                    settings.ApiKey,
                    10_000, 10_000);

            int code = c.getResponseCode();
            String raw = read(c, code);
            c.disconnect();

            if (code != 200) {
                throw new IOException("Polling failed: " + raw);
            }

            // Parse into wrapper object with "results" array
            WebEcrCustomerReferenceResult wrapper = gson.fromJson(
                    raw,
                    WebEcrCustomerReferenceResult.class);

            // A round with no results leaves this null, so it is logged and the loop sleeps.
            WebEcrDelayedSaleResponse response = null;

            if (wrapper != null
                    && wrapper.results != null
                    && wrapper.results.length > 0) {
                // Use the first intent returned for this CustomerReference
                response = wrapper.results[0];
            }

            Log.e("WebEcrPosDevice",
                    "Polling intent by CustomerReference " + customerReference
                            + ": Status=" + (response != null ? response.Status : "null")
                            + ", Result=" + (response != null ? response.Result : "null"));

            if (response != null && response.Status == 3) {
                return response;
            }

            sleepRespectingCancel(cancelFlag, 500);
        }
    }

    /**
     * Maps a finished intent from its first listed transaction. Approval needs that transaction's
     * Approved to be TRUE and Result to be 1. A preload with Status 2 and Result 5 gives a bare
     * approval, and every other case throws with getMessage text for the Result.
     */
    protected PosTransactionResponse mapIntentToResponse(
            WebEcrDelayedSaleResponse intent,
            WebEcrSaleRequest request,
            String providerSignature) throws Exception {

        WebEcrTransactionData txData = null;

        if (intent.TransactionList != null && intent.TransactionList.Transaction != null
                && intent.TransactionList.Transaction.length > 0) {
            txData = intent.TransactionList.Transaction[0];
        }

        if (txData != null && Boolean.TRUE.equals(txData.Approved) && intent.Result == 1) {
            PosTransactionResponse response = new PosTransactionResponse();
            response.AuthCode = txData.AuthCode;
            response.Rrn = txData.RRN;
            response.TransactionDate = txData.Timestamp;
            response.ProviderSignature = providerSignature;
            response.Amount = String.valueOf(txData.Amount);
            response.ProviderSignature = providerSignature;
            response.CardNumber = txData.CardPAN;
            // Tip is zero-padded to four digits, so 50 becomes "0050".
            response.TipAmount = String.format("%04d", txData.TipAmount);
            // A batch number of 0 is reported as null rather than "0".
            response.BatchNumber = txData.BatchNumber != 0
                    ? String.valueOf(txData.BatchNumber)
                    : null;
            response.TransactionId = intent.Id;
            response.AadeTransactionId = intent.TransactionId;
            response.IsApproved = txData.Approved;
            response.MerchantApproved = true;
            response.PanEntryMode = String.valueOf(txData.PosEntryMode);
            response.TerminalId = txData.TID;
            response.Installments = txData.Instalments;
            response.Date = txData.Timestamp;
            response.MerchantId = txData.MID;
            response.ResponceCodeMessage = txData.HostResponseCode;
            response.ReferenceNumber = txData.Id;
            response.PaymentType = txData.PaymentType;
            response.CardType = txData.CardType;
            response.TransactionDate = txData.Timestamp;
            return response;
        } else if (request.PreloadTransaction &&
                intent != null && intent.Status == 2 && intent.Result == 5) {
            PosTransactionResponse lastResponse = new PosTransactionResponse();
            lastResponse.MerchantApproved = true;
            lastResponse.IsApproved = true;
            return lastResponse;
        } else {
            throw new InterruptedException(getMessage(intent.Result));
        }
    }

    /**
     * Asks the server for the terminal's pending transactions and discards the reply body; returns
     * true only on HTTP 200. It does not call connect, so settings.webEcrLoginResponse must
     * already be set or the access lookup throws.
     */
    protected boolean epaySendAll(String terminalId) throws Exception {

        // Request the pending transactions of the terminal
        HttpURLConnection c = open(
                api("terminal/" + terminalId + "/getpending"),
                "POST",
                settings.webEcrLoginResponse.access,
                settings.ApiKey,
                10_000,
                10_000);

        int code = c.getResponseCode();
        read(c, code);
        c.disconnect();
        return code == 200;
    }

    /**
     * Looks up the first intent for a customer reference after a timeout and builds a response
     * only if its Status is 3 and Result is 1. An empty results list, or an empty Transaction
     * list, throws Resources.NotFoundException. When TransactionList is absent, transaction fields
     * are read from the intent object itself.
     */
    protected PosTransactionResponse recoverByCustomerReference(String customerReference) throws Exception {
        // With appendSlash this yields the same URL as the polling query, because the resource
        // already ends with a slash.
        String endpoint = api("transactionintent/?CustomerReference=" + customerReference);
        HttpURLConnection c = open(endpoint, "GET",
                settings.webEcrLoginResponse.access,
                settings.ApiKey,
                10_000, 10_000);
        int code = c.getResponseCode();
        String raw = read(c, code);
        c.disconnect();

        if (code != 200) {
            throw new Exception("Failed to query transaction intent. HTTP " + code);
        } else {
            AppLogger.debug("Response preloaded webecr: " + raw);
            JsonObject root = JsonParser.parseString(raw).getAsJsonObject();
            JsonArray results = root.getAsJsonArray("results");

            if (results.size() == 0) {
                throw new Resources.NotFoundException(
                        "No matching intent found for CustomerReference: " + customerReference);
            }
            JsonObject first = results.get(0).getAsJsonObject();

            JsonObject transactionList = first.getAsJsonObject("TransactionList");
            JsonArray transactions = new JsonArray();
            JsonObject transaction = null;
            if (transactionList != null) {
                transactions = transactionList.getAsJsonArray("Transaction");
                if (transactions.size() == 0) {
                    throw new Resources.NotFoundException(
                            "No matching intent found for CustomerReference: " + customerReference);
                }
                transaction = transactions.get(0).getAsJsonObject();
            } else {
                transaction = first;
            }
            if (transaction == null) {
                throw new Resources.NotFoundException(
                        "No matching transaction found for CustomerReference: " + customerReference);
            }
            int result = first.get("Result").getAsInt();
            int status = first.get("Status").getAsInt();
            if (status != 3 || result != 1) {
                throw new Exception(
                        "Recovered transaction not approved. Status=" +
                                status + ", Result=" + result);
            }

            PosTransactionResponse responce = new PosTransactionResponse();
            // Amounts come in cents, so 1250 becomes "12.5".
            responce.Amount = String.valueOf(transaction.get("Amount").getAsInt() / 100.0);
            // Rrn, TransactionId and ReferenceNumber all take the intent's Transaction field.
            responce.Rrn = first.get("Transaction").getAsString();
            responce.TransactionId = first.get("Transaction").getAsString();
            responce.AadeTransactionId = first.get("TransactionId").getAsString();
            responce.MerchantApproved = true;
            responce.IsApproved = true;
            responce.ReferenceNumber = first.get("Transaction").getAsString();
            responce.Installments = 0;
            // A missing CardType reports "Card" and not IRIS; a present JSON null reports "IRIS"
            // with IsIris set; any other value is copied.
            if (transaction.get("CardType") != null) {
                if (!transaction.get("CardType").isJsonNull()) {
                    responce.CardType = transaction.get("CardType").getAsString();
                } else {
                    responce.CardType = "IRIS";
                    responce.IsIris = true;
                }
            } else {
                responce.CardType = "Card";
                responce.IsIris = false;
            }
            responce.TipAmount = String.valueOf(transaction.get("TipAmount").getAsInt() / 100.0);
            responce.TransactionDate = first.get("Timestamp").getAsString();
            if (transaction.get("TID") != null) {
                responce.TerminalId = transaction.get("TID").getAsString();
            } else {
                // Without a TID in the reply, the terminal id stored in settings is used.
                responce.TerminalId = settings.TerminalID;
            }
            if (transaction.get("PaymentType") != null && !transaction.get("PaymentType").isJsonNull()) {
                responce.PaymentType = transaction.get("PaymentType").getAsInt();
            }
            responce.Date = first.get("Timestamp").getAsString();
            return responce;
        }
    }

    /**
     * Only configures the connection; nothing is sent until the output stream is opened or the
     * response code is requested. Timeouts are in milliseconds, and the bearer and API key headers
     * are added only when their values are non-null.
     */
    protected HttpURLConnection open(String url, String method,
            String access,
            String apiKey,
            int connectTimeout,
            int readTimeout) throws IOException {

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("User-Agent", "Cloud2Ecr");

        if (access != null)
            c.setRequestProperty("Authorization", "Bearer " + access);

        if (apiKey != null)
            c.setRequestProperty("X-Api-Key", apiKey);

        // Output must be enabled before write calls getOutputStream for these methods.
        if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method))
            c.setDoOutput(true);

        return c;
    }

    /**
     * Sends the body as UTF-8; closing the writer chain closes the output stream and completes the
     * body, which must happen before getResponseCode.
     */
    protected void write(HttpURLConnection c, String json) throws IOException {
        try (OutputStream os = c.getOutputStream();
                OutputStreamWriter w = new OutputStreamWriter(os, StandardCharsets.UTF_8);
                BufferedWriter bw = new BufferedWriter(w)) {
            bw.write(json);
        }
    }

    /**
     * Reads the success stream for 2xx codes and the error stream otherwise, returning "" when no
     * stream exists. Lines are joined without separators, which leaves JSON intact because JSON
     * strings cannot hold raw line breaks.
     */
    protected String read(HttpURLConnection c, int code) throws IOException {
        InputStream is = (code >= 200 && code < 300)
                ? c.getInputStream()
                : c.getErrorStream();

        if (is == null)
            return "";

        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);

            return sb.toString();
        }
    }

    /**
     * Sleeps in 50 ms steps and checks cancelFlag before each step, so a cancel takes effect
     * within about 50 ms. ms is rounded up to whole steps: 120 ms sleeps three steps, 150 ms.
     * Interrupted steps are not counted toward the total.
     */
    protected void sleepRespectingCancel(AtomicBoolean cancelFlag, long ms) throws InterruptedIOException {
        long slept = 0;
        boolean interrupted = false;
        while (slept < ms) {
            if (cancelFlag != null && cancelFlag.get()) {
                throw new InterruptedIOException("Cancelled");
            }
            try {
                // Thread interruption alone does not stop the wait. The interrupt status is
                // restored once the wait ends and only cancelFlag aborts.
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                // keep loop; interruption alone shouldn't cancel unless requested
                interrupted = true;
                continue;
            }
            slept += 50;
        }
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    // Checks that baseUrl and credentials are set and adds a trailing slash to baseUrl
    protected void ensureBaseConfig() {
        if (baseUrl == null)
            throw new IllegalStateException("baseUrl not set");

        if (!baseUrl.endsWith("/"))
            baseUrl += "/";

        if (username == null || password == null)
            throw new IllegalStateException("credentials not set");
    }

    /**
     * Joins base, optional version segment and path, stripping one leading slash and putting the
     * trailing slash before the query. For example "terminal/7/txninit" becomes base +
     * "v2.2/terminal/7/txninit/", and "transactionintent?CustomerReference=R1" becomes base +
     * "v2.2/transactionintent/?CustomerReference=R1".
     */
    protected String api(String path) {
        String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        String version = useV21 ? "v2.2/" : "";

        path = path.replaceFirst("^/", "");

        // split path and query safely
        int qIndex = path.indexOf('?');
        String resource = (qIndex >= 0) ? path.substring(0, qIndex) : path;
        String query = (qIndex >= 0) ? path.substring(qIndex) : "";

        if (appendSlash && !resource.endsWith("/"))
            resource += "/";

        return prefix + version + resource + query;
    }

    /**
     * Same as api without the version segment; login uses it for the token endpoint.
     */
    protected String rawApi(String path) {
        String prefix = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";

        path = path.replaceFirst("^/", "");

        int qIndex = path.indexOf('?');
        String resource = (qIndex >= 0) ? path.substring(0, qIndex) : path;
        String query = (qIndex >= 0) ? path.substring(qIndex) : "";

        if (appendSlash && !resource.endsWith("/"))
            resource += "/";

        return prefix + resource + query;
    }

    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    @Override
    public PosTransactionResponse GetPreloadedTransaction(String uid) throws Exception {
        return null;
    }

    /**
     * Expects response.Transaction to be non-null; executeTransactionSync checks this before
     * calling. Unlike mapIntentToResponse, batch number 0 becomes "0" and the tip is not padded.
     */
    protected PosTransactionResponse mapApproved(WebEcrSaleResponse response, String providerSignature) {
        PosTransactionResponse saleResponse = new PosTransactionResponse();

        saleResponse.Amount = response.Amount;
        saleResponse.ProviderSignature = providerSignature;

        saleResponse.Rrn = response.Transaction.RRN;
        saleResponse.AuthCode = response.Transaction.AuthCode;

        saleResponse.TransactionId = String.valueOf(response.Id);
        // An id not starting with "tr" is prefixed with "tr1;" and its colons become semicolons,
        // so "a:b" becomes "tr1;a;b"; an empty or null id leaves AadeTransactionId unset.
        if (response.TransactionId != null && !response.TransactionId.isEmpty()) {
            if (!response.TransactionId.startsWith("tr"))
                saleResponse.AadeTransactionId = "tr1;" + response.TransactionId.replace(":", ";");
            else
                saleResponse.AadeTransactionId = response.TransactionId;
        }
        saleResponse.MerchantApproved = true;
        saleResponse.IsApproved = response.Transaction.Approved;
        saleResponse.ReferenceNumber = response.Transaction.Id;
        saleResponse.Installments = response.Transaction.Instalments;
        saleResponse.TipAmount = String.valueOf(response.Transaction.TipAmount);
        saleResponse.PanEntryMode = String.valueOf(response.Transaction.PosEntryMode);
        saleResponse.TransactionDate = response.Transaction.Timestamp;
        saleResponse.CardNumber = response.Transaction.CardPAN;
        saleResponse.TerminalId = response.Transaction.TID;
        saleResponse.BatchNumber = String.valueOf(response.Transaction.BatchNumber);
        saleResponse.Date = response.Transaction.Timestamp;
        saleResponse.MerchantId = response.Transaction.MID;
        saleResponse.PaymentType = response.Transaction.PaymentType;
        saleResponse.CardType = response.Transaction.CardType;
        saleResponse.ResponceCodeMessage = response.Transaction.HostResponseCode;

        return saleResponse;
    }

    /**
     * Translates an intent Result code from 1 to 7 into user text; any other code gets a generic
     * unknown-error text.
     */
    protected String getMessage(int responseCode) {
        switch (responseCode) {
            case 1:
                return "APPROVED";
            case 2:
                return "Η συναλλαγή απορρίφθηκε από το σύστημα εξουσιοδότησης";
            case 3:
                return "Η συναλλαγή ακυρώθηκε από τον χρήστη του POS πριν ολοκληρωθεί";
            case 4:
                return "Η συναλλαγή δεν ολοκληρώθηκε";
            case 5:
                return "Άγνωστο αποτέλεσμα. Η συσκευή δεν ανταποκρίθηκε.";
            case 6:
                return "Το POS δεν είναι διαθέσιμο για συναλλαγές (άλλη συναλλαγή/συντήρηση)";
            case 7:
                return "Έχει φτάσει το όριο πακέτου. Απαιτείται κλείσιμο batch.";
            default:
                return "Άγνωστο σφάλμα";
        }
    }
}
