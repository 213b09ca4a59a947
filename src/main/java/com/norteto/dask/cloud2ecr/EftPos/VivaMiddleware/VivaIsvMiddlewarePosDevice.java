/*
 * Bridges the app's generic POS-device interface to a payment provider's cloud ECR API, over HTTPS
 * with JSON bodies. Every public operation first calls getAccessToken, which fetches an OAuth
 * client-credentials token and caches it in accessToken. Later calls to getResponse and the
 * session endpoints read that cached token, so they must run after it. Sale and Refund post a
 * transaction request and then poll getResponse once a second until the session settles. The
 * provider's session record is then mapped into a PosTransactionResponse. Two static helpers
 * decode an EC public key and verify a SHA-256 ECDSA signature with it.
 */
package com.norteto.dask.cloud2ecr.EftPos.VivaMiddleware;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.VivaISVCredentials;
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
 * One instance holds one merchant's settings and host pair, and each operation opens its own
 * connection. The only state kept between calls is the token that getAccessToken writes into
 * accessToken.
 */
public class VivaIsvMiddlewarePosDevice implements IPosDevice {
    private EftPosDeviceSettings settings;
    /**
     * Set only by getAccessToken; it stays null until the first successful token request, and
     * every Bearer header reads it.
     */
    private String accessToken;
    /**
     * API base host used for the device, transaction and session endpoints; loginUrl holds the
     * separate host that issues tokens.
     */
    private String url;
    private String loginUrl;
    private String clientId;
    private String clientSecret;
    private String merchantId;

    /**
     * Picks the demo or live host pair from settings.IsDemo and takes the client id and secret
     * from VivaISVCredentials built with the same flag. A demo device therefore never mixes live
     * credentials with demo hosts. No network call happens here.
     */
    public VivaIsvMiddlewarePosDevice(EftPosDeviceSettings settings){
        this.settings = settings;
        if (settings.IsDemo) {
            loginUrl = "https://demo-accounts.vivapayments.com";
            url = "https://demo-api.vivapayments.com";
        } else {
            loginUrl = "https://accounts.vivapayments.com";
            url = "https://api.vivapayments.com";
        }

        VivaISVCredentials credentials = new VivaISVCredentials(settings.IsDemo);
        clientId = credentials.ClientId;
        clientSecret = credentials.ClientSecret;

        // The merchant id is used only as the filter in searchTerminals; transaction requests
        // identify the merchant through isvDetails instead.
        merchantId = settings.ISV_MerchantId;
    }

