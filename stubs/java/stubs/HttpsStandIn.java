/*
 * Stand-in for the https servers that the app's code names (stubs/hosts maps them to 127.0.0.1).
 * One HTTPS server on 127.0.0.1 (port 443 and the other ports the code names) with the
 * self-signed certificate of stubs/keystore.p12; it hands each request to the stand-in
 * registered for the request's Host header and the port it came in on. Each server's own
 * stand-in lives beside this file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HttpsStandIn {
    public static final String KEYSTORE = System.getProperty("standin.keystore", "stubs/keystore.p12");
    public static final char[] PASSWORD = "standin".toCharArray();

    private static final Map<String, HttpHandler> HANDLERS = new ConcurrentHashMap<>();
    private static final Map<Integer, HttpsServer> SERVERS = new ConcurrentHashMap<>();

    private HttpsStandIn() {
    }

    /** Registers the stand-in of a host (without port) on a port and makes sure the port is served. */
    public static synchronized void route(String host, int port, HttpHandler handler) throws Exception {
        HANDLERS.put(host + ":" + port, handler);
        if (!SERVERS.containsKey(port)) {
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException e) {
                return; // another start command serves this port: its stand-ins answer
            }
            // The certificate comes from the keystore file and is self-signed, not issued for the
            // real hosts. A client that checks certificates must be set to trust this keystore's
            // certificate before it can connect.
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", HttpsStandIn::dispatch);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            SERVERS.put(port, server);
        }
    }

    public static void route(String host, HttpHandler handler) throws Exception {
        route(host, 443, handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.contains(":")) {
            host = host.substring(0, host.indexOf(':'));
        }
        HttpHandler handler = host == null ? null : HANDLERS.get(host + ":" + exchange.getLocalAddress().getPort());
        try {
            if (handler == null) {
                reply(exchange, 404, "no stand-in for " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public static SSLContext sslContext() {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, "application/json; charset=utf-8", body);
    }

    public static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
