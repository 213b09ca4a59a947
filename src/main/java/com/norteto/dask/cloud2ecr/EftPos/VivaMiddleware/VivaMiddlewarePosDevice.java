/*
 * Runs sales and refunds on a remote payment terminal through a payment provider's cloud API over
 * HTTPS, and reads back session results. Sale, Refund, searchTerminals and the two preloaded
 * lookups first fetch an OAuth client-credentials token from the login host and keep it in
 * accessToken. They then send it as a Bearer header to the API host, and getResponse uses that
 * field without fetching a token itself, so a getAccessToken call must come before it. Sale and
 * Refund post a JSON request under a fresh UUID session id (ProviderUid for a preloaded sale),
 * poll getResponse about once a second until the session stops answering 202, and map the result
 * onto the shared PosTransactionResponse. Two static helpers decode an EC public key and check a
 * SHA-256 ECDSA signature.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

/**
 * An instance holds one token at a time, and each getAccessToken call overwrites it, so all
 * requests on the same instance use whichever token was fetched last.
 */
public class VivaMiddlewarePosDevice implements IPosDevice {

    /**
     * Kept so that Sale and Refund can read StayInResultScreen. The constructor also reads IsDemo,
     * Username and Password from it.
     */
    private EftPosDeviceSettings settings;

    /**
     * Bearer token from the latest getAccessToken call. It is null until the first call, and
     * getResponse sends whatever value is here.
     */
    private String accessToken;

    /**
     * OAuth client credentials, joined as id:secret for the Basic header in getAccessToken.
     */
    private String clientId;
    private String clientSecret;

    /**
     * loginUrl is the host of the token endpoint and url is the base for every /ecr/v1 call.
     * Neither ends with a slash, because the paths added to them start with one.
     */
    private String loginUrl;
    private String url;

    /**
     * Picks the demo or live host pair once from IsDemo. Changing the settings later does not
     * affect an existing instance, since the strings are copied into fields here.
     */
    public VivaMiddlewarePosDevice(EftPosDeviceSettings settings) {
        this.settings = settings;
        // choose demo or production endpoints


            if (settings.IsDemo) {
                loginUrl = "https://demo-accounts.vivapayments.com";
                url = "https://demo-api.vivapayments.com";
            } else {
                loginUrl = "https://accounts.vivapayments.com";
                url = "https://api.vivapayments.com";
            }
        // Username and Password serve as the OAuth client id and secret.
        clientId = settings.Username;

        clientSecret = settings.Password;
    }


        /**
         * Posts a client-credentials grant with HTTP Basic auth, stores the returned access_token
         * in accessToken and returns the whole parsed reply. Any status other than 200 throws,
         * with the error body as the message. The token is requested again at the start of every
         * operation, and expires_in is never checked.
         */
        public VivaMidlewareAccessTokenResponse getAccessToken() throws Exception {
            URL url = new URL(loginUrl + "/connect/token");
            // Example: client id "id" and secret "pw" give "id:pw", which encodes to "Basic
            // aWQ6cHc=".
            String auth = clientId + ":" + clientSecret;
            String authHeader;
            // java.util.Base64 is available only from API level 26 (O). Older devices use
            // android.util.Base64 with NO_WRAP, which keeps a line break out of the header value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                authHeader = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes());
            } else {
                authHeader = "Basic " + android.util.Base64.encodeToString(auth.getBytes(), android.util.Base64.NO_WRAP);
            }

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", authHeader);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setDoOutput(true);

            String postData = "grant_type=client_credentials";
            conn.getOutputStream().write(postData.getBytes());

            // getResponseCode sends the request and blocks until the status line arrives.
            int status = conn.getResponseCode();

            // For 4xx and 5xx statuses getInputStream throws, so the body is read from the error
            // stream instead.
            if (status != HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String inputLine;
                StringBuffer content = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }

                in.close();
                throw new Exception("Failed to get access token: " + content.toString());
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            Gson gson = new Gson();
            String json = content.toString();
            // Gson matches JSON keys to field names exactly, so the snake_case fields such as
            // access_token receive the values.
            VivaMidlewareAccessTokenResponse tokenResponse = gson.fromJson(json, VivaMidlewareAccessTokenResponse.class);
            // A reply without access_token leaves the field null, and later requests then send
            // "Bearer null".
            accessToken = tokenResponse.access_token;

