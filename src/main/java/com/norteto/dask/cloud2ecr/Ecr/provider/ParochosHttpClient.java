/*
 * Sends JSON requests to the provider API with HttpURLConnection and maps the replies with Gson.
 * post, postNoAuth and get deserialize into a given class, and getList into a List of the given
 * element class. All of them go through executeRaw. It serializes the body, sets the JSON content
 * type, X-Version 3.0, timeouts and an optional bearer token, writes the body, and reads the whole
 * response. It throws, with the status and body text, on any status outside 200 to 299. Request
 * and response bodies appear in the debug log only when a token is present.
 */
package com.norteto.dask.cloud2ecr.Ecr.provider;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norteto.dask.cloud2ecr.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ParochosHttpClient {

    private final Gson gson = new Gson();
    /**
     * Timeouts are in milliseconds: 5 seconds to connect and 10 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 10000;
    private static final String API_VERSION = "3.0";

    public <T> T post(String url, Object body, Class<T> responseClass, String token) throws Exception {
        return execute("POST", url, body, responseClass, token);
    }

    public <T> T postNoAuth(String url, Object body, Class<T> responseClass) throws Exception {
        // A null token means no Authorization header is sent and the bodies are hidden in the log.
        return execute("POST", url, body, responseClass, null);
    }

    public <T> T get(String url, Class<T> responseClass, String token) throws Exception {
        return execute("GET", url, null, responseClass, token);
    }

    public <T> List<T> getList(String url, Class<T> elementClass, String token) throws Exception {
        // Builds List<elementClass> at runtime, since the generic element type is erased and Gson
        // needs the full type to create elements of the right class.
        Type listType = TypeToken.getParameterized(List.class, elementClass).getType();
        String responseText = executeRaw("GET", url, null, token);
        return gson.fromJson(responseText, listType);
    }

    private <T> T execute(String method, String urlString, Object body, Class<T> responseClass, String token) throws Exception {
        String responseText = executeRaw(method, urlString, body, token);
        // Gson returns null for an empty body, so a 2xx reply without content yields null rather
        // than an object.
        return gson.fromJson(responseText, responseClass);
    }

    private String executeRaw(String method, String urlString, Object body, String token) throws Exception {
        String jsonBody = body != null ? gson.toJson(body) : null;
        // unauthenticated calls carry credentials and tokens, so their bodies stay out of the log
        AppLogger.debug("Parochos " + method + " " + urlString + " request: " + (token != null ? jsonBody : "<hidden>"));

        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Version", API_VERSION);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);

        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }

        if (jsonBody != null) {
            // Output is enabled only when there is a body, so bodiless calls write nothing.
            connection.setDoOutput(true);
            try (DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream())) {
                outputStream.write(jsonBody.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            } catch (Exception e) {
                // The connection is released before the write failure is rethrown, since the
                // finally block below is not reached.
                connection.disconnect();
                throw e;
            }
        }

        int statusCode = connection.getResponseCode();
        AppLogger.debug("Parochos response code: " + statusCode);
        BufferedReader reader;

        if (statusCode >= 200 && statusCode < 300) {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        } else {
            // Non-2xx replies are read from the error stream; when there is none, an empty reader
            // stands in so the message still gets built.
            InputStream errorStream = connection.getErrorStream();
            reader = new BufferedReader(errorStream != null
                    ? new InputStreamReader(errorStream, StandardCharsets.UTF_8)
                    : new StringReader(""));
        }

        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                // readLine drops the line breaks, so a multi-line reply is joined into one line;
                // JSON parsing is unaffected.
                builder.append(line);
            }
        } finally {
            // Closing the reader and disconnecting happen even if reading fails.
            reader.close();
            connection.disconnect();
        }

        String responseText = builder.toString();
        AppLogger.debug("Parochos response: " + (token != null ? responseText : "<hidden>"));

        if (statusCode < 200 || statusCode >= 300) {
            // Thrown after the body has been read and logged, so the message carries the server's
            // text, for example "HTTP 401: " followed by the body.
            throw new Exception("HTTP " + statusCode + ": " + responseText);
        }

        return responseText;
    }
}
