/*
 * Talks to a remote cloud service over HTTPS: a GET login call returns XML, from which an auth
 * token and a host:port server address are stored in Settings. Report queries are then POSTed as
 * JSON to /ErpCloud/report/exportationExecute on that stored server, with the token in the
 * x-auth-token header. Each public query first calls ensureAuthenticated, which logs in only when
 * no token or address is stored. A 401 reply clears the stored token, saves settings, logs in
 * again and repeats the same call recursively. Three queries build their request inline, while two
 * go through exportationExecute and postJsonWithAuthRetry, which add timeouts, UTF-8 bodies and
 * error-body reporting.
 */
package com.norteto.dask.cloud2ecr;

import com.norteto.dask.cloud2ecr.EftPos.HioposTransactionsParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Holds no instance state; the token and server address live in Settings, so every caller shares
 * the same login.
 */
public class HioposApi {
    /**
     * Credentials are appended to this base as query parameters, so they travel in the URL of a
     * GET request.
     */
    private static final String LOGIN_URL = "https://cloudlicense.icg.eu/services/cloud/getCustomerWithAuthToken";

    // URL-encodes a query parameter value
    private static String encodeParam(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding; UTF-8 is a
            // charset every Java platform must support, so the fallback below only returns the
            // unencoded text if that lookup fails.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    // Performs login and stores auth token and server address persistently
    private static void login(String username, String password) {
        // isoLanguage is fixed to EL; each credential is form-encoded, e.g. a user name "a b" is
        // sent as email=a+b.
        String urlString = LOGIN_URL + "?email=" + encodeParam(username) + "&password=" + encodeParam(password) + "&isoLanguage=EL";
        try {
            URL url = new URL(urlString);

            // Open the connection and set the request method to GET
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setRequestMethod("GET");
            httpConn.setRequestProperty("Accept", "*/*");
            // Only the connect step is limited, to 2000 ms; reading the reply uses the
            // connection's default read timeout.
            httpConn.setConnectTimeout(2000);

            int responseCode = httpConn.getResponseCode();
            // Any status other than 200 is thrown here and then rewrapped by the catch below, so
            // callers see e.g. "HTTP Error: 500" after the Greek connection-failure prefix.
            if (responseCode != 200) {
                throw new RuntimeException("HTTP Error: " + responseCode);
            }

            InputStream inputStream = httpConn.getInputStream();

            // Parse the XML response
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Refuse external entities in the server response
            try {
                // Turning off external general and parameter entities stops the parser from
                // fetching outside resources named in the reply; if the first setFeature throws,
                // the second is skipped and parsing goes ahead with the parser's defaults.
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Parser does not support these features
            }
            // Entity references stay as reference nodes in the DOM instead of being replaced by
            // their text.
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inputStream);
            // normalize merges adjacent text nodes and drops empty ones before the tag values are
            // read.
            doc.getDocumentElement().normalize();

            // Tags are matched anywhere in the document, and only the first match of each is read
            // below.
            NodeList authTokenNode = doc.getElementsByTagName("authToken");
            NodeList addressNode = doc.getElementsByTagName("address");
            NodeList portNode = doc.getElementsByTagName("port");

            // When either authToken or address is absent, nothing is stored and login returns
            // normally, leaving Settings as it was.
            if (authTokenNode.getLength() > 0 && addressNode.getLength() > 0) {
                String authToken = authTokenNode.item(0).getTextContent();
                String address = addressNode.item(0).getTextContent();
                String port = portNode.item(0).getTextContent();

                Settings.setHioposAuthToken(authToken);
                Settings.setHioposServerAddress(address + ":" + port);
                Settings.saveSettings();
            }

            // disconnect runs only on success; any exception above skips it.
            httpConn.disconnect();
        } catch (Exception e) {
            // Every failure in the block, including the non-200 case and XML parse errors, becomes
            // a RuntimeException carrying only the Greek prefix plus the cause's message, with no
            // cause attached.
            throw new RuntimeException("Αποτυχία σύνδεσης στο Hiopos api: " + e.getMessage());
        }
    }

    // Ensures that the client is authenticated, logging in if necessary
    public static void ensureAuthenticated(String hioposUsername, String hioposPassword) {
        String authToken = Settings.getHioposAuthToken();
        String serverAddress = Settings.getHioposServerAddress();

        // If authToken or serverAddress is missing, perform a login
        if (authToken == null || serverAddress == null || authToken.isEmpty()) {
            login(hioposUsername, hioposPassword);
        }
    }