            return tokenResponse;
        }

        /**
         * Lists the account's devices with statusId 1, fetching a new token first. Any non-200
         * status throws without details. The reply must be a JSON array.
         */
        public List<VivaMidlewareTerminal> searchTerminals() throws Exception {
            getAccessToken();

            // this.url is needed because inside its own initializer the name url already refers to
            // the new local variable, which has no value yet.
            URL url = new URL(this.url + "/ecr/v1/devices:search");
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            conn.setRequestProperty("Content-Type", "application/json");
            String postData = "{\"statusId\":1}";
            conn.getOutputStream().write(postData.getBytes());

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new Exception("Failed to get terminals");
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();

            Gson gson = new Gson();
            String json = content.toString();
            // TypeToken keeps the generic element type at runtime, so Gson builds
            // VivaMidlewareTerminal objects instead of maps.
            Type listType = new TypeToken<ArrayList<VivaMidlewareTerminal>>(){}.getType();
            List<VivaMidlewareTerminal> terminals = gson.fromJson(json, listType);

            return terminals;
        }

    /**
     * Starts a sale on the terminal given by TerminalId and waits for the outcome. An approved
     * non-preloaded sale returns the full mapped result, and an approved preloaded sale returns
     * only the two approval flags. Any other outcome returns an unapproved response with the
     * provider's message instead of throwing. HTTP errors, a non-integer Amount or TipAmount, and
     * a polling timeout do throw.
     */
    @Override
    public PosTransactionResponse Sale(PosTransactionRequest posTransaction) throws Exception {
        // get access token
        getAccessToken();

        // create url
        URL url = new URL(this.url + "/ecr/v1/transactions:sale");

        // create connection
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        // setDoOutput must be set before getOutputStream is called further down, or that call
        // throws.
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json");

        // Writes the session id back into the caller's request, so the caller can see which
        // session this sale used. The preloaded branch below may replace it.
        posTransaction.SessionNumber = UUID.randomUUID().toString();

        // create a transaction request
        VivaMidlewareTransactionRequest transactionRequest = new VivaMidlewareTransactionRequest();
        if(settings.StayInResultScreen) {
            transactionRequest.showTransactionResult = true;
            transactionRequest.showReceipt = true;
        }
        transactionRequest.cashRegisterId = posTransaction.ProviderUid;
        transactionRequest.sessionId = posTransaction.SessionNumber;
        transactionRequest.merchantReference = posTransaction.DocumentUid;
        // Amount and TipAmount must be plain integer strings. "1250" becomes 1250, while "12.50"
        // or null makes parseInt throw before anything is sent.
        transactionRequest.amount = Integer.parseInt(posTransaction.Amount);
        transactionRequest.tipAmount = Integer.parseInt(posTransaction.TipAmount);
        transactionRequest.terminalId = posTransaction.TerminalId;

        transactionRequest.aadeProviderSignatureData = posTransaction.ProviderClearText;
        transactionRequest.aadeProviderSignature = posTransaction.ProviderSignature;
        // The same fixed provider id is sent whatever the settings are.
        transactionRequest.aadeProviderId = "119";
        transactionRequest.aadePreloaded = posTransaction.IsPreloaded;

        // For a preloaded sale the UUID is replaced by ProviderUid, both in the request and in the
        // caller's SessionNumber. Polling below then uses ProviderUid.
        if(posTransaction.IsPreloaded)
        {
            transactionRequest.sessionId = posTransaction.ProviderUid;
            posTransaction.SessionNumber = posTransaction.ProviderUid;
        }

        // post the transaction request


            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
            // Gson leaves out null fields by default, so unset fields such as parentSessionId and
            // isvDetails do not appear in the JSON.
            Gson gson = new Gson();
            String json = gson.toJson(transactionRequest);

            writer.write(json);
            // Closing the writer flushes the buffered JSON, and this must happen before
            // getResponseCode sends the request.
            writer.close();

        // check if request is successful
        int status = conn.getResponseCode();
        // The error body text becomes the exception message.
        if (status != HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }

            in.close();
            throw new Exception("Failed to create transaction: " + content.toString());
        }

        // get the response
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer content = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();

        // poll the session once a second, up to 180 more times, until it has a result
        VivaMidlewareTransactionResponse transactionResponse = getResponse(posTransaction.SessionNumber, posTransaction.IsPreloaded);
        // Counting the check made before the loop, up to 181 requests go out, and the sleeps alone
        // add up to 180 seconds before the timeout below. For a preloaded sale, getResponse turns
        // a 202 into a success object, so the loop ends at the first pending reply.
        int max = 180;
        while (transactionResponse == null && max > 0) {
            Thread.sleep(1000);
            transactionResponse = getResponse(posTransaction.SessionNumber, posTransaction.IsPreloaded);
            max--;
        }
        if (transactionResponse == null) {
            throw new Exception("Transaction timed out waiting for session " + posTransaction.SessionNumber);
        }
        // Only a non-preloaded approval comes from a full session body, so only this branch copies
        // the details.
        if(transactionResponse.success && !posTransaction.IsPreloaded) {
            PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
            posTransactionResponse.TransactionId = transactionResponse.transactionId;
            posTransactionResponse.TerminalId = transactionResponse.tid;
            posTransactionResponse.VerificationMethod = transactionResponse.verificationMethod;
            posTransactionResponse.Rrn = String.valueOf(transactionResponse.retrievalReferenceNumber);
            posTransactionResponse.TransactionDate = transactionResponse.transactionDateTime;
            posTransactionResponse.AuthCode = transactionResponse.authorizationId;
            posTransactionResponse.PanEntryMode = transactionResponse.panEntryMode;
            posTransactionResponse.Aid = transactionResponse.aid;
            posTransactionResponse.TipAmount = String.valueOf(transactionResponse.tipAmount);
            // Amount echoes the caller's request string unchanged instead of taking the reply's
            // value.
            posTransactionResponse.Amount = posTransaction.Amount;
            posTransactionResponse.IsAbortRequested = transactionResponse.abortOperation;
            posTransactionResponse.CardType = transactionResponse.applicationLabel;
            posTransactionResponse.CardNumber = transactionResponse.primaryAccountNumberMasked;
            posTransactionResponse.ReferenceNumber = String.valueOf(transactionResponse.referenceNumber);
            posTransactionResponse.OrderCode = transactionResponse.orderCode;
            posTransactionResponse.ShortOrderCode = transactionResponse.shortOrderCode;
            posTransactionResponse.Installments = transactionResponse.installments;
            posTransactionResponse.EventId = transactionResponse.eventId;
            posTransactionResponse.Message = transactionResponse.message;
            posTransactionResponse.IsApproved = transactionResponse.success;
            posTransactionResponse.SessionId = transactionResponse.sessionId;
            posTransactionResponse.TransactionTypeId = transactionResponse.transactionTypeId;


            // Transaction types 60, 61 and 84 get a fixed card-type label instead of the
            // application label, and PaymentType 1. Unlike Refund, this branch does not set
            // IsIris.
            if(posTransactionResponse.TransactionTypeId == 60 || posTransactionResponse.TransactionTypeId == 61 || posTransactionResponse.TransactionTypeId == 84) {
                posTransactionResponse.CardType = "Άμεσες Πληρωμές IRIS";
                posTransactionResponse.PaymentType = 1;
            }
            // Refund sends a request's TransactionData as parentSessionId, so passing this value
            // back there names this sale's session.
            posTransactionResponse.TransactionData = transactionResponse.sessionId;

            posTransactionResponse.MerchantApproved = true;


            // The id is split into three parts separated by ";" after a "tr1" prefix: characters 0
            // to 2, 3 to 14, and the rest. For example "AAABBBBBBBBBBBBCC" becomes
            // "tr1;AAA;BBBBBBBBBBBB;CC". The id must be at least 15 characters long, or substring
            // throws.
            if(transactionResponse.aadeTransactionId != null) {
                posTransactionResponse.AadeTransactionId = "tr1;" + transactionResponse.aadeTransactionId.substring(0, 3) + ";" + transactionResponse.aadeTransactionId.substring(3, 15) + ";" + transactionResponse.aadeTransactionId.substring(15);
            } else {
                posTransactionResponse.AadeTransactionId = "";
            }
            return posTransactionResponse;
        } else if(transactionResponse.success && posTransaction.IsPreloaded) {
            PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
            posTransactionResponse.IsApproved = true;
            posTransactionResponse.MerchantApproved = true;
            return posTransactionResponse;
        } else {
            // Declines and failed sessions come back as an ordinary unapproved response with the
            // provider's message, not as an exception.
            PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
            posTransactionResponse.IsApproved = false;
            posTransactionResponse.MerchantApproved = false;
            posTransactionResponse.Message = transactionResponse.message;
            return posTransactionResponse;
        }

    }

    /**
     * Runs a refund with the same steps as Sale: token, fresh session id, JSON post, then polling.
     * It differs in four ways: it always keeps the UUID session even when IsPreloaded is set, it
     * sends TransactionData as parentSessionId, it throws when the session reports failure, and it
     * takes Amount from the reply instead of the request.
     */
    @Override
    public PosTransactionResponse Refund(PosTransactionRequest posTransaction) throws Exception {

        // get access token
        getAccessToken();

        // create url
        URL url = new URL(this.url + "/ecr/v1/transactions:refund");

        // create connection
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json");

        // Unlike Sale, there is no preloaded override here, so this UUID is always the session
        // that gets polled.
        posTransaction.SessionNumber = UUID.randomUUID().toString();

        // create a transaction request
        VivaMidlewareTransactionRequest transactionRequest = new VivaMidlewareTransactionRequest();
        if(settings.StayInResultScreen) {
            transactionRequest.showTransactionResult = true;
            transactionRequest.showReceipt = true;
        }
        transactionRequest.cashRegisterId = posTransaction.ProviderUid;
        transactionRequest.sessionId = posTransaction.SessionNumber;
        transactionRequest.merchantReference = posTransaction.DocumentUid;
        transactionRequest.amount = Integer.parseInt(posTransaction.Amount);
        transactionRequest.tipAmount = Integer.parseInt(posTransaction.TipAmount);
        transactionRequest.terminalId = posTransaction.TerminalId;
        // Sale puts its session id in TransactionData. Whatever the caller passes here is sent as
        // parentSessionId, and a null value drops the key from the JSON.
        transactionRequest.parentSessionId = posTransaction.TransactionData;
        transactionRequest.aadeProviderSignatureData = posTransaction.ProviderClearText;
        transactionRequest.aadeProviderSignature = posTransaction.ProviderSignature;
        transactionRequest.aadeProviderId = "119";
        transactionRequest.aadePreloaded = posTransaction.IsPreloaded;

        // post the transaction request
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        Gson gson = new Gson();
        String json = gson.toJson(transactionRequest);

        writer.write(json);
        // close flushes the JSON before getResponseCode sends the request.
        writer.close();






        // check if request is successful
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            String inputLine;
            StringBuffer content = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }

            in.close();
            throw new Exception("Failed to create transaction: " + content.toString());
        }

        // get the response
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer content = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();

        // poll the session once a second, up to 180 more times, until it has a result
        VivaMidlewareTransactionResponse  transactionResponse = getResponse(posTransaction.SessionNumber, posTransaction.IsPreloaded);
        // Same schedule as Sale. With IsPreloaded set, the first 202 ends polling with an object
        // that has only success set, and the mapping below copies its default values.
        int max = 180;
        while (transactionResponse == null && max > 0) {
            Thread.sleep(1000);
            transactionResponse = getResponse(posTransaction.SessionNumber, posTransaction.IsPreloaded);
            max--;
        }
        if (transactionResponse == null) {
            throw new Exception("Transaction timed out waiting for session " + posTransaction.SessionNumber);
        }

        // A failed refund is an exception, so callers get no PosTransactionResponse for a decline.
        if(!transactionResponse.success) {
            throw new Exception("Transaction failed with response: " + transactionResponse.message);
        }

        PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
        posTransactionResponse.TransactionId = transactionResponse.transactionId;
        posTransactionResponse.TerminalId = transactionResponse.tid;
        posTransactionResponse.VerificationMethod = transactionResponse.verificationMethod;
        posTransactionResponse.Rrn = String.valueOf(transactionResponse.retrievalReferenceNumber);
        posTransactionResponse.TransactionDate = transactionResponse.transactionDateTime;
        posTransactionResponse.AuthCode = transactionResponse.authorizationId;
        posTransactionResponse.PanEntryMode = transactionResponse.panEntryMode;
        posTransactionResponse.Aid = transactionResponse.aid;
        posTransactionResponse.TipAmount = String.valueOf(transactionResponse.tipAmount);
        // The reply's number is converted as it is, without the division by 100.0 that
        // GetPreloadedTransaction and GetPreloaded apply.
        posTransactionResponse.Amount = String.valueOf(transactionResponse.amount);

        posTransactionResponse.IsAbortRequested = transactionResponse.abortOperation;
        posTransactionResponse.CardType = transactionResponse.applicationLabel;
        posTransactionResponse.CardNumber = transactionResponse.primaryAccountNumberMasked;
        posTransactionResponse.ReferenceNumber = String.valueOf(transactionResponse.referenceNumber);
        posTransactionResponse.OrderCode = transactionResponse.orderCode;
        posTransactionResponse.ShortOrderCode = transactionResponse.shortOrderCode;
        posTransactionResponse.Installments = transactionResponse.installments;
        posTransactionResponse.EventId = transactionResponse.eventId;
        posTransactionResponse.Message = transactionResponse.message;
        posTransactionResponse.IsApproved = transactionResponse.success;
        posTransactionResponse.TransactionTypeId = transactionResponse.transactionTypeId;

        // Same special types as Sale, but here IsIris is also set to true.
        if(posTransactionResponse.TransactionTypeId == 60 || posTransactionResponse.TransactionTypeId == 61 || posTransactionResponse.TransactionTypeId == 84) {
            posTransactionResponse.IsIris = true;
            posTransactionResponse.CardType = "Άμεσες Πληρωμές IRIS";
            posTransactionResponse.PaymentType = 1;
        }
        // Every refund that reaches this line is flagged MerchantApproved, because failures have
        // already thrown above.
        posTransactionResponse.MerchantApproved = true;

        if(transactionResponse.aadeTransactionId != null) {
            posTransactionResponse.AadeTransactionId = "tr1;" + transactionResponse.aadeTransactionId.substring(0, 3) + ";" + transactionResponse.aadeTransactionId.substring(3, 15) + ";" + transactionResponse.aadeTransactionId.substring(15);
        } else {
            posTransactionResponse.AadeTransactionId = "";
        }
        return posTransactionResponse;
    }

    /**
     * Reads one preloaded session once, with no polling, and maps it the way Refund does. Because
     * isPreloaded is passed as true, a 202 reply comes back as approved with the detail fields at
     * their defaults. Only a 200 body fills in the card and amount data, and a reported failure
     * throws.
     */
    @Override
    public PosTransactionResponse GetPreloadedTransaction(String sessionId) throws Exception {

        // get access token
        getAccessToken();

        VivaMidlewareTransactionResponse  transactionResponse = getResponse(sessionId, true);

        if(!transactionResponse.success) {
            throw new Exception("Transaction failed with response: " + transactionResponse.message);
        }

        PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
        posTransactionResponse.TransactionId = transactionResponse.transactionId;
        posTransactionResponse.TerminalId = transactionResponse.tid;
        posTransactionResponse.VerificationMethod = transactionResponse.verificationMethod;
        posTransactionResponse.Rrn = String.valueOf(transactionResponse.retrievalReferenceNumber);
        posTransactionResponse.TransactionDate = transactionResponse.transactionDateTime;
        posTransactionResponse.AuthCode = transactionResponse.authorizationId;
        posTransactionResponse.PanEntryMode = transactionResponse.panEntryMode;
        posTransactionResponse.Aid = transactionResponse.aid;
        // Both amounts are divided by 100.0 into decimal strings: 1250 becomes "12.5" and 0
        // becomes "0.0".
        posTransactionResponse.TipAmount = String.valueOf(transactionResponse.tipAmount/100.0);
        posTransactionResponse.Amount = String.valueOf(transactionResponse.amount/100.0);
        posTransactionResponse.IsAbortRequested = transactionResponse.abortOperation;
        posTransactionResponse.CardType = transactionResponse.applicationLabel;
        posTransactionResponse.CardNumber = transactionResponse.primaryAccountNumberMasked;
        posTransactionResponse.ReferenceNumber = String.valueOf(transactionResponse.referenceNumber);
        posTransactionResponse.OrderCode = transactionResponse.orderCode;
        posTransactionResponse.ShortOrderCode = transactionResponse.shortOrderCode;
        posTransactionResponse.Installments = transactionResponse.installments;
        posTransactionResponse.EventId = transactionResponse.eventId;
        posTransactionResponse.Message = transactionResponse.message;
        posTransactionResponse.IsApproved = transactionResponse.success;
        posTransactionResponse.TransactionTypeId = transactionResponse.transactionTypeId;

        if(posTransactionResponse.TransactionTypeId == 60 || posTransactionResponse.TransactionTypeId == 61 || posTransactionResponse.TransactionTypeId == 84) {
            posTransactionResponse.IsIris = true;
            posTransactionResponse.CardType = "Άμεσες Πληρωμές IRIS";
            posTransactionResponse.PaymentType = 1;
        }
        posTransactionResponse.MerchantApproved = true;

        if(transactionResponse.aadeTransactionId != null) {
            posTransactionResponse.AadeTransactionId = "tr1;" + transactionResponse.aadeTransactionId.substring(0, 3) + ";" + transactionResponse.aadeTransactionId.substring(3, 15) + ";" + transactionResponse.aadeTransactionId.substring(15);
        } else {
            posTransactionResponse.AadeTransactionId = "";
        }
        return posTransactionResponse;

    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }

    /**
     * Lists every session the API returns for the current date in the device's default time zone,
     * mapping each as GetPreloadedTransaction does and also copying cashRegisterId. No entry is
     * filtered by status or preloaded state.
     */
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {

        // create a list of preloaded transactions
        List<PosTransactionResponse> preloadedTransactions = new ArrayList<>();

        // get the access token
        getAccessToken();

        // create a simple date format with yyyy-MM-dd format
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // get the current date and convert it to sdf
        String date = sdf.format(new Date());

        // sessions of the given date
        String urlString = url + "/ecr/v1/sessions?date=" + date;

        // In the string built just above, url still means the String field, because this local URL
        // url is declared only on this line.
        URL url = new URL(urlString);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json");

        int status = conn.getResponseCode();
        // Any status other than 200, including 202, throws without reading the error body.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new Exception("Failed to get preloaded transactions");
        }

        List<VivaMidlewareTransactionResponse> transactionResponses = new ArrayList<>();

        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

        String inputLine;
        StringBuffer content = new StringBuffer();

        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }

        in.close();

        Gson gson = new Gson();
        String json = content.toString();
        // The reply must be a JSON array. Each element is parsed into the same type that
        // getResponse returns.
        Type listType = new TypeToken<ArrayList<VivaMidlewareTransactionResponse>>(){}.getType();
        List<VivaMidlewareTransactionResponse> responses = gson.fromJson(json, listType);

        // iterate the responses, and create posTransactionResponse objects
        for (VivaMidlewareTransactionResponse response : responses) {
            PosTransactionResponse posTransactionResponse = new PosTransactionResponse();
            posTransactionResponse.TransactionId = response.transactionId;
            posTransactionResponse.cashRegisterId = response.cashRegisterId;
            posTransactionResponse.TerminalId = response.tid;
            posTransactionResponse.VerificationMethod = response.verificationMethod;
            posTransactionResponse.Rrn = String.valueOf(response.retrievalReferenceNumber);
            posTransactionResponse.TransactionDate = response.transactionDateTime;
            posTransactionResponse.AuthCode = response.authorizationId;
            posTransactionResponse.PanEntryMode = response.panEntryMode;
            posTransactionResponse.Aid = response.aid;
            // Same scaling as GetPreloadedTransaction, so 500 becomes "5.0".
            posTransactionResponse.TipAmount = String.valueOf(response.tipAmount/100.0);
            posTransactionResponse.Amount = String.valueOf(response.amount/100.0);
            posTransactionResponse.IsAbortRequested = response.abortOperation;
            posTransactionResponse.CardType = response.applicationLabel;
            posTransactionResponse.CardNumber = response.primaryAccountNumberMasked;
            posTransactionResponse.ReferenceNumber = String.valueOf(response.referenceNumber);
            posTransactionResponse.OrderCode = response.orderCode;
            posTransactionResponse.ShortOrderCode = response.shortOrderCode;
            posTransactionResponse.Installments = response.installments;
            posTransactionResponse.EventId = response.eventId;
            posTransactionResponse.Message = response.message;
            posTransactionResponse.IsApproved = response.success;
            posTransactionResponse.TransactionTypeId = response.transactionTypeId;

            // Same special transaction types as Sale, with IsIris left unset.
            if(posTransactionResponse.TransactionTypeId == 60 || posTransactionResponse.TransactionTypeId == 61 || posTransactionResponse.TransactionTypeId == 84) {
                posTransactionResponse.CardType = "Άμεσες Πληρωμές IRIS";
                posTransactionResponse.PaymentType = 1;
            }
            // Set to true for every entry, including ones whose success is false.
            posTransactionResponse.MerchantApproved = true;

            // An id shorter than 15 characters makes substring throw, which aborts the whole list.
            if(response.aadeTransactionId != null) {
                posTransactionResponse.AadeTransactionId = "tr1;" + response.aadeTransactionId.substring(0, 3) + ";" + response.aadeTransactionId.substring(3, 15) + ";" + response.aadeTransactionId.substring(15);
            } else {
                posTransactionResponse.AadeTransactionId = "";
            }

            preloadedTransactions.add(posTransactionResponse);
        }

        // return the list of preloaded transactions
        return preloadedTransactions;
    }

