/*
 * HTTP client for the payment API: it logs in with credentials chosen by the demo flag, caches the
 * access token with an expiry time, and sends authenticated JSON GET and POST calls through
 * OkHttp. Every request helper calls ensureLoggedIn first, so a call made after the token expires
 * logs in again before sending. Tokens are written back to EftPosDeviceSettings and saved, and the
 * constructor reads them from there, but the expiry time lives only in memory. Calls block the
 * calling thread.
 */
package com.norteto.dask.cloud2ecr.EftPos.INSS;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.norteto.dask.cloud2ecr.EftPos.EftPosDeviceSettings;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class INSSApiClient {
    private static final String BASE_URL = "https://apierp.inss.com.gr:8001";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private EftPosDeviceSettings eftPosDeviceSettings;
    private final OkHttpClient http;
    private final Gson gson;

    private INSSLoginResponse tokens;     // in-memory cache
    private long accessExpiryMillis;      // epoch millis when access expires

    INSSApiClient(EftPosDeviceSettings eftPosDeviceSettings) {
        this.eftPosDeviceSettings = eftPosDeviceSettings;
        // The server may take up to 180 seconds between bytes of a reply, which covers the
        // synchronous process call; connect and write timeouts stay at OkHttp defaults.
        this.http = new OkHttpClient.Builder()
                .readTimeout(180, TimeUnit.SECONDS)
                .build();
        this.gson = new GsonBuilder().create();
        // accessExpiryMillis stays 0 here, so hasValidAccess is false and the first request logs
        // in even when saved tokens were loaded.
        this.tokens = eftPosDeviceSettings.inssLoginResponse;
    }

    // ----- Auth ------------------------------------------------------------

    boolean hasValidAccess() {
        // Not synchronized; ensureLoggedIn repeats this check under its lock.
        return tokens != null && accessExpiryMillis > System.currentTimeMillis();
    }

    /**
     * Synchronized so that concurrent callers holding an expired token do not both log in: the
     * second caller waits, then finds the fresh token on its check and returns.
     */
    synchronized void ensureLoggedIn() throws IOException {
        if (hasValidAccess()) return;

        INSSLoginRequest lr = new INSSLoginRequest();

        // Only the account credentials differ between demo and live; the VAT number comes from
        // AuthenticationCode in both cases.
        if (eftPosDeviceSettings.IsDemo) {
            lr.username = "demo-user@example.com";
            lr.password = "DEMO_PASSWORD";
            lr.vatNumber = eftPosDeviceSettings.AuthenticationCode;
        } else {
            lr.username = "live-user@example.com";
            lr.password = "LIVE_PASSWORD";
            lr.vatNumber = eftPosDeviceSettings.AuthenticationCode;
        }

        RequestBody body = RequestBody.create(gson.toJson(lr), JSON);
        Request req = new Request.Builder()
                .url(BASE_URL + "/api/login")
                .post(body)
                .build();

        // A non-2xx reply throws with the status and body text, leaving the previous tokens and
        // expiry untouched.
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                String errBody = resp.body() != null ? resp.body().string() : "";
                throw new IOException("Login failed: HTTP " + resp.code() + " " + errBody);
            }
            // With access_token_expires_in 3600, the expiry becomes now plus 3,570,000 ms. A
            // positive value under 30, such as 20, gives an expiry 10 seconds in the past, so
            // every later call logs in again.
            tokens = gson.fromJson(Objects.requireNonNull(resp.body()).charStream(), INSSLoginResponse.class);
            // If expires_in missing, default to 3600s
            int sec = tokens.access_token_expires_in > 0 ? tokens.access_token_expires_in : 3600;
            // Subtract a 30s safety margin
            accessExpiryMillis = System.currentTimeMillis() + (sec - 30) * 1000L;

            // The tokens are saved with the settings, but accessExpiryMillis is not.
            eftPosDeviceSettings.inssLoginResponse = tokens;
            eftPosDeviceSettings.Save();
        }
    }

    /**
     * Returns the raw access token, which the helpers send as the Authorization header with no
     * scheme prefix. Before any successful login it returns null, and the callers' requireNonNull
     * then throws a NullPointerException.
     */
    String bearer() {
        return tokens != null ? tokens.access_token : null;
    }

    // ----- Generic helpers -------------------------------------------------
    <T> T get(String path, Class<T> cls) throws IOException {
        // get deserializes a 2xx body into cls; any other status throws IOException carrying only
        // the code.
        ensureLoggedIn();
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .get()
                .addHeader("Authorization", Objects.requireNonNull(bearer()))
                .build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("GET " + path + " failed: HTTP " + resp.code());
            }
            return gson.fromJson(Objects.requireNonNull(resp.body()).charStream(), cls);
        }
    }

    <TReq, TRes> TRes post(String path, TReq payload, Class<TRes> cls) throws IOException {
        // Unlike get, post puts the error body in its exception, and a null cls returns null
        // without reading a successful body.
        ensureLoggedIn();

        RequestBody body = RequestBody.create(gson.toJson(payload), JSON);
        Request req = new Request.Builder()
                .url(BASE_URL + path)
                .post(body)
                .addHeader("Authorization", Objects.requireNonNull(bearer()))
                .build();

        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                String errBody = resp.body() != null ? resp.body().string() : "";
                throw new IOException("POST " + path + " failed: HTTP " + resp.code() + " " + errBody);
            }

            if (cls == null) return null;

            // The body is read fully into a string before parsing; an absent body gives an empty
            // string, which Gson turns into null.
            String json = resp.body() != null ? resp.body().string() : "";
            Gson gson = new Gson();
            return gson.fromJson(json, cls);
        }
    }

    // ----- Payments --------------------------------------------------------
    INSSProcessResponse process(INSSTransactionRequest tx) throws IOException {
        // Sends one transaction to /api/process and blocks until the reply arrives or the read
        // timeout fires.
        return post("/api/process", tx, INSSProcessResponse.class);
    }

    /**
     * Fetches a transaction's current state by id with a GET; as in get, a non-2xx reply throws
     * with only the status code.
     */
    INSSProcessResponse poll(String transactionId) throws IOException {
        ensureLoggedIn();
        Request req = new Request.Builder()
                .url(BASE_URL + "/api/transaction/" + transactionId)
                .get()
                .addHeader("Authorization", Objects.requireNonNull(bearer()))
                .build();
        try (Response resp = http.newCall(req).execute()) {
            if (!resp.isSuccessful()) throw new IOException("POLL failed: HTTP " + resp.code());
            return new Gson().fromJson(Objects.requireNonNull(resp.body()).charStream(), INSSProcessResponse.class);
        }
    }
}