    // Fetches data from the Hiopos report API, reusing the auth token and server
    // address if available
    public static String fetchData(String hioposUsername, String hioposPassword, int appId, int exportationId,
                                   int apiMode, String dateFrom, String dateTo) {
        // Ensure authenticated state before making the request
        ensureAuthenticated(hioposUsername, hioposPassword);
        // Token and address are read after ensureAuthenticated so that a login just made is picked
        // up.
        String token = Settings.getHioposAuthToken();
        String serverAddress = Settings.getHioposServerAddress();
        String urlString = "https://" + serverAddress + "/ErpCloud/report/exportationExecute";

        try {
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("x-auth-token", token);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // Build the JSON request body
            JSONObject requestBody = new JSONObject();
            // The report is chosen by appId, exportationId and apiMode; this query sends 40, 1 and
            // 1.
            requestBody.put("appId", 40);
            requestBody.put("exportationId", 1);
            requestBody.put("apiMode", 1);

            // Each filter is an object with an id and a conditions array; here filter 1 is an
            // EQUAL match against the string "true" and filter 2 a BETWEEN range over the two
            // dates.
            JSONArray filters = new JSONArray();

            // Filter for "Προφορτωμένη"
            JSONObject filter1 = new JSONObject();
            filter1.put("id", 1);
            JSONArray conditions1 = new JSONArray();
            JSONObject condition1 = new JSONObject();
            condition1.put("attributeId", 1587841);
            condition1.put("metricId", 0);
            condition1.put("logicOperator", "EQUAL");
            condition1.put("attributeName", "Προφορτωμένη");
            condition1.put("dimensionName", "Προφορτωμένη");
            condition1.put("value", "true");
            condition1.put("editable", true);
            conditions1.put(condition1);
            filter1.put("conditions", conditions1);
            filters.put(filter1);

            // Filter for "Ημερομηνία"
            JSONObject filter2 = new JSONObject();
            filter2.put("id", 2);
            JSONArray conditions2 = new JSONArray();
            JSONObject condition2 = new JSONObject();
            condition2.put("attributeId", 138);
            condition2.put("metricId", 0);
            condition2.put("logicOperator", "BETWEEN");
            condition2.put("attributeName", "Ημερομηνία");
            condition2.put("dimensionName", "Ημερομηνία");
            // dateFrom and dateTo are passed through unchanged as value and value2, so they must
            // already be in the form the server expects.
            condition2.put("value", dateFrom);
            condition2.put("value2", dateTo);
            condition2.put("editable", true);
            conditions2.put(condition2);
            filter2.put("conditions", conditions2);
            filters.put(filter2);

            requestBody.put("filters", filters);

            // Write the JSON request body
            OutputStream os = conn.getOutputStream();
            // getBytes() with no argument encodes with the platform default charset, and the
            // Content-Type header names no charset.
            os.write(requestBody.toString().getBytes());
            os.flush();
            os.close();

            // Handle response
            if (conn.getResponseCode() == 401) {
                System.out.println("Token expired. Re-logging in...");
                Settings.clearHioposAuthToken();  // Clear the expired token
                Settings.saveSettings();
                login(hioposUsername, hioposPassword);  // Re-login to get a new token
                return fetchData(hioposUsername, hioposPassword, appId, exportationId, apiMode, dateFrom, dateTo);  // Retry with new token
            }

            // Get the response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            // readLine drops line breaks, so a multi-line reply is joined into one line; JSON does
            // not depend on those breaks.
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            conn.disconnect();
            Reader reader=new StringReader(response.toString());

            // The raw JSON text is returned for the caller to parse.
            return response.toString();
        } catch (Exception e) {
            // Handle any exceptions during the request
            throw new RuntimeException("Απέτυχε η ανάκτηση δεδομένων από το Hiopos api: " + e.getMessage());
        }
    }

