/*
 * Static helpers that build and run blocking OkHttp requests through one shared client. Every
 * request gets a JSON content type, an X-Version header of 3.0, an optional bearer token and any
 * extra headers the caller passes. post, get and getWithBody execute synchronously and return the
 * raw Response, which the caller owns and OkHttp requires to be closed. bodyToString decodes a
 * response body as UTF-8.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Http {
    private Http() {}
    /**
     * One client for all calls lets OkHttp pool connections; it also retries when a connection
     * fails.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .retryOnConnectionFailure(true)
            .build();

    public static final String HDR_CT   = "Content-Type";
    public static final String CT_JSON  = "application/json";
    private static final MediaType JSON = MediaType.parse(CT_JSON + "; charset=utf-8");

    public static final String HDR_VER  = "X-Version";
    public static final String HDR_AUTH = "Authorization";


    public static Response post(String url, String jwt, Map<String,String> extra, String json) throws IOException {
        // A null json string is sent as an empty body, because OkHttp's post needs a non-null
        // body.
        RequestBody body = RequestBody.create(json == null ? "" : json, JSON);
        Request.Builder b = base(url, jwt, extra).post(body);
        return client.newCall(b.build()).execute();
    }


    public static Response get(String url, String jwt, Map<String,String> extra) throws IOException {
        Request.Builder b = base(url, jwt, extra).get();
        return client.newCall(b.build()).execute();
    }

    public static Response getWithBody(String url, String jwt, Map<String,String> extra, String json) throws IOException {
        RequestBody body = RequestBody.create(json == null ? "" : json, JSON);
        Request.Builder b = base(url, jwt, extra).method("GET", body);
        return client.newCall(b.build()).execute();
    }

    public static String bodyToString(Response response) throws IOException {
        ResponseBody rb = response.body();
        // Returns an empty string when there is no body; otherwise the whole body is read into
        // memory.
        return rb != null ? new String(rb.bytes(), StandardCharsets.UTF_8) : "";
    }

    private static Request.Builder base(String url, String jwt, Map<String,String> extra) {
        Request.Builder b = new Request.Builder()
                .url(url)
                .addHeader(HDR_CT,  CT_JSON)
                .addHeader(HDR_VER, "3.0");
        // A null or empty jwt adds no Authorization header at all.
        if (jwt != null && !jwt.isEmpty()) b.addHeader(HDR_AUTH, "Bearer " + jwt);
        // addHeader appends, so an extra key repeating Content-Type or X-Version adds a second
        // value instead of replacing the first.
        if (extra != null) for (Map.Entry<String,String> e : extra.entrySet()) {
            b.addHeader(e.getKey(), e.getValue());
        }
        return b;
    }
}
