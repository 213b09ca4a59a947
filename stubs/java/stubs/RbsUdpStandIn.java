/*
 * Stand-in for the RBS cash register that Ecr.RbsUdp drives over UDP: it listens on
 * 10.250.0.2:9250 (Settings EcrIP=10.250.0.2, EcrPort=9250) and answers each datagram to its
 * sender: ENQ (0x05) with ACK (0x06); a frame STX <command> <2 checksum digits> ETX (checksum =
 * byte sum of the command mod 256, printed in hex and read back, mod 100) with ACK when the
 * checksum holds, NAK (0x15) when not. Keeps every accepted command.
 * The app binds its own local UDP port to EcrPort on every address, so this stand-in cannot run in
 * the app's network stack: stubs/udp-register.sh runs it (main, on 10.250.0.2) in a network
 * namespace of this machine, and stubs/settings/ecrrbsudp.properties points EcrIP there.
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RbsUdpStandIn {
    public static final String HOST = "10.250.0.2";
    public static final int PORT = 9250;

    /** Every accepted command, in order. */
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    private static boolean started;

    private RbsUdpStandIn() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : HOST);
        Thread.currentThread().join();
    }

    public static synchronized void start(String host) throws Exception {
        if (started) return;
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), PORT));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] reply = {answer(packet.getData(), packet.getLength())};
                    socket.send(new DatagramPacket(reply, 1, packet.getSocketAddress()));
                } catch (Exception e) {
                    return;
                }
            }
        }, "rbs-udp-stand-in");
        thread.setDaemon(true);
        thread.start();
        started = true;
    }

    private static byte answer(byte[] data, int length) {
        if (length == 1 && data[0] == 0x05) return 0x06;
        if (length < 4 || data[0] != 0x02 || data[length - 1] != 0x03) return 0x15;
        byte sum = 0;
        for (int i = 1; i < length - 3; i++) sum += data[i];
        int check = Integer.parseInt(String.format("%02x", sum), 16) % 100;
        if (!String.format("%02d", check).equals(new String(data, length - 3, 2))) return 0x15;
        commands.add(new String(data, 1, length - 4, Charset.forName("windows-1253")));
        System.out.println("STANDIN RBS UDP command " + commands.get(commands.size() - 1));
        return 0x06;
    }
}