    /**
     * Runs report 2 of app 40 with one EQUAL condition on attribute 146 set to clientCode, and
     * returns the number that HioposTransactionsParser.parseCreditAmountRows takes from the reply;
     * authentication, the 401 retry and error wrapping work as in fetchData.
     */
    public static double GetClientPendingCredit(String hioposUsername, String hioposPassword, String clientCode) {
        // Ensure authenticated state before making the request
        ensureAuthenticated(hioposUsername, hioposPassword);
        String token = Settings.getHioposAuthToken();
        String serverAddress = Settings.getHioposServerAddress();
        String urlString = "https://" + serverAddress + "/ErpCloud/report/exportationExecute";

        try {
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("x-auth-token", token);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // Build the JSON request body
            JSONObject requestBody = new JSONObject();
            requestBody.put("appId", 40);
            requestBody.put("exportationId", 2);
            requestBody.put("apiMode", 1);

            JSONArray filters = new JSONArray();

            // Filter for "Αριθμός δεξαμενής"
            JSONObject filter1 = new JSONObject();
            filter1.put("id", 1);
            JSONArray conditions1 = new JSONArray();
            JSONObject condition1 = new JSONObject();
            condition1.put("attributeId", 146);
            condition1.put("metricId", 0);
            condition1.put("logicOperator", "EQUAL");
            condition1.put("attributeName", "Αριθμός δεξαμενής");
            condition1.put("dimensionName", "Αριθμός δεξαμενής");
            // JSONObject.put with a null value removes the key, so a null clientCode leaves the
            // condition with no value entry.
            condition1.put("value", clientCode);
            condition1.put("editable", true);
            conditions1.put(condition1);
            filter1.put("conditions", conditions1);
            filters.put(filter1);

            requestBody.put("filters", filters);

            // Write the JSON request body
            OutputStream os = conn.getOutputStream();
            os.write(requestBody.toString().getBytes());
            os.flush();
            os.close();

            // Handle response
            if (conn.getResponseCode() == 401) {
                System.out.println("Token expired. Re-logging in...");
                Settings.clearHioposAuthToken();  // Clear the expired token
                Settings.saveSettings();
                login(hioposUsername, hioposPassword);  // Re-login to get a new token
                // The retry resends the same clientCode through a fresh call of this method.
                return GetClientPendingCredit(hioposUsername, hioposPassword, clientCode);  // Retry with new token
            }

            // Get the response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            conn.disconnect();
            Reader reader=new StringReader(response.toString());

            // Parser errors are caught below and wrapped like network errors.
            return HioposTransactionsParser.parseCreditAmountRows(response.toString());
        } catch (Exception e) {
            // Handle any exceptions during the request
            throw new RuntimeException("Απέτυχε η ανάκτηση δεδομένων από το Hiopos api: " + e.getMessage());
        }
    }

