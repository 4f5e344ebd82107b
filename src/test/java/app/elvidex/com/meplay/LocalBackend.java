package app.elvidex.com.meplay;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the stand-in backend (stubs/backend) in its own JVM once per test run, or reuses one that already answers
 * on port 443 of its address (backend.host). The tests' own coupons (src/test/resources/test-seed.json) are loaded
 * beside the shipped seed. The app reaches it through the hosts file and trust store that the build passes to this JVM.
 */
public final class LocalBackend {
    private static Process process;

    private LocalBackend() {}

    public static synchronized void ensureStarted() throws Exception {
        if (process != null || answers()) return;
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("backend.classpath", "target/classes"),
                "-Dbackend.host=" + host(),
                "-Dbackend.keystore=" + System.getProperty("backend.keystore", "target/test-tls/server.p12"),
                "-Dbackend.seed.extra=" + new File("src/test/resources/test-seed.json").getAbsolutePath(),
                "backend.Backend");
        pb.redirectErrorStream(true);
        process = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("READY")) {
            System.out.println("[backend] " + line);
        }
        if (line == null) throw new IllegalStateException("stand-in backend did not start");
        Thread pump = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) System.out.println("[backend] " + l);
            } catch (Exception ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    private static String host() {
        return System.getProperty("backend.host", "127.0.0.1");
    }

    private static boolean answers() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host(), 443), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
