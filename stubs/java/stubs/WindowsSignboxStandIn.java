/*
 * Stand-in for the Windows signing program behind Ecr.WindowsSignbox: it watches the Samba share
 * (SambaShare, folder "fiscal") for the .txt documents WindowsSignbox writes (first line the
 * FINHEAD "<vat>/<customer vat>//173/<series>/<number>/<amounts>...", then the document text),
 * signs each (SHA-1 of the file) and writes out.res as "<signature>-<yyMMddHHmm><daily no>-<QR>",
 * which WindowsSignbox reads (and deletes) within its 10 s wait. Keeps every document signed.
 */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WindowsSignboxStandIn {
    public static final String SERIAL = "WSB00000001";
    /** The documents signed (file text), in order. */
    public static final List<String> signed = new CopyOnWriteArrayList<>();
    /** The out.res answers written, in the same order. */
    public static final List<String> answers = new CopyOnWriteArrayList<>();
    private static final Set<String> seen = ConcurrentHashMap.newKeySet();
    private static int daily;
    private static boolean started;

    private WindowsSignboxStandIn() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        SambaShare.start();
        File folder = SambaShare.folder;
        File[] old = folder.listFiles();
        if (old != null) for (File f : old) seen.add(f.getName());
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    File[] files = folder.listFiles((d, n) -> n.endsWith(".txt"));
                    if (files == null) continue;
                    for (File f : files) {
                        if (!seen.add(f.getName())) continue;
                        Thread.sleep(100); // let the writer finish
                        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                        if (!text.split("\n", 2)[0].matches("[^/]*/[^/]*//17[35]/.*")) continue;
                        String signature = ProviderStandIn.sha1(text).toUpperCase();
                        String stamp = new SimpleDateFormat("yyMMddHHmm").format(new Date()) + (++daily);
                        String qr = "https://www1.aade.gr/tameiakes/myweb/q1.php?SIG=" + SERIAL + stamp + signature;
                        String answer = signature + "-" + stamp + "-" + qr;
                        File res = new File(folder, "out.res.tmp");
                        Files.write(res.toPath(), answer.getBytes(StandardCharsets.UTF_8));
                        signed.add(text);
                        answers.add(answer);
                        res.renameTo(new File(folder, "out.res"));
                    }
                } catch (Exception e) {
                    // keep watching
                }
            }
        }, "windows-signbox-stand-in");
        thread.setDaemon(true);
        thread.start();
        started = true;
    }
}
