/*
 * Connects the point-of-sale layer to a remote web ECR payment service through JSON calls over
 * HttpURLConnection, as an IPosDevice. Each card operation first calls connect(), which logs in
 * for a bearer token and keeps it in the shared settings object. It then calls redeemApiKey(),
 * which trades a stored authentication code for an API key once and saves it there too. Sale and
 * Refund build the same request from a semicolon-separated provider string and post it to the
 * configured terminal. A completed, OK reply is copied into a PosTransactionResponse, and any
 * non-200 reply becomes an exception that carries the server's body.
 */
package com.norteto.dask.cloud2ecr.EftPos;

import com.google.gson.Gson;
import com.norteto.dask.cloud2ecr.AppLogger;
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
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no session state of its own: the token and API key live in the settings object, so several
 * instances built on the same settings share them.
 */
public class NexiAndroidWebEcrPosDevice implements IPosDevice {
    /**
     * Read for the terminal id, authentication code, API key and token, and written back through
     * Save() whenever connect or redeemApiKey gets a new token or key.
     */
    private EftPosDeviceSettings settings;
    private String baseUrl;
    private String username;
    private String password;



    /**
     * Only picks the base URL and login credentials from IsDemo; no network call happens until
     * connect or an operation is invoked.
     */
    public NexiAndroidWebEcrPosDevice(EftPosDeviceSettings eftPosDeviceSettings)
    {
        settings = eftPosDeviceSettings;

        if (eftPosDeviceSettings.IsDemo) {
            baseUrl = "https://ecr-sandbox.prd.api-fintechiq.com/v1/";
            username = "YOUR_USERNAME";
            password = "YOUR_PASSWORD";
        }else {
            baseUrl = "https://ecr.prd.api-fintechiq.com/v1/";
            username = "YOUR_USERNAME";
            password = "YOUR_PASSWORD";
        }
    }

    /**
     * Reuses the cached token while it is present and not expired, so repeated calls cost no
     * network traffic; otherwise it calls login() and stores the result in settings. Exceptions
     * from login propagate to the caller unchanged.
     */
    public boolean connect() throws Exception {

        if (settings.webEcrLoginResponse==null || settings.webEcrLoginResponse.isAccessExpired()) {

            settings.webEcrLoginResponse = login();

            if (settings.webEcrLoginResponse==null) {
                return false;
            }else {

                // Persisting right after login lets later runs reuse the token until
                // isAccessExpired reports it stale.
                settings.Save();
                return true;
            }
        }else
            return true;

    }


