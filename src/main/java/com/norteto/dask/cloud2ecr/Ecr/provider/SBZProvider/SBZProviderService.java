/*
 * Uploads one InvoicesDoc to a fixed provider endpoint and turns the answer into a ResponseDoc.
 * The document is serialized with Gson, POSTed with the API key in a header, and the body is read
 * from the normal stream on 200 or from the error stream otherwise. A 200 body is parsed as the
 * ResponseDoc; any other status yields a built response with a single "Connection problem" entry.
 * Connection and parse failures propagate as exceptions.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider.SBZProvider;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norteto.dask.cloud2ecr.AppLogger;
import com.norteto.dask.cloud2ecr.MyData.InvoicesDoc;
import com.norteto.dask.cloud2ecr.MyData.ResponseDoc;
import com.norteto.dask.cloud2ecr.MyData.ResponseType;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends an InvoicesDoc (with its API_invoiceDetails) to the SBZ e-invoicing provider as JSON and
 * reads back a ResponseDoc. Network failures reach the caller (SBZProvider reports a lost host as a
 * transmission failure); any other answer than 200 comes back as a "Connection problem" response.
 */
public class SBZProviderService {
    /**
     * The endpoint is a constant, not a setting.
     */
    private static final String URL_SEND_INVOICES = "https://sbz.example/api/SendInvoices";

    /**
     * Date fields are written as year-month-day with no time part, and the same pattern is used
     * when the reply is parsed.
     */
    private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    public ResponseDoc UploadInvoice(InvoicesDoc invoicesDoc, String apiKey) throws Exception {
        // A null document is rejected before any connection is opened.
        if (invoicesDoc == null) throw new Exception("Invoices doc is empty");

        String json = gson.toJson(invoicesDoc);
        AppLogger.debug("Sending SBZ invoice: " + json);

        HttpURLConnection con = (HttpURLConnection) new URL(URL_SEND_INVOICES).openConnection();
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("ApiKey", apiKey);
        con.setDoOutput(true);
        // The body is written and closed before getResponseCode, which completes the request and
        // waits for the status.
        DataOutputStream postData = new DataOutputStream(con.getOutputStream());
        postData.write(json.getBytes(StandardCharsets.UTF_8));
        postData.flush();
        postData.close();

        int code = con.getResponseCode();
        StringBuilder response = new StringBuilder();
        // For a non-200 answer, getErrorStream can return null when there is no body, which the
        // null check covers; the error log then shows an empty text.
        InputStream body = code == 200 ? con.getInputStream() : con.getErrorStream();
        if (body != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8));
            String inputLine;
            // readLine drops line breaks, so the body is joined into one line, which is harmless
            // for JSON.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
        }
        con.disconnect();

        if (code == 200) {
            return gson.fromJson(response.toString(), ResponseDoc.class);
        }
        AppLogger.error("SBZ error:" + response);
        ResponseDoc responseDoc = new ResponseDoc();
        ResponseType responseType = new ResponseType();
        // The built response holds a single entry at index 1 whose status code is the "Connection
        // problem" text, so callers read a failure the same way they read a server status.
        responseDoc.getResponse().add(responseType);
        responseType.setIndex(1);
        responseType.setStatusCode("Connection problem");
        return responseDoc;
    }
}
