/*
 * Stand-in for the Windows shared folder that Ecr.RbsFile, Ecr.XmlBridge and Ecr.WindowsSignbox
 * write their documents to through jcifs (SMB1/NTLM): Debian's Samba, started by
 * stubs/samba/start-samba.sh on 127.0.0.1:445 with the share "fiscal" (user root, password
 * standin). Settings: SharedFileOutputFolder 127.0.0.1/fiscal (RbsFile, XmlBridge) or
 * 127.0.0.1/fiscal/ (WindowsSignbox). Samba keeps the files in folder.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class SambaShare {
    public static final String SCRIPT = System.getProperty("standin.samba", "stubs/samba/start-samba.sh");
    /** The share's folder on this machine. */
    public static File folder;

    private SambaShare() {
    }

    public static synchronized void start() throws Exception {
        if (folder != null) return;
        Process p = new ProcessBuilder("bash", SCRIPT).redirectErrorStream(true).start();
        String last = null, line;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            while ((line = out.readLine()) != null) last = line;
        }
        if (p.waitFor() != 0) throw new IllegalStateException("samba did not start: " + last);
        folder = new File(last);
    }
}