    /**
     * Returns null when connect or redeemApiKey reports false, and throws on any HTTP or service
     * failure. redeemApiKey calls connect again, but with a fresh token that second call does no
     * login.
     */
    @Override
    public PosTransactionResponse Sale(PosTransactionRequest req) throws Exception {
        if (!connect())
            return null;
        else
        if (!redeemApiKey())
            return null;
        else {

            // Parses req.Amount as a double, so a non-numeric amount throws NumberFormatException
            // before any request is built, even though the value sent comes from the provider
            // string.
            double amount = Double.parseDouble(req.Amount);
            // Fields 1 to 6 are read and field 0 is ignored. Example: "x;M1;T;100;24;124;124"
            // gives Mark "M1", SignatureTimestamp "T", NetAmount 100, VatAmount 24, TotalAmount
            // 124 and Amount 124. split drops trailing empty fields, so fewer than seven fields
            // throws ArrayIndexOutOfBoundsException.
            String[] codes = req.ProviderClearText.split(";");

            WebEcrSaleRequest request = new WebEcrSaleRequest();
            // The charged amount is the integer in field 6, not req.Amount, so it must already be
            // in the service's integer units.
            request.Amount=Integer.parseInt(codes[6]);
            // Type 0 marks a sale; Refund sends the identical body with type 1.
            request.TxnType = 0;
            request.CustomerReference = req.DocumentUid;
            request.ProviderData = new ProviderData();
            request.ProviderData.TotalAmount = Integer.parseInt(codes[5]);
            // When no tip is given, TipAmount keeps its default value instead of being parsed, so
            // an empty string never reaches Integer.parseInt.
            if (req.TipAmount!=null && !req.TipAmount.isEmpty())
                request.TipAmount = Integer.parseInt(req.TipAmount);
            request.ProviderData.Signature = req.ProviderSignature;
            request.ProviderData.Uid = req.ProviderUid;
            request.ProviderData.ProviderId = 19;
            request.ProviderData.NetAmount = Integer.parseInt(codes[3]);
            request.ProviderData.VatAmount = Integer.parseInt(codes[4]);
            request.ProviderData.SignatureTimestamp = codes[2];
            String mark = codes[1];

            // An empty mark field leaves Mark null, which Gson by default leaves out of the JSON
            // body.
            if(mark!=null && !mark.isEmpty())
                request.ProviderData.Mark = mark;

            Gson gson = new Gson();
            String postDataStr = gson.toJson(request);
            // The terminal is addressed by WebEcrTerminalInternalID from settings, so that id must
            // be set, for example from an id returned by getTerminals.
            URL requestUrl = new URL(baseUrl + "terminal/" + settings.WebEcrTerminalInternalID + "/txninit/");
            String transactionID = settings.WebEcrTerminalInternalID;
            HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();

            // Both headers are required: the bearer token comes from connect() and the API key
            // from redeemApiKey(), which is why both run first.
            con.setRequestProperty("Authorization", "Bearer "+settings.webEcrLoginResponse.access);
            con.setRequestProperty("X-Api-Key", settings.ApiKey);

                con.setRequestMethod("POST");

                con.setRequestProperty("Content-Type", "application/json");

                con.setDoOutput(true);
                // Writing and closing the output stream sends the body; it must be finished before
                // getResponseCode, which reads the server's reply.
                DataOutputStream dstream = new DataOutputStream(con.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dstream, "UTF-8"));
                writer.write(postDataStr);
                // Logs the request object, not the serialized JSON string.
                AppLogger.info("Nexi sale request", request);

                writer.close();
                dstream.close();

                int responseCode = con.getResponseCode();
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // goes to the error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) { // success
                    BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuffer server_response = new StringBuffer();
                    String inputLine;

                    // readLine strips line breaks, so the body is rebuilt as one joined string,
                    // which is harmless for JSON.
                    while ((inputLine = rserver.readLine()) != null) {
                        server_response.append(inputLine);
                    }
                    rserver.close();
                    con.disconnect();
                    StringReader sreader = new StringReader(server_response.toString());
                    String responseStr = server_response.toString();
                    AppLogger.info("Nexi sale response: "+ responseStr);

                    Gson gson2 = new Gson();

                    // Gson returns null for an empty body, which is reported as a failed payment.
                    WebEcrSaleResponse webEcrSaleResponse = gson2.fromJson(responseStr, WebEcrSaleResponse.class);
                    if (webEcrSaleResponse == null)
                        throw new InterruptedException("Payment process failed");

                    // A 200 reply alone is not enough: only status 3 together with result 1
                    // produces a response, and every other combination throws, so callers get null
                    // only from the connect and key checks.
                    if (webEcrSaleResponse.Status != 3)//completed
                        throw new InterruptedException("Payment process is not completed");

                    if (webEcrSaleResponse.Result != 1)//ok
                        throw new InterruptedException("Payment process failed");

                    // Assumes the reply carries a Transaction object, since most fields below are
                    // read from it.
                    PosTransactionResponse tran = new PosTransactionResponse();
                    tran.Amount = webEcrSaleResponse.Amount;
                    tran.ProviderSignature = req.ProviderSignature;
                    tran.Rrn = webEcrSaleResponse.Transaction.RRN;
                    tran.AuthCode = webEcrSaleResponse.Transaction.AuthCode;
                    // The service's own record Id becomes TransactionId, while its TransactionId
                    // field goes to AadeTransactionId.
                    tran.TransactionId = String.valueOf(webEcrSaleResponse.Id);
                    tran.AadeTransactionId = webEcrSaleResponse.TransactionId;


                    // MerchantApproved is set unconditionally at this point, while IsApproved
                    // reflects the host's decision in Transaction.Approved.
                    tran.MerchantApproved = true;
                    tran.IsApproved = webEcrSaleResponse.Transaction.Approved;
                    tran.ReferenceNumber = webEcrSaleResponse.Transaction.Id;
                    tran.Installments = webEcrSaleResponse.Transaction.Instalments;
                    tran.TipAmount = webEcrSaleResponse.TipAmount;

                    tran.PanEntryMode = String.valueOf(webEcrSaleResponse.Transaction.PosEntryMode);
                    // The same host timestamp fills both TransactionDate and Date.
                    tran.TransactionDate = webEcrSaleResponse.Transaction.Timestamp;
                    tran.CardNumber = webEcrSaleResponse.Transaction.CardPAN;
                    tran.TerminalId = webEcrSaleResponse.Transaction.TID;
                    tran.BatchNumber = String.valueOf(webEcrSaleResponse.Transaction.BatchNumber);
                    tran.Date = webEcrSaleResponse.Transaction.Timestamp;
                    tran.MerchantId = webEcrSaleResponse.Transaction.MID;

                    // The host response code is passed through as the message text.
                    tran.ResponceCodeMessage = webEcrSaleResponse.Transaction.HostResponseCode;
                    return tran;



                } else {// error

                    // Some failures give no error stream, and then only the status code and reason
                    // phrase are available. Otherwise the whole error body becomes the exception
                    // message, and InterruptedException serves as the carrier for both cases.
                    if (con.getErrorStream() == null) {
                        con.disconnect();
                        throw new InterruptedException(responseCode + " " + con.getResponseMessage());
                    }
                    BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                    StringBuffer server_response = new StringBuffer();
                    String inputLine;

                    while ((inputLine = rserver.readLine()) != null) {
                        server_response.append(inputLine);
                    }
                    rserver.close();
                    con.disconnect();
                    StringReader sreader = new StringReader(server_response.toString());

                    // Logs the raw error body before throwing, for Sale only; Refund and the other
                    // calls throw without logging.
                    AppLogger.info("Nexi sale error: "+ server_response.toString());

                    throw new InterruptedException(server_response.toString());
                }



        }
    }

    /**
     * Same flow, parsing and result mapping as Sale, differing only in transaction type 1 and in
     * logging neither request nor response.
     */
    @Override
    public PosTransactionResponse Refund(PosTransactionRequest req) throws Exception {
        if (!connect())
            return null;
        else
        if (!redeemApiKey())
            return null;
        else {

            double amount = Double.parseDouble(req.Amount);
            // Uses the same field layout as Sale, so the same seven-field example and the same
            // exceptions on short or non-numeric input apply.
            String[] codes = req.ProviderClearText.split(";");

            WebEcrSaleRequest request = new WebEcrSaleRequest();
            request.Amount=Integer.parseInt(codes[6]);
            // Type 1 is what distinguishes a refund from a sale on the same txninit endpoint.
            request.TxnType = 1;
            request.CustomerReference = req.DocumentUid;
            request.ProviderData = new ProviderData();
            request.ProviderData.TotalAmount = Integer.parseInt(codes[5]);
            if (req.TipAmount!=null && !req.TipAmount.isEmpty())
                request.TipAmount = Integer.parseInt(req.TipAmount);
            request.ProviderData.Signature = req.ProviderSignature;
            request.ProviderData.Uid = req.ProviderUid;
            request.ProviderData.ProviderId = 19;
            request.ProviderData.NetAmount = Integer.parseInt(codes[3]);
            request.ProviderData.VatAmount = Integer.parseInt(codes[4]);
            request.ProviderData.SignatureTimestamp = codes[2];
            String mark = codes[1];

            if(mark!=null && !mark.isEmpty())
                request.ProviderData.Mark = mark;

            Gson gson = new Gson();
            String postDataStr = gson.toJson(request);
            String requestUrl = baseUrl + "terminal/" + settings.WebEcrTerminalInternalID + "/txninit/";
            HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();

            con.setRequestProperty("Authorization", "Bearer "+settings.webEcrLoginResponse.access);
            con.setRequestProperty("X-Api-Key", settings.ApiKey);

            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/json");

            con.setDoOutput(true);
            DataOutputStream dstream = new DataOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dstream, "UTF-8"));
            writer.write(postDataStr);

            writer.close();
            dstream.close();

            int responseCode = con.getResponseCode();
            // As in Sale, only status 3 with result 1 below yields a response, and every other
            // reply throws.
            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer server_response = new StringBuffer();
                String inputLine;

                while ((inputLine = rserver.readLine()) != null) {
                    server_response.append(inputLine);
                }
                rserver.close();
                con.disconnect();
                StringReader sreader = new StringReader(server_response.toString());
                String responseStr = server_response.toString();

                Gson gson2 = new Gson();

                WebEcrSaleResponse webEcrSaleResponse = gson2.fromJson(responseStr, WebEcrSaleResponse.class);
                if (webEcrSaleResponse == null)
                    throw new InterruptedException("Payment process failed");

                if (webEcrSaleResponse.Status != 3)//completed
                    throw new InterruptedException("Payment process is not completed");

                if (webEcrSaleResponse.Result != 1)//ok
                    throw new InterruptedException("Payment process failed");

                PosTransactionResponse tran = new PosTransactionResponse();
                tran.Amount = webEcrSaleResponse.Amount;
                tran.ProviderSignature = req.ProviderSignature;
                tran.Rrn = webEcrSaleResponse.Transaction.RRN;
                tran.AuthCode = webEcrSaleResponse.Transaction.AuthCode;
                tran.TransactionId = String.valueOf(webEcrSaleResponse.Id);
                tran.AadeTransactionId = webEcrSaleResponse.TransactionId;


                tran.MerchantApproved = true;
                tran.IsApproved = webEcrSaleResponse.Transaction.Approved;
                tran.ReferenceNumber = webEcrSaleResponse.Transaction.Id;
                tran.Installments = webEcrSaleResponse.Transaction.Instalments;
                tran.TipAmount = webEcrSaleResponse.TipAmount;

                tran.PanEntryMode = String.valueOf(webEcrSaleResponse.Transaction.PosEntryMode);
                tran.TransactionDate = webEcrSaleResponse.Transaction.Timestamp;
                tran.CardNumber = webEcrSaleResponse.Transaction.CardPAN;
                tran.TerminalId = webEcrSaleResponse.Transaction.TID;
                tran.BatchNumber = String.valueOf(webEcrSaleResponse.Transaction.BatchNumber);
                tran.Date = webEcrSaleResponse.Transaction.Timestamp;
                tran.MerchantId = webEcrSaleResponse.Transaction.MID;

                tran.ResponceCodeMessage = webEcrSaleResponse.Transaction.HostResponseCode;
                return tran;



            } else {// error

                // Error handling matches Sale: reason phrase when there is no error stream,
                // otherwise the raw body as the exception message.
                if (con.getErrorStream() == null) {
                    con.disconnect();
                    throw new InterruptedException(responseCode + " " + con.getResponseMessage());
                }
                BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuffer server_response = new StringBuffer();
                String inputLine;

                while ((inputLine = rserver.readLine()) != null) {
                    server_response.append(inputLine);
                }
                rserver.close();
                con.disconnect();
                StringReader sreader = new StringReader(server_response.toString());

                throw new InterruptedException(server_response.toString());
            }



        }
    }

    /**
     * Preloaded transactions are not supported by this device, so callers always get null here.
     */
    @Override
    public List<PosTransactionResponse> GetPreloaded() throws Exception {
        return null;
    }

    /**
     * Always returns null, whatever uid is passed.
     */
    @Override
    public PosTransactionResponse GetPreloadedTransaction(String transactionUid) throws Exception {
        return null;
    }

    /**
     * Posts the configured username and password as JSON to the token endpoint, with no bearer or
     * API key headers. It returns the parsed login response, or throws on a non-200 status or an
     * empty body. It does not save anything, because connect() stores and persists the result.
     */
    public WebEcrLoginResponse login() throws InterruptedException, JSONException, IOException {


        JSONObject jo = new JSONObject();
        jo.put("username", username);
        jo.put("password", password);
        String postDataStr = jo.toString();

        String requestUrl = baseUrl+ "token/";
        HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();

        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);
        DataOutputStream dstream = new DataOutputStream(con.getOutputStream());
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dstream, "UTF-8"));
        writer.write(postDataStr);

        writer.close();
        dstream.close();

        int responseCode = con.getResponseCode();
        // The same 200-only rule applies; a redirect or other 2xx status is treated as an error.
        if (responseCode == HttpURLConnection.HTTP_OK) { // success
            BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getInputStream()));
            StringBuffer server_response = new StringBuffer();
            String inputLine;

            while ((inputLine = rserver.readLine()) != null) {
                server_response.append(inputLine);
            }
            rserver.close();
            con.disconnect();
            StringReader sreader = new StringReader(server_response.toString());
            String responseStr = server_response.toString();

            Gson gson = new Gson();

            WebEcrLoginResponse webEcrLoginResponse = gson.fromJson(responseStr, WebEcrLoginResponse.class);
            if (webEcrLoginResponse == null)
                throw new InterruptedException("Login failed");
            else
                    return webEcrLoginResponse;



        } else {// error

            // Without an error stream, the status code and reason phrase become the exception
            // message.
            if (con.getErrorStream() == null) {
                con.disconnect();
                throw new InterruptedException(responseCode + " " + con.getResponseMessage());
            }
            BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getErrorStream()));
            StringBuffer server_response = new StringBuffer();
            String inputLine;

            while ((inputLine = rserver.readLine()) != null) {
                server_response.append(inputLine);
            }
            rserver.close();
            con.disconnect();
            StringReader sreader = new StringReader(server_response.toString());

            throw new InterruptedException(server_response.toString());
        }


    }

    /**
     * Uses the same connect-then-key guard as Sale and returns null when either step fails. It
     * sends a GET with both auth headers and copies each entry's id and TerminalID into a
     * WebEcrTerminal. A non-200 reply throws.
     */
    @Override
    public List<WebEcrTerminal> getTerminals() throws Exception {
        if (!connect())
            return null;
        else
        if (!redeemApiKey())
            return null;
        else {

            String requestUrl = baseUrl + "terminal/";

            HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();

            con.setRequestProperty("Authorization", "Bearer "+settings.webEcrLoginResponse.access);
            con.setRequestProperty("X-Api-Key", settings.ApiKey);
            con.setRequestMethod("GET");


            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer server_response = new StringBuffer();
                String inputLine;

                while ((inputLine = rserver.readLine()) != null) {
                    server_response.append(inputLine);
                }
                rserver.close();
                con.disconnect();
                StringReader sreader = new StringReader(server_response.toString());
                String responseStr = server_response.toString();

                Gson gson = new Gson();

                // The reply is read into the service-specific shape and then converted, so
                // field-name differences (id versus Id) stay inside this method.
                NexiWebEcrTerminalsResult nexiWebEcrTerminalsResult = gson.fromJson(responseStr, NexiWebEcrTerminalsResult.class);
                WebEcrTerminalsResult webEcrTerminalsResult = new WebEcrTerminalsResult();
                // count is copied into the intermediate result but is not part of the returned
                // list; callers get only the terminals.
                webEcrTerminalsResult.count=nexiWebEcrTerminalsResult.count;
                webEcrTerminalsResult.results=new WebEcrTerminal[nexiWebEcrTerminalsResult.results.length];

                // Index-by-index copy keeps the service's order, so results[0] becomes the first
                // terminal returned.
                for (int i=0; i < nexiWebEcrTerminalsResult.results.length; ++i) {
                    webEcrTerminalsResult.results[i] = new WebEcrTerminal();
                    webEcrTerminalsResult.results[i].Id = nexiWebEcrTerminalsResult.results[i].id;
                    webEcrTerminalsResult.results[i].TerminalID = nexiWebEcrTerminalsResult.results[i].TerminalID;
                }



                // Turns the array into a mutable list in the same order, so callers can add to or
                // sort it.
                List<WebEcrTerminal> terminals = new ArrayList<WebEcrTerminal>();
                for (WebEcrTerminal terminal : webEcrTerminalsResult.results) {
                    terminals.add(terminal);
                }

                return terminals;



            } else {// error

                if (con.getErrorStream() == null) {
                    con.disconnect();
                    throw new InterruptedException(responseCode + " " + con.getResponseMessage());
                }
                BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuffer server_response = new StringBuffer();
                String inputLine;

                while ((inputLine = rserver.readLine()) != null) {
                    server_response.append(inputLine);
                }
                rserver.close();
                con.disconnect();
                StringReader sreader = new StringReader(server_response.toString());

                throw new InterruptedException(server_response.toString());
            }
        }
    }

    /**
     * Returns false when connect() fails or no authentication code is stored. It returns true with
     * no network call once an API key is saved, so the code is redeemed only while ApiKey is
     * empty. Clearing ApiKey in settings forces a new redeem on the next operation.
     */
    public boolean redeemApiKey() throws Exception {
        if (connect() && settings.AuthenticationCode!=null && !settings.AuthenticationCode.isEmpty()) {

            if (settings.ApiKey!=null && !settings.ApiKey.isEmpty()) {
                return true;
            }

            // The redeem body pairs the fixed type "webecr" with the stored authentication code.
            JSONObject jo = new JSONObject();
            jo.put("Type", "webecr");
            jo.put("Code", settings.AuthenticationCode);
            String postDataStr = jo.toString();

            String requestUrl = baseUrl + "authorization/redeem/";

            HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();

            // Only the bearer token is sent here, because the API key does not exist yet at this
            // point.
            con.setRequestProperty("Authorization", "Bearer "+settings.webEcrLoginResponse.access);
            con.setRequestMethod("POST");

            con.setRequestProperty("Content-Type", "application/json");

            con.setDoOutput(true);
            DataOutputStream dstream = new DataOutputStream(con.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dstream, "UTF-8"));
            writer.write(postDataStr);

            writer.close();
            dstream.close();

            int responseCode = con.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getInputStream()));
                StringBuffer server_response = new StringBuffer();
                String inputLine;

                while ((inputLine = rserver.readLine()) != null) {
                    server_response.append(inputLine);
                }
                rserver.close();
                con.disconnect();
                StringReader sreader = new StringReader(server_response.toString());
                String responseStr = server_response.toString();

                Gson gson = new Gson();

                TokenResponse tokenResponse = gson.fromJson(responseStr, TokenResponse.class);
                // The returned Id becomes the API key, and saving it lets later operations skip
                // this request entirely.
                settings.ApiKey = tokenResponse.Id;
                settings.Save();

                return true;

            } else {// error

                // Failures throw rather than return false, so callers see the server's reason for
                // a rejected code.
                if (con.getErrorStream() == null) {
                    con.disconnect();
                    throw new InterruptedException(responseCode + " " + con.getResponseMessage());
                }
                BufferedReader rserver = new BufferedReader(new InputStreamReader(con.getErrorStream()));
                StringBuffer server_response = new StringBuffer();
                String inputLine;

                while ((inputLine = rserver.readLine()) != null) {
                    server_response.append(inputLine);
                }
                rserver.close();
                con.disconnect();
                StringReader sreader = new StringReader(server_response.toString());

                throw new InterruptedException(server_response.toString());
            }
        }
        else
            return false;
    }
}
