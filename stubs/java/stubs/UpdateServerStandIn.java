/*
 * Stand-in for the app's update server, https://update.example (UpdateHelper.UPDATE_SERVER).
 * It holds one version of the app (versionCode heldVersionCode, default 1 or
 * -Dstandin.update.versionCode) and offers it only when it is newer than the version the app
 * sends: GET /api/update?package=&versionCode=&deviceId= answers 200 {"versionCode", "url"} or
 * 204; the url (GET /api/update/package?versionCode=) serves the held package.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class UpdateServerStandIn {
    public static volatile int heldVersionCode = Integer.getInteger("standin.update.versionCode", 1);
    private static boolean started;

    private UpdateServerStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route("update.example", UpdateServerStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        int held = heldVersionCode;
        if (path.equals("/api/update")) {
            int appVersion = Integer.parseInt(query.getOrDefault("versionCode", "0"));
            if (held > appVersion) {
                HttpsStandIn.reply(exchange, 200, "{\"versionCode\":" + held
                        + ",\"url\":\"https://update.example/api/update/package?versionCode=" + held + "\"}");
            } else {
                HttpsStandIn.reply(exchange, 204, "");
            }
        } else if (path.equals("/api/update/package") && String.valueOf(held).equals(query.get("versionCode"))) {
            byte[] bytes = heldPackage(held);
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } else {
            HttpsStandIn.reply(exchange, 404, "{\"error\":\"unknown " + path + "\"}");
        }
    }

    /** The held package: a zip naming its version (this stand-in has no real app build). */
    private static byte[] heldPackage(int versionCode) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("versionCode"));
            zip.write(String.valueOf(versionCode).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }
}