/**
 * Turns Base64 text into an EC public key. The bytes must be an X.509 SubjectPublicKeyInfo
 * structure, or generatePublic throws an InvalidKeySpecException. Malformed Base64 throws
 * IllegalArgumentException from either decoder.
 */
public static PublicKey decodePublicKey(String base64Key) throws GeneralSecurityException {
    byte[] keyBytes = new byte[0];
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        keyBytes = Base64.getDecoder().decode(base64Key);
    } else {
        keyBytes = android.util.Base64.decode(base64Key, android.util.Base64.DEFAULT);
    }
    X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
    KeyFactory keyFactory = KeyFactory.getInstance("EC");
    return keyFactory.generatePublic(keySpec);
}

/**
 * Checks an ECDSA signature over the SHA-256 of data and returns false on a mismatch. The decoded
 * signature must be DER-encoded, as SHA256withECDSA expects, and a malformed encoding can throw
 * SignatureException. A key that is not an EC key makes initVerify throw InvalidKeyException.
 */
public static boolean verifySignature(byte[] data, String base64Signature, PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    Signature signature = Signature.getInstance("SHA256withECDSA");
    signature.initVerify(publicKey);
    signature.update(data);
    byte[] signatureBytes = new byte[0];
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        signatureBytes = Base64.getDecoder().decode(base64Signature);
    } else {
        signatureBytes = android.util.Base64.decode(base64Signature, android.util.Base64.DEFAULT);
    }
    return signature.verify(signatureBytes);
}

    /**
     * Fetches one session's state with the current accessToken. A 200 body is parsed and returned.
     * A 202 returns null, which the polling loops in Sale and Refund treat as not finished, except
     * for preloaded sessions, where it returns a new object with only success set to true. Any
     * other status throws with the error body.
     */
    public VivaMidlewareTransactionResponse getResponse(String sessionId, boolean isPreloaded) throws Exception {
        // create url
        URL url = new URL(this.url + "/ecr/v1/sessions/" + sessionId);

        // create connection
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

        conn.setRequestMethod("GET");
        // No token is fetched here. Without an earlier getAccessToken call the header reads
        // "Bearer null".
        conn.setRequestProperty("Authorization", "Bearer " + accessToken);
        conn.setRequestProperty("Content-Type", "application/json");

        // check if request is successful
        int status = conn.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // A 202 skips the error stream and is handled in the else branch.
            if(status != 202) {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
                String inputLine;
                StringBuffer content = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();
                throw new Exception("Failed to create transaction: " + content.toString());
            }
            else {
                if(isPreloaded) {
                    // a 202 code in this case is successful
                    VivaMidlewareTransactionResponse transactionResponse = new VivaMidlewareTransactionResponse();
                    transactionResponse.success = true;
                    return transactionResponse;
                }
                return null;
            }
        }



        // get the response
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        String inputLine;
        StringBuffer content = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine);
        }
        in.close();

        Gson gson = new Gson();
        String json = content.toString();
        // Gson returns null for an empty body, and Sale and Refund would treat that null as still
        // pending.
        VivaMidlewareTransactionResponse transactionResponse = gson.fromJson(json, VivaMidlewareTransactionResponse.class);
        return transactionResponse;
    }
}