    /**
     * Posts grant_type=client_credentials with HTTP Basic auth built from clientId:clientSecret.
     * On 200 it parses the JSON body, caches access_token and returns the whole response. On any
     * other status it reads the error stream and throws with that body, leaving accessToken at its
     * previous value.
     */
    public VivaMidlewareAccessTokenResponse getAccessToken() throws Exception{
        URL url = new URL(loginUrl + "/connect/token");
        String auth = "";
        // java.util.Base64 exists only from API level 26 (O), so older devices fall back to
        // android.util.Base64. On that path NO_WRAP keeps the encoded header on one line with no
        // trailing newline.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            auth = "Basic " + new String(Base64.getEncoder().encode((clientId + ":" + clientSecret).getBytes()));
        }
        else{
            auth = "Basic " + android.util.Base64.encodeToString((clientId + ":" + clientSecret).getBytes(), android.util.Base64.NO_WRAP);
        }
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Authorization", auth);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // setDoOutput must be set before getOutputStream, otherwise the connection refuses to hand
        // out a request body stream.
        conn.setDoOutput(true);
        conn.getOutputStream().write("grant_type=client_credentials".getBytes());
        if (conn.getResponseCode() == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            try {
                // Lines are concatenated without separators; that is harmless for JSON, whose line
                // breaks are only whitespace.
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
            } finally {
                in.close();
            }
            String json = content.toString();
            VivaMidlewareAccessTokenResponse response = new Gson().fromJson(json, VivaMidlewareAccessTokenResponse.class);
            this.accessToken = response.access_token;
            return response;
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            throw new Exception("Failed to get access token: " + content.toString());
        }
    }

    /**
     * Refreshes the token, then asks the device search endpoint for this merchant's devices with
     * statusId 1. A 200 body is parsed as a JSON array of terminals; any other status throws
     * without the server's message.
     */
    public List<VivaMidlewareTerminal> searchTerminals() throws Exception{
        getAccessToken();
        URL url = new URL(this.url + "/ecr/isv/v1/devices:search");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
        conn.setRequestProperty("Content-Type", "application/json");

        // The body is assembled by string concatenation, so merchantId goes into the JSON exactly
        // as stored in settings.
        String request = "{" +
                "\"merchantId\": \"" + merchantId + "\"," +
                "\"statusId\":1" +
                "}";

        conn.getOutputStream().write(request.getBytes());
        if (conn.getResponseCode() == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            String json = content.toString();
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds VivaMidlewareTerminal objects instead of untyped maps.
            Type listType = new TypeToken<ArrayList<VivaMidlewareTerminal>>(){}.getType();
            List<VivaMidlewareTerminal> terminals = new Gson().fromJson(json, listType);
            return terminals;
        }
        else{
            throw new Exception("Failed to get terminals");
        }
    }

    /**
     * Posts a sale and blocks until the session is resolved or about three minutes pass. It
     * returns a declined response on timeout or failure. It throws only on a non-200 post, a
     * failed token or session request, or malformed amounts.
     */
    @Override
    public PosTransactionResponse Sale(PosTransactionRequest posTransactionRequest) throws Exception {
        getAccessToken();
        URL url = new URL(this.url + "/ecr/isv/v1/transactions:sale");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
        conn.setRequestProperty("Content-Type", "application/json");
        // A fresh random session id is written back into the caller's request object, so after the
        // call the caller can read the id that was used for polling.
        posTransactionRequest.SessionNumber = UUID.randomUUID().toString();

        
        VivaMidlewareTransactionRequest request = new VivaMidlewareTransactionRequest();
        // When StayInResultScreen is off, both flags are left as the request class initialises
        // them.
        if(settings.StayInResultScreen){
            request.showTransactionResult = true;
            request.showReceipt = true;
        }
        request.cashRegisterId = posTransactionRequest.ProviderUid;
        request.sessionId = posTransactionRequest.SessionNumber;

        request.merchantReference = posTransactionRequest.DocumentUid;
        // Amount and TipAmount must be integer strings. A value such as "12.50" or an empty string
        // makes parseInt throw NumberFormatException before anything is sent.
        request.amount = Integer.parseInt(posTransactionRequest.Amount);
        request.tipAmount = Integer.parseInt(posTransactionRequest.TipAmount);
        request.terminalId = posTransactionRequest.TerminalId;

        // The provider clear text and signature from the caller are passed through unchanged,
        // together with the fixed provider id below.
        request.aadeProviderSignatureData = posTransactionRequest.ProviderClearText;
        request.aadeProviderSignature = posTransactionRequest.ProviderSignature;
        request.aadeProviderId = "119";
        request.aadePreloaded = posTransactionRequest.IsPreloaded;
        // For a preloaded sale the session id becomes ProviderUid, replacing the random UUID.
        // Because SessionNumber is overwritten too, the polling below queries the ProviderUid
        // session.
        if(posTransactionRequest.IsPreloaded){
            request.sessionId = posTransactionRequest.ProviderUid;
            posTransactionRequest.SessionNumber = posTransactionRequest.ProviderUid;
        }
        // isvDetails is built from the same demo flag as the hosts, keeping the request body and
        // the endpoint in one environment.
        request.isvDetails = new VivaMidlewareIsvDetails(settings.IsDemo);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        // Collapses every doubled backslash that Gson wrote into a single one. Any backslash
        // inside a field value, for example in the signature data, is therefore sent with no
        // escape.
        writer.write(new Gson().toJson(request).replace("\\\\", "\\"));
        writer.close();

        if (conn.getResponseCode() == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();


            // The body of the post is read to the end and then set aside; the actual outcome comes
            // from polling the session.
            VivaMidlewareTransactionResponse response = getResponse(posTransactionRequest.SessionNumber, posTransactionRequest.IsPreloaded);
            // One initial check plus up to 180 retries spaced 1000 ms apart gives roughly three
            // minutes of polling. getResponse returns null while a non-preloaded session is still
            // pending (HTTP 202). Any other non-200 status throws out of Sale instead of retrying.
            // For a preloaded sale a 202 yields a success stub at once, so the loop does not run.
            int i = 180;
            while (response == null && i > 0) {
                Thread.sleep(1000);
                response = getResponse(posTransactionRequest.SessionNumber, posTransactionRequest.IsPreloaded);
                i--;
            }
            // After all retries fail, the caller gets a declined response with a timeout message
            // instead of an exception.
            if (response == null) {
                PosTransactionResponse posResponse = new PosTransactionResponse();
                posResponse.IsApproved = false;
                posResponse.MerchantApproved = false;
                posResponse.Message = "Transaction timed out";
                return posResponse;
            }
            // The full mapping applies only to completed, non-preloaded sales. Amount is echoed
            // from the request string rather than taken from the response.
            if (response.success && !posTransactionRequest.IsPreloaded) {
                PosTransactionResponse posResponse = new PosTransactionResponse();
                posResponse.TransactionId = response.transactionId;
                posResponse.TerminalId = response.tid;
                posResponse.VerificationMethod = response.verificationMethod;
                posResponse.Rrn = String.valueOf(response.retrievalReferenceNumber);
                posResponse.TransactionDate = response.transactionDateTime;
                posResponse.AuthCode = response.authorizationId;
                posResponse.PanEntryMode = response.panEntryMode;
                posResponse.Aid = response.aid;
                posResponse.TipAmount = String.valueOf(response.tipAmount);
                posResponse.Amount = posTransactionRequest.Amount;
                posResponse.IsAbortRequested = response.abortOperation;
                posResponse.CardType = response.applicationLabel;
                posResponse.CardNumber = response.primaryAccountNumberMasked;
                posResponse.ReferenceNumber = String.valueOf(response.referenceNumber);
                posResponse.OrderCode = response.orderCode;
                posResponse.ShortOrderCode = response.shortOrderCode;
                posResponse.Installments = response.installments;
                posResponse.EventId = response.eventId;
                posResponse.Message = response.message;
                posResponse.IsApproved = response.success;
                posResponse.SessionId = response.sessionId;

                posResponse.TransactionTypeId = response.transactionTypeId;

                // Transaction types 60, 61 and 84 get the fixed IRIS label as CardType and
                // PaymentType 1, replacing the application label copied above.
                if (posResponse.TransactionTypeId == 60 || posResponse.TransactionTypeId == 61 || posResponse.TransactionTypeId == 84) {
                    posResponse.CardType = "Άμεσες Πληρωμές IRIS";
                    posResponse.PaymentType = 1;
                }

                // TransactionData carries the provider session id. Refund sends TransactionData
                // back as parentSessionId, so a later refund of this sale can name it.
                posResponse.TransactionData = response.sessionId;
                posResponse.MerchantApproved = true;



                // The id must be at least 15 characters, or substring throws
                // StringIndexOutOfBoundsException. Example: "ABC123456789012XYZ" becomes
                // "tr1;ABC;123456789012;XYZ", split into the first 3 characters, the next 12, and
                // the rest.
                if (response.aadeTransactionId != null) {
                    String trid = response.aadeTransactionId;
                    posResponse.AadeTransactionId = "tr1;" + trid.substring(0, 3) + ";" + trid.substring(3, 15) + ";" + trid.substring(15);
                } else {
                    posResponse.AadeTransactionId = "";
                }
                return posResponse;
            }
            else if (response.success && posTransactionRequest.IsPreloaded) {
                // A preloaded sale that succeeded, including the 202 success stub from
                // getResponse, carries no card details, so only the two approval flags are set.
                PosTransactionResponse posResponse = new PosTransactionResponse();
                posResponse.IsApproved = true;
                posResponse.MerchantApproved = true;
                return posResponse;
            } else {
                // Declined or failed sessions are reported through Message and the approval flags
                // rather than by throwing.
                PosTransactionResponse posResponse = new PosTransactionResponse();
                posResponse.IsApproved = false;
                posResponse.MerchantApproved = false;
                posResponse.Message = response.message;
                return posResponse;
            }
        } else {
            // A non-200 answer to the post itself is fatal. The server's error body goes into the
            // exception text and no polling happens.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            throw new Exception("Failed to create transaction: " + content.toString());
        }
    }

    /**
     * Follows the same post-then-poll path as Sale with two differences: parentSessionId links the
     * refund to the original session, and timeouts and failures throw instead of returning a
     * declined response.
     */
    @Override
    public PosTransactionResponse Refund(PosTransactionRequest posTransactionRequest) throws Exception {
        getAccessToken();
        URL url = new URL(this.url + "/ecr/isv/v1/transactions:refund");
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
        conn.setRequestProperty("Content-Type", "application/json");
        // As in Sale, the random session id is stored back into the caller's request object and
        // used for polling. Refund never replaces it with ProviderUid, even when IsPreloaded is
        // true.
        posTransactionRequest.SessionNumber = UUID.randomUUID().toString();

        

        VivaMidlewareTransactionRequest request = new VivaMidlewareTransactionRequest();
        if(settings.StayInResultScreen){
            request.showTransactionResult = true;
            request.showReceipt = true;
        }
        request.cashRegisterId = posTransactionRequest.ProviderUid;
        request.sessionId = posTransactionRequest.SessionNumber;

        request.merchantReference = posTransactionRequest.DocumentUid;
        request.amount = Integer.parseInt(posTransactionRequest.Amount);
        request.tipAmount = Integer.parseInt(posTransactionRequest.TipAmount);
        request.terminalId = posTransactionRequest.TerminalId;

        // Expected to be the TransactionData that Sale returned, which is the original sale's
        // session id.
        request.parentSessionId = posTransactionRequest.TransactionData;

        request.aadeProviderSignatureData = posTransactionRequest.ProviderClearText;
        request.aadeProviderSignature = posTransactionRequest.ProviderSignature;
        request.aadeProviderId = "119";
        request.aadePreloaded = posTransactionRequest.IsPreloaded;
        request.isvDetails = new VivaMidlewareIsvDetails(settings.IsDemo);

        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
        writer.write(new Gson().toJson(request).replace("\\\\", "\\"));
        writer.close();

        if (conn.getResponseCode() == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();


            // Polling uses the same budget as Sale: one check plus up to 180 one-second retries.
            VivaMidlewareTransactionResponse response = getResponse(posTransactionRequest.SessionNumber, posTransactionRequest.IsPreloaded);
            int i = 180;
            while (response == null && i > 0) {
                Thread.sleep(1000);
                response = getResponse(posTransactionRequest.SessionNumber, posTransactionRequest.IsPreloaded);
                i--;
            }
            // Unlike Sale, an unresolved refund surfaces as an exception, so callers must catch it
            // to tell a timeout from a decline.
            if (response == null) {
                throw new Exception("Transaction timed out");
            }
            if (response.success) {
                PosTransactionResponse posResponse = new PosTransactionResponse();
                posResponse.TransactionId = response.transactionId;
                posResponse.TerminalId = response.tid;
                posResponse.VerificationMethod = response.verificationMethod;
                posResponse.Rrn = String.valueOf(response.retrievalReferenceNumber);
                posResponse.TransactionDate = response.transactionDateTime;
                posResponse.AuthCode = response.authorizationId;
                posResponse.PanEntryMode = response.panEntryMode;
                posResponse.Aid = response.aid;
                posResponse.TipAmount = String.valueOf(response.tipAmount);
                // Here Amount is taken from the response value as an integer string, not divided
                // by 100 as GetPreloadedTransaction does.
                posResponse.Amount = String.valueOf(response.amount);
                posResponse.IsAbortRequested = response.abortOperation;
                posResponse.CardType = response.applicationLabel;
                posResponse.CardNumber = response.primaryAccountNumberMasked;
                posResponse.ReferenceNumber = String.valueOf(response.referenceNumber);
                posResponse.OrderCode = response.orderCode;
                posResponse.ShortOrderCode = response.shortOrderCode;
                posResponse.Installments = response.installments;
                posResponse.EventId = response.eventId;
                posResponse.Message = response.message;
                posResponse.IsApproved = response.success;

                posResponse.TransactionTypeId = response.transactionTypeId;

                // Besides the label and PaymentType, the refund mapping also sets IsIris for these
                // three types.
                if (posResponse.TransactionTypeId == 60 || posResponse.TransactionTypeId == 61 || posResponse.TransactionTypeId == 84) {
                    posResponse.IsIris = true;
                    posResponse.CardType = "Άμεσες Πληρωμές IRIS";
                    posResponse.PaymentType = 1;
                }

                posResponse.MerchantApproved = true;



                if (response.aadeTransactionId != null) {
                    String trid = response.aadeTransactionId;
                    posResponse.AadeTransactionId = "tr1;" + trid.substring(0, 3) + ";" + trid.substring(3, 15) + ";" + trid.substring(15);
                } else {
                    posResponse.AadeTransactionId = "";
                }
                return posResponse;
            }
            else {
                // A settled but unsuccessful refund throws with the server's message, so no
                // declined response object is returned.
                throw new Exception("Transaction failed with response: " + response.message);
            }
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            throw new Exception("Failed to create transaction: " + content.toString());
        }
    }

    /**
     * Fetches the session named by transactionData as a preloaded session, with no polling. A
     * still-pending (202) session comes back as the success stub, so the mapping below reads its
     * default field values.
     */
    @Override
    public PosTransactionResponse GetPreloadedTransaction(String transactionData) throws Exception {
        getAccessToken();
        // Passing true means a 202 never yields null here. A 200 whose body parses to null would
        // still make response.success throw NullPointerException.
        VivaMidlewareTransactionResponse response = getResponse(transactionData, true);
        if (response.success) {
            PosTransactionResponse posResponse = new PosTransactionResponse();
            posResponse.TransactionId = response.transactionId;
            posResponse.TerminalId = response.tid;
            posResponse.VerificationMethod = response.verificationMethod;
            posResponse.Rrn = String.valueOf(response.retrievalReferenceNumber);
            posResponse.TransactionDate = response.transactionDateTime;
            posResponse.AuthCode = response.authorizationId;
            posResponse.PanEntryMode = response.panEntryMode;
            posResponse.Aid = response.aid;
            // Amounts arrive as integers and are divided by 100.0 into decimal strings, for
            // example 1250 becomes "12.5" and 1200 becomes "12.0".
            posResponse.TipAmount = String.valueOf(response.tipAmount / 100.0);
            posResponse.Amount = String.valueOf(response.amount / 100.0);
            posResponse.IsAbortRequested = response.abortOperation;
            posResponse.CardType = response.applicationLabel;
            posResponse.CardNumber = response.primaryAccountNumberMasked;
            posResponse.ReferenceNumber = String.valueOf(response.referenceNumber);
            posResponse.OrderCode = response.orderCode;
            posResponse.ShortOrderCode = response.shortOrderCode;
            posResponse.Installments = response.installments;
            posResponse.EventId = response.eventId;
            posResponse.Message = response.message;
            posResponse.IsApproved = response.success;

            posResponse.TransactionTypeId = response.transactionTypeId;

            if (posResponse.TransactionTypeId == 60 || posResponse.TransactionTypeId == 61 || posResponse.TransactionTypeId == 84) {
                posResponse.IsIris = true;
                posResponse.CardType = "Άμεσες Πληρωμές IRIS";
                posResponse.PaymentType = 1;
            }

            posResponse.MerchantApproved = true;



            if (response.aadeTransactionId != null) {
                String trid = response.aadeTransactionId;
                posResponse.AadeTransactionId = "tr1;" + trid.substring(0, 3) + ";" + trid.substring(3, 15) + ";" + trid.substring(15);
            } else {
                posResponse.AadeTransactionId = "";
            }
            return posResponse;
        }
        else {
            throw new Exception("Transaction failed with response: " + response.message);
        }
    }

    /**
     * Lists today's sessions from the provider and maps each one the same way as
     * GetPreloadedTransaction. It returns an empty list when the array is empty and throws on any
     * non-200 status.
     */
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        List<PosTransactionResponse> responses = new ArrayList<>();
        getAccessToken();
        // add date of today as query parameter in the url
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The date uses the device's default time zone and the yyyy-MM-dd pattern, so near
        // midnight "today" follows the device clock.
        String date = sdf.format(new Date());
        // url here still means the base-host field, because the local URL variable of the same
        // name is declared only on the next line.
        String urlString = url + "/ecr/isv/v1/sessions?date=" + date;
        URL url = new URL(urlString);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
        conn.setRequestProperty("Content-Type", "application/json");
        if (conn.getResponseCode() == 200) {
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            List<VivaMidlewareTransactionResponse> responseList = new ArrayList<>();
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            String json = content.toString();
            Type listType = new TypeToken<ArrayList<VivaMidlewareTransactionResponse>>(){}.getType();
            responseList = new Gson().fromJson(json, listType);

            // Every entry is marked MerchantApproved regardless of its own success value, which is
            // copied separately into IsApproved.
            for(VivaMidlewareTransactionResponse response : responseList) {
                PosTransactionResponse posResponse = new PosTransactionResponse();
                posResponse.TransactionId = response.transactionId;
                posResponse.cashRegisterId = response.cashRegisterId;
                posResponse.TerminalId = response.tid;
                posResponse.VerificationMethod = response.verificationMethod;
                posResponse.Rrn = String.valueOf(response.retrievalReferenceNumber);
                posResponse.TransactionDate = response.transactionDateTime;
                posResponse.AuthCode = response.authorizationId;
                posResponse.PanEntryMode = response.panEntryMode;
                posResponse.Aid = response.aid;
                // Same scaling as GetPreloadedTransaction: 250 becomes "2.5".
                posResponse.TipAmount = String.valueOf(response.tipAmount / 100.0);
                posResponse.Amount = String.valueOf(response.amount / 100.0);
                posResponse.IsAbortRequested = response.abortOperation;
                posResponse.CardType = response.applicationLabel;
                posResponse.CardNumber = response.primaryAccountNumberMasked;
                posResponse.ReferenceNumber = String.valueOf(response.referenceNumber);
                posResponse.OrderCode = response.orderCode;
                posResponse.ShortOrderCode = response.shortOrderCode;
                posResponse.Installments = response.installments;
                posResponse.EventId = response.eventId;
                posResponse.Message = response.message;
                posResponse.IsApproved = response.success;

                posResponse.TransactionTypeId = response.transactionTypeId;

                if (posResponse.TransactionTypeId == 60 || posResponse.TransactionTypeId == 61 || posResponse.TransactionTypeId == 84) {
                    posResponse.CardType = "Άμεσες Πληρωμές IRIS";
                    posResponse.PaymentType = 1;
                }

                posResponse.MerchantApproved = true;



                // Each entry needs an id of at least 15 characters when present, the same
                // precondition as in Sale.
                if (response.aadeTransactionId != null) {
                    String trid = response.aadeTransactionId;
                    posResponse.AadeTransactionId = "tr1;" + trid.substring(0, 3) + ";" + trid.substring(3, 15) + ";" + trid.substring(15);
                } else {
                    posResponse.AadeTransactionId = "";
                }
                responses.add(posResponse);
            }
        }
        else{
            throw new Exception("Failed to get preloaded transactions");
        }
        return responses;
    }

    /**
     * Base64-decodes an X.509 SubjectPublicKeyInfo structure and builds an elliptic-curve public
     * key from it. Input that is not valid Base64 throws IllegalArgumentException. Bytes that are
     * not an EC key throw InvalidKeySpecException, a GeneralSecurityException.
     */
    public static PublicKey decodePublicKey(String publicKeyBase64) throws GeneralSecurityException {
        byte[] keyBytes = new byte[0];
        // The choice of decoder by API level mirrors getAccessToken, because java.util.Base64
        // needs API 26.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            keyBytes = Base64.getDecoder().decode(publicKeyBase64);
        }
        else {
            keyBytes = android.util.Base64.decode(publicKeyBase64, android.util.Base64.DEFAULT);
        }

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    /**
     * Returns true only if signatureBase64 is a valid ECDSA signature over SHA-256 of data for
     * this key. The JCA verifier expects the signature in ASN.1 DER form, and one that cannot be
     * parsed may throw SignatureException instead of returning false.
     */
    public static boolean verifySignature(byte[] data, String signatureBase64, PublicKey publicKey) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA");
        ecdsaVerify.initVerify(publicKey);
        // The data is fed in before the signature is decoded; Signature only needs both before
        // verify is called.
        ecdsaVerify.update(data);

        byte[] signatureBytes = new byte[0];
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            signatureBytes =  Base64.getDecoder().decode(signatureBase64);
        }
        else {
            signatureBytes = android.util.Base64.decode(signatureBase64, android.util.Base64.DEFAULT);
        }
        return ecdsaVerify.verify(signatureBytes);
    }

    /**
     * Reads one session by id using the token already cached by getAccessToken. The result depends
     * on status and mode. A 200 is parsed from JSON. A 202 yields a success stub in preload mode
     * and null otherwise, which the polling loops treat as still pending. Any other status throws.
     */
    public VivaMidlewareTransactionResponse getResponse(String sessionId, boolean IsPreload) throws Exception {
        URL url = new URL(this.url + "/ecr/isv/v1/sessions/" + sessionId);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Authorization", "Bearer " + this.accessToken);
        conn.setRequestProperty("Content-Type", "application/json");
        // getResponseCode is called more than once; HttpURLConnection caches the status after the
        // first call, so no extra request is made.
        if (conn.getResponseCode() == 200 || conn.getResponseCode() == 202) {
            if (conn.getResponseCode() == 202) {
                // The stub has only success set; every other field keeps its default, so callers
                // get nulls and zeros for the details.
                if (IsPreload) {
                    // session still pending: a preloaded session counts as successful
                    VivaMidlewareTransactionResponse response = new VivaMidlewareTransactionResponse();
                    response.success = true;
                    return response;
                }
                else {
                    return null;
                }
            } else {
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer content = new StringBuffer();
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
                in.close();

                String json = content.toString();
                // Gson leaves fields missing from the JSON at their Java defaults, so absent
                // numbers read as 0 and absent strings as null.
                return new Gson().fromJson(json, VivaMidlewareTransactionResponse.class);
            }
        }
        else {
            // The exception text says "create transaction" even for this read; the server's error
            // body is appended so it can still be diagnosed.
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            StringBuffer content = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content.append(inputLine);
            }
            in.close();
            throw new Exception("Failed to create transaction: " + content.toString());
        }
    }


    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        return null;
    }
}