    /**
     * Looks up one document by its series and number through report 4 and returns the text that
     * HioposTransactionsParser.parseGuidRows takes from the reply.
     */
    public static String GetDeliveryNoteGuid(String hioposUsername, String hioposPassword, String series, String number) {
        // Ensure authenticated state before making the request
        ensureAuthenticated(hioposUsername, hioposPassword);
        // Series and number are joined with space, slash, space, e.g. series A and number 15 give
        // "A / 15", which is matched with EQUAL against attribute 3140.
        String serie = series + " / " + number;
        String token = Settings.getHioposAuthToken();
        String serverAddress = Settings.getHioposServerAddress();
        String urlString = "https://" + serverAddress + "/ErpCloud/report/exportationExecute";

        try {
            URL url = new URL(urlString);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("x-auth-token", token);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);

            // Build the JSON request body
            JSONObject requestBody = new JSONObject();
            requestBody.put("appId", 40);
            requestBody.put("exportationId", 4);
            requestBody.put("apiMode", 1);

            JSONArray filters = new JSONArray();

            // Filter for "Σειρά / Αριθμός"
            JSONObject filter1 = new JSONObject();
            filter1.put("id", 1);
            JSONArray conditions1 = new JSONArray();
            JSONObject condition1 = new JSONObject();
            condition1.put("attributeId", 3140);
            condition1.put("metricId", 0);
            condition1.put("logicOperator", "EQUAL");
            condition1.put("attributeName", "Σειρά / Αριθμός");
            condition1.put("dimensionName", "Σειρά / Αριθμός");
            condition1.put("value", serie);
            condition1.put("editable", true);
            conditions1.put(condition1);
            filter1.put("conditions", conditions1);
            filters.put(filter1);

            requestBody.put("filters", filters);

            // Write the JSON request body
            OutputStream os = conn.getOutputStream();
            os.write(requestBody.toString().getBytes());
            os.flush();
            os.close();

            // Handle response
            if (conn.getResponseCode() == 401) {
                System.out.println("Token expired. Re-logging in...");
                Settings.clearHioposAuthToken();  // Clear the expired token
                Settings.saveSettings();
                login(hioposUsername, hioposPassword);  // Re-login to get a new token
                // The retry passes the original series and number, so the combined value is built
                // again.
                return GetDeliveryNoteGuid(hioposUsername, hioposPassword, series, number);  // Retry with new token
            }

            // Get the response
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuffer response = new StringBuffer();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            conn.disconnect();
            Reader reader=new StringReader(response.toString());

            return HioposTransactionsParser.parseGuidRows(response.toString());
        } catch (Exception e) {
            // Handle any exceptions during the request
            throw new RuntimeException("Απέτυχε η ανάκτηση δεδομένων από το Hiopos api: " + e.getMessage());
        }
    }

    /**
     * Sends a prepared JSON body to urlString with the stored token and returns the reply text for
     * any 2xx status; it limits connect to 5 s and each read to 15 s, encodes the body as UTF-8,
     * and reads the error stream for other statuses so their body reaches the exception message.
     */
    private static String postJsonWithAuthRetry(String hioposUsername, String hioposPassword, String urlString, JSONObject requestBody) {
        ensureAuthenticated(hioposUsername, hioposPassword);
        String token = Settings.getHioposAuthToken();

        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("x-auth-token", token);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);

            OutputStream os = conn.getOutputStream();
            os.write(requestBody.toString().getBytes("UTF-8"));
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            if (code == 401) {
                Settings.clearHioposAuthToken();
                Settings.saveSettings();
                login(hioposUsername, hioposPassword);
                // The same body object is resent; it is only serialized here, never changed, so
                // the retry sends identical JSON.
                return postJsonWithAuthRetry(hioposUsername, hioposPassword, urlString, requestBody);
            }

            // For non-2xx statuses getErrorStream supplies the body the server sent with the
            // error.
            InputStream in = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                response.append(line);
            }
            br.close();
            conn.disconnect();

            if (code < 200 || code >= 300) {
                // Thrown inside the try, so the catch below wraps it again: a 500 with body
                // {"e":1} surfaces as the Greek POST-failure prefix followed by HTTP 500: {"e":1}.
                throw new RuntimeException("HTTP " + code + ": " + response);
            }

            return response.toString();
        } catch (Exception e) {
            throw new RuntimeException("Hiopos POST απέτυχε: " + e.getMessage());
        }
    }

    /**
     * Builds the report request from appId, exportationId, apiMode and filters, and posts it to
     * the stored server's exportationExecute endpoint through postJsonWithAuthRetry; a null
     * filters array leaves out the filters key, and the declared JSONException comes from the
     * org.json put calls.
     */
    private static String exportationExecute(String hioposUsername, String hioposPassword, int appId, int exportationId, int apiMode, JSONArray filters) throws JSONException {
        ensureAuthenticated(hioposUsername, hioposPassword);
        // The address is read after ensureAuthenticated so that a first login's server is used.
        String serverAddress = Settings.getHioposServerAddress();
        String urlString = "https://" + serverAddress + "/ErpCloud/report/exportationExecute";

        JSONObject requestBody = new JSONObject();
        requestBody.put("appId", appId);
        requestBody.put("exportationId", exportationId);
        requestBody.put("apiMode", apiMode);
        if (filters != null) {
            requestBody.put("filters", filters);
        }

        return postJsonWithAuthRetry(hioposUsername, hioposPassword, urlString, requestBody);
    }

    /**
     * Returns a new one-element filters array with a single BETWEEN condition on attributeId,
     * labelled Ημερομηνία, e.g. (1, 1664, from, to) gives [{id:1, conditions:[{attributeId:1664,
     * metricId:0, value:from, value2:to, ...}]}].
     */
    private static JSONArray buildDateBetweenFilter(int filterId, int attributeId, String dateFrom, String dateTo) throws JSONException {
        JSONArray filters = new JSONArray();
        JSONObject filter1 = new JSONObject();
        filter1.put("id", filterId);
        JSONArray conditions1 = new JSONArray();
        JSONObject condition1 = new JSONObject();
        condition1.put("attributeId", attributeId);
        condition1.put("metricId", 0);
        condition1.put("logicOperator", "BETWEEN");
        condition1.put("attributeName", "Ημερομηνία");
        condition1.put("dimensionName", "Ημερομηνία");
        condition1.put("value", dateFrom);
        condition1.put("value2", dateTo);
        condition1.put("editable", true);
        conditions1.put(condition1);
        filter1.put("conditions", conditions1);
        filters.put(filter1);
        return filters;
    }

    /**
     * Runs report 17 of app 40 over the date range on attribute 1664 and returns the raw JSON
     * text.
     */
    public static String GetHotelizerDocumentsLines(String hioposUsername, String hioposPassword, String dateFrom, String dateTo) throws JSONException {
        JSONArray filters = buildDateBetweenFilter(1, 1664, dateFrom, dateTo);
        return exportationExecute(hioposUsername, hioposPassword, 40, 17, 1, filters);
    }

    /**
     * Same request as GetHotelizerDocumentsLines except that exportationId is 18.
     */
    public static String GetHotelizerDocumentsPayments(String hioposUsername, String hioposPassword, String dateFrom, String dateTo) throws JSONException {
        JSONArray filters = buildDateBetweenFilter(1, 1664, dateFrom, dateTo);
        return exportationExecute(hioposUsername, hioposPassword, 40, 18, 1, filters);
    }
}
