/*
 * Stand-in for the registration (licence) server, https://register.example, that
 * RegisterClientTask posts to (POST /api/Cloud2Ecr/register, JSON DeviceId, StoreName, ...).
 * A licence server: it keeps each registration it is sent and ALWAYS refuses it (403).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegisterServerStandIn {
    /** The JSON bodies received. */
    public static final List<String> registrations = new CopyOnWriteArrayList<>();
    private static boolean started;

    private RegisterServerStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (!started) {
            HttpsStandIn.route("register.example", RegisterServerStandIn::handle);
            started = true;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/api/Cloud2Ecr/register")) {
            HttpsStandIn.reply(exchange, 404, "{\"error\":\"unknown path\"}");
            return;
        }
        String body = HttpsStandIn.body(exchange);
        registrations.add(body);
        Matcher deviceId = Pattern.compile("\"DeviceId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        String device = deviceId.find() ? deviceId.group(1) : "";
        HttpsStandIn.reply(exchange, 403, "{\"error\":\"device " + device + " has no licence\"}");
    }
}
