/*
 * Runs card sales and refunds against a remote web ECR service over HTTPS with JSON bodies, as one
 * implementation of the device interface. Sale, Refund and getTerminals each first call connect,
 * which reuses or renews a bearer login held in the shared settings object, and then redeemApiKey,
 * which makes sure an API key is stored there. Both values are persisted through settings.Save()
 * and sent as headers on every later request. Sale and Refund split the request's
 * semicolon-separated provider text into amounts and signature data, post it to the configured
 * terminal's txninit endpoint, and map the reply into a PosTransactionResponse. Non-success
 * replies are read through errorStreamOf and either become a declined result or are rethrown as
 * InterruptedException.
 */
package com.norteto.dask.cloud2ecr.EftPos.EPayWebEcr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;
import com.norteto.dask.cloud2ecr.EftPos.IPosDevice;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionRequest;
import com.norteto.dask.cloud2ecr.EftPos.PosTransactionResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.ProviderData;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.TokenResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrLoginResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrSaleRequest;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrSaleResponse;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminal;
import com.norteto.dask.cloud2ecr.EftPos.WebEcr.WebEcrTerminalsResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EPayWebEcrPosDevice implements IPosDevice {

    /**
     * Shared, mutable state: connect stores the login response here and redeemApiKey stores the
     * API key here, and both persist it with Save(), so other instances built on the same settings
     * reuse them.
     */
    private EftPosDeviceSettings settings;
    /**
     * These three are fixed once in the constructor from IsDemo and never change for the life of
     * the instance.
     */
    private String baseUrl;
    private String username;
    private String password;


    public EPayWebEcrPosDevice(EftPosDeviceSettings _settings) {
        settings = _settings;

        // IsDemo chooses both the server and the credential pair that login will send.
        if (settings.IsDemo) {
            this.baseUrl = "https://webecr-test.epayworldwide.com";
            this.username = "YOUR_WEBECR_USERNAME";
            this.password = "YOUR_WEBECR_DEMO_PASSWORD";
        } else {
            this.baseUrl = "https://webecr.epayworldwide.com:11007";
            this.username = "YOUR_WEBECR_USERNAME";
            this.password = "YOUR_WEBECR_PASSWORD";
        }
    }

    /**
     * Returns true with no network call while a cached login exists and its access has not
     * expired; otherwise it logs in again.
     */
    public boolean connect() throws Exception{
        if(settings.webEcrLoginResponse != null && !settings.webEcrLoginResponse.isAccessExpired()){
           return true;
        }
        else{
            // login throws on any failure instead of returning null, so a failed login reaches the
            // caller as an exception rather than as false.
            settings.webEcrLoginResponse = login();

            if (settings.webEcrLoginResponse == null)
                return false;

            // Saving here lets a later run skip the token request until the access expires.
            settings.Save();
        }

        return true;
    }

    @Override
    public PosTransactionResponse Sale(PosTransactionRequest trans) throws Exception {
        // The || short-circuits, so redeemApiKey runs only after a good connect; redeemApiKey
        // calls connect again, which is cheap here because the login was just cached. A false from
        // either makes Sale return null rather than a declined response, so callers must handle
        // null.
        if(!connect() || !redeemApiKey()){
            return null;
        }

        String testCode = trans.ProviderClearText;
        // Field layout used below: 0 uid, 1 mark, 2 signature timestamp, 3 net, 4 VAT, 5 total, 6
        // amount. For example "U;M;T;100;24;124;124" gives Net 100, Vat 24, TotalAmount 124 and
        // Amount 124. Fewer than seven fields or a non-numeric amount throws here, before any
        // request is sent.
        String[] details = testCode.split(";");

        //Normal Sale
        WebEcrSaleRequest saleRequest = new WebEcrSaleRequest();
        saleRequest.Amount = Integer.parseInt(details[6]);
        saleRequest.TxnType = 0;
        saleRequest.CustomerReference = trans.SerieNumber;

        // The reference set on the line above is always replaced by one of these two branches.
        if(!trans.IsPreloaded){
            Calendar calendar = Calendar.getInstance();
            // Builds a 14-digit yyyyMMddHHmmss stamp from local time; Calendar months start at
            // zero, hence the +1, and a time of 9:05:07 ends the stamp with 090507. Locale.US
            // keeps the digits ASCII.
            saleRequest.CustomerReference =  String.format(Locale.US,"%04d%02d%02d%02d%02d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        }else{
           saleRequest.CustomerReference = trans.DocumentUid;
        }

        saleRequest.ProviderData = new ProviderData();
        saleRequest.ProviderData.TotalAmount = Integer.parseInt(details[5]);

        if(trans.TipAmount != null && !trans.TipAmount.isEmpty()){
            // Removes both separators before parsing, so "2.50" becomes 250 and "1,000" becomes
            // 1000; a value with no separator such as "3" stays 3.
            saleRequest.TipAmount = Integer.parseInt(trans.TipAmount.replace(".","").replace(",",""));
        }

        saleRequest.ProviderData.Signature = trans.ProviderSignature;
        saleRequest.ProviderData.Uid = details[0];
        saleRequest.ProviderData.ProviderId = 19;
        saleRequest.ProviderData.NetAmount = Integer.parseInt(details[3]);
        saleRequest.ProviderData.VatAmount = Integer.parseInt(details[4]);
        saleRequest.ProviderData.SignatureTimestamp = details[2];

        String mark = details[1];
        // An empty mark field leaves Mark at whatever default the request class gives it.
        if(mark != null && !mark.isEmpty()){
            saleRequest.ProviderData.Mark = mark;
        }

        saleRequest.PreloadExpiration = 0;

        // Serialized once here; the same string is logged and then written as the request body.
        String body = new Gson().toJson(saleRequest);

        HttpURLConnection connection = null;
        // The terminal id must already be in settings; the bearer token comes from connect and the
        // API key from redeemApiKey, which is why both ran first.
        URL url = new URL(baseUrl + "/terminal/" + settings.WebEcrTerminalInternalID + "/txninit/");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + settings.webEcrLoginResponse.access);
        connection.setRequestProperty("X-Api-Key", settings.ApiKey);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "EcrClient");
        connection.setDoOutput(true);
        // Opening the output stream starts the request; getResponseCode below then waits for the
        // server's reply.
        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
        BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        AppLogger.info("Epay request: " + body);
        bfw.write(body);
        // Closing the writer flushes the buffered JSON to the connection.
        bfw.close();
        output.close();

        int responseCode = connection.getResponseCode();
        // Any 2xx status counts as success here, while login and getTerminals accept only 200.
        if (responseCode >= 200 && responseCode < 300) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine strips line breaks, so a multi-line JSON body is joined into one line,
            // which Gson still parses.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();


            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());
            String responseJSON = response.toString();

            WebEcrSaleResponse saleResponse = new Gson().fromJson(responseJSON, WebEcrSaleResponse.class);
            AppLogger.info("Epay response", saleResponse);

            // Gson returns null for an empty body, so an empty 2xx reply ends here as an exception
            // that carries the status code.
            if (saleResponse == null) {
                AppLogger.error("Epay payment process failed", saleResponse);
                throw new InterruptedException("Payment process failed: " + responseCode);
            }

            // Only Status 3 with Result 1 produces a fully mapped response; that case needs a
            // non-null Transaction object in the reply.
            if(saleResponse.Status == 3){
                if(saleResponse.Result == 1){
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.Amount = trans.Amount;
                    result.ProviderSignature = trans.ProviderSignature;
                    result.Rrn = saleResponse.Transaction.RRN;
                    result.AuthCode = saleResponse.Transaction.AuthCode;
                    result.TransactionId = String.valueOf(saleResponse.Id);
                    result.AadeTransactionId = saleResponse.TransactionId;
                    // MerchantApproved is always true in this branch, while IsApproved follows the
                    // transaction's own Approved flag, so the two can differ.
                    result.MerchantApproved = true;
                    result.IsApproved = saleResponse.Transaction.Approved;
                    result.ReferenceNumber = saleResponse.Transaction.Id;
                    result.Installments = saleResponse.Transaction.Instalments;
                    // Pads to at least four digits, so 50 becomes "0050" and 12345 stays "12345".
                    result.TipAmount = String.format("%04d",saleResponse.Transaction.TipAmount);
                    result.PanEntryMode = String.valueOf(saleResponse.Transaction.PosEntryMode);
                    result.TransactionDate = saleResponse.Transaction.Timestamp;
                    result.CardNumber = saleResponse.Transaction.CardPAN;
                    result.TerminalId = saleResponse.Transaction.TID;
                    result.BatchNumber = String.valueOf(saleResponse.Transaction.BatchNumber);
                    result.Date = saleResponse.Transaction.Timestamp;
                    result.MerchantId = saleResponse.Transaction.MID;
                    result.ResponceCodeMessage = saleResponse.Transaction.HostResponseCode;

                    return result;
                }else{
                    AppLogger.error("Epay payment process failed", saleResponse);
                    // Status 3 with any other Result gives a bare declined response with no
                    // message or reference.
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.IsApproved = false;

                    return result;
                }
            }else{
                AppLogger.error("Epay payment process is not completed", saleResponse);

                // For any other Status the customer reference that was sent is returned, so the
                // caller can match the attempt to its document.
                PosTransactionResponse result = new PosTransactionResponse();
                result.IsApproved = false;

                result.ReferenceNumber = saleRequest.CustomerReference;

                // Results 2 to 6 pick a Greek message for display; any other value leaves Message
                // unset.
                switch(saleResponse.Result){
                    case 2:
                        result.Message = "Η συναλλαγή απορρίφθηκε";
                        break;
                    case 3:
                        result.Message = "Η συναλλαγή ακυρώθηκε";
                        break;
                    case 4:
                        result.Message = "Η συναλλαγή δεν είναι έγκυρη";
                        break;
                    case 5:
                        result.Message = "Άγνωστη κατάσταση συναλλαγής";
                        break;
                    case 6:
                        result.Message = "Το τερματικό είναι κατεληγμένο";
                        break;
                }

                return result;
            }

        }else{
            // Non-2xx branch; errorStreamOf yields an empty stream when the server sent no error
            // body.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(errorStreamOf(connection)));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());

            try {
                // The error body is read as a generic JSON object, and its "error" member, when
                // present, becomes the user message.
                JsonObject json = new Gson().fromJson(response.toString(), JsonObject.class);

                PosTransactionResponse result = new PosTransactionResponse();
                result.IsApproved = false;
                result.ReferenceNumber = saleRequest.CustomerReference;

                if (json.has("error")) {
                    result.Message = json.get("error").getAsString();
                } else {
                    result.Message = "Unknown error";
                }

                return result;

            } catch (Exception ex) {

                // Reached when the body is not JSON (a syntax exception) or is empty (Gson gives
                // null, so json.has throws); either way the raw body is rethrown as the message.
                AppLogger.error("Epay payment process failed: " + response);
                throw new InterruptedException(response.toString());
            }
        }
    }

    @Override
    public PosTransactionResponse Refund(PosTransactionRequest trans) throws Exception {
        // Same guard as Sale: a failed login or a missing authentication code returns null.
        if(!connect() || !redeemApiKey()){
            return null;
        }

        //The provider data that will be passed in the request
        String testCode = trans.ProviderClearText;
        // Same field layout as Sale, except that the refund takes its Uid from trans.ProviderUid
        // instead of field 0.
        String[] details = testCode.split(";");

        //Refund
        WebEcrSaleRequest saleRequest = new WebEcrSaleRequest();
        saleRequest.Amount = Integer.parseInt(details[6]);
        // The transaction type separates a refund from a sale on the same txninit endpoint.
        saleRequest.TxnType = 1;
        // Refunds always use the document uid as the reference, with no timestamp fallback.
        saleRequest.CustomerReference = trans.DocumentUid;

        saleRequest.ProviderData = new ProviderData();
        saleRequest.ProviderData.TotalAmount = Integer.parseInt(details[5]);

        if(trans.TipAmount != null && !trans.TipAmount.isEmpty()){
            saleRequest.TipAmount = Integer.parseInt(trans.TipAmount.replace(".","").replace(",",""));
        }

        saleRequest.ProviderData.Signature = trans.ProviderSignature;
        saleRequest.ProviderData.Uid = trans.ProviderUid;
        saleRequest.ProviderData.ProviderId = 19;
        saleRequest.ProviderData.NetAmount = Integer.parseInt(details[3]);
        saleRequest.ProviderData.VatAmount = Integer.parseInt(details[4]);
        saleRequest.ProviderData.SignatureTimestamp = details[2];

        String mark = details[1];
        if(mark != null && !mark.isEmpty()){
            saleRequest.ProviderData.Mark = mark;
        }

        // Unlike Sale, the refund body is not logged, and PreloadExpiration is never set.
        String body = new Gson().toJson(saleRequest);

        HttpURLConnection connection = null;
        URL url = new URL(baseUrl + "/terminal/" + settings.WebEcrTerminalInternalID + "/txninit/");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + settings.webEcrLoginResponse.access);
        connection.setRequestProperty("X-Api-Key", settings.ApiKey);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "EcrClient");
        connection.setDoOutput(true);
        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
        BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        bfw.write(body);
        bfw.close();
        output.close();

        int responseCode = connection.getResponseCode();
        if (responseCode >= 200 && responseCode < 300) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();


            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());
            String responseJSON = response.toString();

            // The reply is mapped with the sale response class, so the branches below mirror Sale.
            WebEcrSaleResponse refundResponse = new Gson().fromJson(responseJSON, WebEcrSaleResponse.class);

            if (refundResponse == null) {
                throw new InterruptedException("Payment process failed test");
            }

            if(refundResponse.Status == 3){
                if(refundResponse.Result == 1){
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.Amount = trans.Amount;
                    result.ProviderSignature = trans.ProviderSignature;
                    result.Rrn = refundResponse.Transaction.RRN;
                    result.AuthCode = refundResponse.Transaction.AuthCode;
                    result.TransactionId = String.valueOf(refundResponse.Id);
                    result.AadeTransactionId = refundResponse.TransactionId;
                    result.MerchantApproved = true;
                    result.IsApproved = refundResponse.Transaction.Approved;
                    result.ReferenceNumber = refundResponse.Transaction.Id;
                    result.Installments = refundResponse.Transaction.Instalments;
                    // The tip is copied from the reply's top-level TipAmount as it is, not
                    // zero-padded from the transaction as in Sale.
                    result.TipAmount = refundResponse.TipAmount;
                    result.PanEntryMode = String.valueOf(refundResponse.Transaction.PosEntryMode);
                    result.TransactionDate = refundResponse.Transaction.Timestamp;
                    result.CardNumber = refundResponse.Transaction.CardPAN;
                    result.TerminalId = refundResponse.Transaction.TID;
                    result.BatchNumber = String.valueOf(refundResponse.Transaction.BatchNumber);
                    result.Date = refundResponse.Transaction.Timestamp;
                    result.MerchantId = refundResponse.Transaction.MID;
                    result.ResponceCodeMessage = refundResponse.Transaction.HostResponseCode;

                    return result;
                }else{
                    AppLogger.error("Epay payment process failed", refundResponse);
                    PosTransactionResponse result = new PosTransactionResponse();
                    result.IsApproved = false;

                    return result;
                }
            }else{
                AppLogger.error("Epay payment process is not completed", refundResponse);

                PosTransactionResponse result = new PosTransactionResponse();
                result.IsApproved = false;

                result.ReferenceNumber = saleRequest.CustomerReference;

                // Same Result-to-message mapping as Sale; values outside 2 to 6 leave Message
                // unset.
                switch(refundResponse.Result){
                    case 2:
                        result.Message = "Η συναλλαγή απορρίφθηκε";
                        break;
                    case 3:
                        result.Message = "Η συναλλαγή ακυρώθηκε";
                        break;
                    case 4:
                        result.Message = "Η συναλλαγή δεν είναι έγκυρη";
                        break;
                    case 5:
                        result.Message = "Άγνωστη κατάσταση συναλλαγής";
                        break;
                    case 6:
                        result.Message = "Το τερματικό είναι κατεληγμένο";
                        break;
                }

                return result;
            }

        }else{
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(errorStreamOf(connection)));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());

            // Same fallback as Sale: JSON with an "error" member gives a declined result, and
            // anything unparsable is rethrown with the raw body.
            try {
                JsonObject json = new Gson().fromJson(response.toString(), JsonObject.class);

                PosTransactionResponse result = new PosTransactionResponse();
                result.IsApproved = false;
                result.ReferenceNumber = saleRequest.CustomerReference;

                if (json.has("error")) {
                    result.Message = json.get("error").getAsString();
                } else {
                    result.Message = "Unknown error";
                }

                return result;

            } catch (Exception ex) {
                AppLogger.error("Epay payment process failed: " + response);
                throw new InterruptedException(response.toString());
            }
        }
    }

    /**
     * Posts the username and password chosen in the constructor to the token endpoint and returns
     * the parsed login, which connect caches in settings. It never returns null, because a null
     * parse or any status other than 200 throws.
     */
    public WebEcrLoginResponse login() throws InterruptedException, JSONException, IOException {

        JSONObject postData = new JSONObject();
        postData.put("username", username);
        postData.put("password", password);

        String body = postData.toString();

        HttpURLConnection connection = null;
        URL url = new URL(baseUrl + "/token/");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "EcrClient");
        connection.setDoOutput(true);
        DataOutputStream output = new DataOutputStream(connection.getOutputStream());
        BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
        bfw.write(body);
        bfw.close();
        output.close();

        int responseCode = connection.getResponseCode();

        // Only exactly 200 is accepted; any other status, even another 2xx, goes to the error
        // branch and throws.
        if (responseCode == 200) {

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());
            String responseJSON = response.toString();

            WebEcrLoginResponse loginResponse = new Gson().fromJson(responseJSON, WebEcrLoginResponse.class);

            if (loginResponse == null) {
                throw new InterruptedException("Login failed");
            } else {
                return loginResponse;
            }

        } else {

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(errorStreamOf(connection)));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());
            // The error body becomes the exception message; with no body the message is an empty
            // string.
            throw new InterruptedException(response.toString());
        }
    }

    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {

        // Needs both the bearer token and the API key, like the transaction calls, and returns
        // null when either step fails.
        if (!connect() || !redeemApiKey())
            return null;

        HttpURLConnection connection = null;
        URL url = new URL(baseUrl + "/terminal/");
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + settings.webEcrLoginResponse.access);
        connection.setRequestProperty("X-Api-Key", settings.ApiKey);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "EcrClient");

        int responseCode = connection.getResponseCode();
        // Only 200 is accepted; every other status throws with the error body as the message.
        if (responseCode == 200) {

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());
            String responseJSON = response.toString();

            // rename the 'id' key to 'Id' before mapping
            responseJSON = responseJSON.replace("\"id\"", "\"Id\"");


            // The parsed wrapper carries the terminal list in its results field.
            WebEcrTerminalsResult result = new Gson().fromJson(responseJSON, WebEcrTerminalsResult.class);

            if (result != null) {

                // Copies each terminal into a new ArrayList, so the caller gets a list it can
                // modify.
                ArrayList<WebEcrTerminal> terminals = new ArrayList<WebEcrTerminal>();

                for (WebEcrTerminal terminal : result.results) {
                    terminals.add(terminal);
                }
                return terminals;
            }

            // Reached when Gson yields null, as it does for an empty body.
            return null;
        } else {

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(errorStreamOf(connection)));
            String inputLine;
            StringBuffer response = new StringBuffer();

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            connection.disconnect();
            StringReader strReader = new StringReader(response.toString());

            throw new InterruptedException(response.toString());
        }
    }

    /**
     * Returns true when an API key is already stored or has just been redeemed. It returns false
     * when login fails or no authentication code is configured.
     */
    public boolean redeemApiKey() throws Exception {

        // The redeem call needs the bearer token, so the login must be current first.
        if (!connect())
            return false;

        // Without an authentication code there is nothing to redeem, so callers such as Sale
        // return null.
        if (settings.AuthenticationCode == null || settings.AuthenticationCode.isEmpty())
            return false;
        else{
            // A stored key skips the network entirely and falls through to the final return true.
            if(settings.ApiKey == null || settings.ApiKey.isEmpty()){
                JSONObject postData = new JSONObject();
                // The body pairs a fixed type with the configured code; the server answers with
                // the key's Id.
                postData.put("Type", "webecr");
                postData.put("Code", settings.AuthenticationCode);

                String body = postData.toString();

                HttpURLConnection connection = null;
                URL url = new URL(baseUrl + "/authorization/redeem/");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + settings.webEcrLoginResponse.access);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("User-Agent", "EcrClient");
                connection.setDoOutput(true);
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(output, "UTF-8"));
                bfw.write(body);
                bfw.close();
                output.close();

                int responseCode = connection.getResponseCode();

                if (responseCode == 200) {

                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    connection.disconnect();
                    StringReader strReader = new StringReader(response.toString());
                    String responseJSON = response.toString();

                    TokenResponse tokenResponse = new Gson().fromJson(responseJSON, TokenResponse.class);
                    // Persisting the key means later calls, and later runs that load the same
                    // settings, skip the redeem request.
                    settings.ApiKey = tokenResponse.Id;
                    settings.Save();

                    return true;

                } else {
                    BufferedReader in = new BufferedReader(new InputStreamReader(errorStreamOf(connection)));
                    String inputLine;
                    StringBuffer response = new StringBuffer();

                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                    in.close();
                    connection.disconnect();
                    StringReader strReader = new StringReader(response.toString());

                    // Any status other than 200 throws with the error body, so an invalid code
                    // surfaces as an exception, not as false.
                    throw new InterruptedException(response.toString());
                }
            }
        }

        return true;
    }

    /**
     * HttpURLConnection can return null for getErrorStream when the server sent no error body;
     * this returns an empty stream instead, so the read loops finish at once and produce an empty
     * string.
     */
    private static InputStream errorStreamOf(HttpURLConnection connection) {
        InputStream stream = connection.getErrorStream();
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Returns null with no request, so callers get no preloaded transactions from this device.
     */
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    /**
     * Also returns null for any id, with no request.
     */
    @Override
    public PosTransactionResponse GetPreloadedTransaction(String transactionId) throws Exception {
        return null;
    }
}
