/*
 * Stand-in for the operator's SIP server: Debian's sipp (package sip-tester) on 127.0.0.1, playing
 * a scenario of stubs/sip/ with the accounts of data/callback.properties and echoing the call's
 * RTP. Its port reaches the control stand-in (ControlEndpoints) as the property stubs.sip.port.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public final class SipPeer implements Closeable {

    private final Process mProcess;
    private final Path mDir;
    public final int port;

    private SipPeer(Process process, Path dir, int port) {
        mProcess = process;
        mDir = dir;
        this.port = port;
    }

    /**
     * Starts sipp with stubs/sip/scenario.xml. It quits after calls calls (a REGISTER and an INVITE
     * are one each) or after 300 s.
     */
    public static SipPeer start(String scenario, int calls) throws IOException, InterruptedException {
        Path dir = Files.createTempDirectory("sipp");
        StringBuilder csv = new StringBuilder("SEQUENTIAL\n");
        for (Map.Entry<String, String> e : CallbackEndpoints.accounts().entrySet()) {
            csv.append(e.getKey()).append(';').append(e.getValue()).append(";\n");
        }
        Files.write(dir.resolve("accounts.csv"), csv.toString().getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("stubs/sip", scenario + ".xml"), dir.resolve(scenario + ".xml"));
        int port = freePort();
        int media = freePort();
        Process process = new ProcessBuilder("sipp", "-sf", scenario + ".xml", "-t", "u1",
                "-i", "127.0.0.1", "-p", String.valueOf(port),
                "-mi", "127.0.0.1", "-mp", String.valueOf(media), "-rtp_echo",
                "-inf", "accounts.csv", "-infindex", "accounts.csv", "0",
                "-m", String.valueOf(calls), "-timeout", "300s", "-nostdin", "-trace_err")
                .directory(dir.toFile())
                .redirectErrorStream(true)
                .redirectOutput(dir.resolve("sipp.out").toFile())
                .start();
        // Ready once its port shows in the kernel's table of UDP sockets.
        String bound = String.format(":%04X ", port);
        for (int i = 0; i < 100 && process.isAlive(); i++) {
            if (new String(Files.readAllBytes(Paths.get("/proc/net/udp")), StandardCharsets.US_ASCII).contains(bound)) break;
            Thread.sleep(50);
        }
        System.setProperty("stubs.sip.port", String.valueOf(port));
        return new SipPeer(process, dir, port);
    }

    private static int freePort() throws IOException {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** sipp's exit status (0: every call went as the scenario says), or -1 while it still runs. */
    public int waitFor(long seconds) throws InterruptedException {
        return mProcess.waitFor(seconds, TimeUnit.SECONDS) ? mProcess.exitValue() : -1;
    }

    /** Stops sipp and deletes its folder. */
    @Override
    public void close() {
        mProcess.destroyForcibly();
        try {
            mProcess.waitFor(10, TimeUnit.SECONDS);
            try (Stream<Path> files = Files.walk(mDir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
