/*
 * Every request starts in open, which adds basic auth, JSON accept and timeouts, and ends in read,
 * which takes the body whatever the status and disconnects. The three catalog getters share
 * getCatalog, which unwraps the ApiResponse envelope and throws on failure. SendToHotelizer posts
 * a charge and, unlike the getters, turns the reply or any exception into a HotelizerResult
 * instead of throwing. The instance holds only the credentials, so each call opens its own
 * connection.
 */
package com.norteto.dask.cloud2ecr.Hotelizer;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * Client of the Hotelizer POS API: the three catalogs (services, payment methods, taxes) and the
 * charges posted for a sale. The account's username and password go out as basic auth.
 */
public class HotelizerService {
    /**
     * Joined directly with a path beginning with "/", giving for example BASE_URL +
     * "/api/pos/taxes".
     */
    private static final String BASE_URL = "https://hotelizer.example";

    private final String username;
    private final String password;

    public HotelizerService(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Network failures and replies with success false surface as IOException from these getters.
     */
    public List<HotelizerPosServiceItem> getServices() throws IOException {
        // The anonymous TypeToken subclass keeps the generic argument at run time, so Gson builds
        // list elements of the item class rather than plain maps.
        return getCatalog("/api/pos/services", new TypeToken<ApiResponse<HotelizerPosServiceItem>>() {}.getType());
    }

    public List<HotelizerPaymentMethodItem> getPaymentMethods() throws IOException {
        return getCatalog("/api/pos/payment-methods", new TypeToken<ApiResponse<HotelizerPaymentMethodItem>>() {}.getType());
    }

    public List<HotelizerTaxItem> getTaxes() throws IOException {
        return getCatalog("/api/pos/taxes", new TypeToken<ApiResponse<HotelizerTaxItem>>() {}.getType());
    }

    /**
     * Posts the charge. The reply's data is the order id on success and the reason otherwise; a
     * failed connection also comes back as an unsuccessful result. saleId is the charge's guid.
     */
    public HotelizerResult SendToHotelizer(HotelizerCharge charge) {
        HotelizerResult result = new HotelizerResult();
        // Runs before the try, so a null or malformed guid throws out of this method instead of
        // becoming an unsuccessful result.
        result.saleId = UUID.fromString(charge.guid);
        try {
            HttpURLConnection conn = open("/api/pos/charges", "POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            // Closing the output stream before read asks for the status completes the request
            // body.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(new Gson().toJson(charge).getBytes(StandardCharsets.UTF_8));
            }
            HotelizerResponse response = new Gson().fromJson(read(conn), HotelizerResponse.class);
            result.Success = response.success;
            if (response.success) {
                // A numeric string such as "4821" becomes 4821; anything else throws
                // NumberFormatException, caught below.
                result.OrderId = Long.parseLong(response.data);
            } else {
                result.ErrorMessage = response.data;
            }
        } catch (Exception e) {
            result.Success = false;
            result.ErrorMessage = e.getMessage();
        }
        return result;
    }

    private <T> List<T> getCatalog(String path, Type type) throws IOException {
        HttpURLConnection conn = open(path, "GET");
        ApiResponse<T> response = new Gson().fromJson(read(conn), type);
        // The envelope's message becomes the exception text; data is returned only when success is
        // true.
        if (!response.success) {
            throw new IOException(response.message);
        }
        return response.data;
    }

    private HttpURLConnection open(String path, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE_URL + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Accept", "application/json");
        String auth = username + ":" + password;
        // NO_WRAP keeps the encoded value on one line, as a header requires; "u:p" encodes to
        // "dTpw", sent as "Basic dTpw".
        conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Waits at most 5 s to connect and 15 s for data; a timeout throws an IOException.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(15000);
        return conn;
    }

    /**
     * Reads the body of any status: the API answers errors with the same JSON shape.
     */
    private static String read(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Statuses 400 and above carry their body on the error stream; reading getInputStream for
        // them would throw instead.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        // The connection is dropped after each read; nothing is reused between calls.
        conn.disconnect();
        return sb.toString();
    }
}
