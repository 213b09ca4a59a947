/*
 * Stand-in for the Windows EFT program that EftSettingsActivity imports terminals from: TCP port
 * 9099 on 127.0.0.1 (the address typed on the screen). It answers the line "GetSettings" with one
 * line, the JSON list of the terminals it holds (settings, default one Cardlink terminal on the
 * Cardlink stand-in).
 */
package stubs;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class EftPosConStandIn {
    public static final int PORT = 9099;
    /** The terminals the Windows program holds, as WindowsEftSetting JSON objects. */
    public static final List<Map<String, Object>> settings = new ArrayList<>();
    private static boolean started;

    private EftPosConStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Map<String, Object> cardlink = new LinkedHashMap<>();
        cardlink.put("ID", 1);
        cardlink.put("Type", "Cardlink");
        cardlink.put("Keyword", "Κάρτα");
        cardlink.put("Port", CardlinkStandIn.PORT);
        cardlink.put("IpAddress", "127.0.0.1");
        cardlink.put("TerminalId", "12345678");
        cardlink.put("Default", true);
        cardlink.put("PaymentID", 1);
        cardlink.put("TerminalPrintReceipt", false);
        settings.add(cardlink);
        TcpStandIn.listen(PORT, "eftposcon-stand-in", socket -> {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
                if ("GetSettings".equals(in.readLine())) {
                    out.println(new Gson().toJson(settings));
                }
            } catch (IOException ignored) {
            }
        });
        started = true;
    }
}
