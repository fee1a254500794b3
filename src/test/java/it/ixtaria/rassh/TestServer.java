/*
 * Prepares an SSH server for the tests through the stubs/sshd.sh script, an ed25519 key pair in
 * the app's key folder that the script authorizes, and an ssh config entry named sshd that points
 * at it on 127.0.0.1. run and idleUntil are the shared helpers: run fails the test with the
 * command's combined output on a non-zero exit, and idleUntil drives Robolectric's main looper
 * while polling a condition.
 */
package it.ixtaria.rassh;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import unnamed.VaultPaths;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the stubs' sshd, a login key for it and a host entry "sshd" in the app's ssh config. */
public final class TestServer {
    /**
     * Written into the config as the host's Port; the environment variable overrides the default
     * 2222.
     */
    public static final String PORT = System.getenv().getOrDefault("RASSH_SSHD_PORT", "2222");
    public static final String HOST = "sshd";

    private TestServer() {
    }

    /** Starts the stand-in sshd (once), makes a key pair in the app's key folder and authorizes it. */
    public static VaultPaths setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        VaultPaths paths = new VaultPaths(context);
        run("bash", "stubs/sshd.sh", "start");
        File key = new File(paths.keyDir, "id_test");
        key.getParentFile().mkdirs();
        // The key is generated only when absent, so repeated runs reuse it.
        if (!key.exists()) {
            run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.getPath());
        }
        run("bash", "stubs/sshd.sh", "authorize", key.getPath() + ".pub");
        writeConfig(paths, "");
        return paths;
    }

    /** The app's config with the host "sshd" and the given extra lines for it. */
    public static void writeConfig(VaultPaths paths, String extra) throws IOException {
        paths.config.getParentFile().mkdirs();
        // accept-new records an unknown host key on first connect but refuses a changed one; extra
        // lines land inside the same Host block.
        String text = "Host " + HOST + "\n    HostName 127.0.0.1\n    Port " + PORT
                + "\n    User " + System.getProperty("user.name")
                + "\n    IdentityFile " + new File(paths.keyDir, "id_test").getPath()
                + "\n    StrictHostKeyChecking accept-new\n" + extra;
        Files.write(paths.config.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static void run(String... command) throws Exception {
        // stderr is merged into stdout, and the output is read fully before waitFor, so a full
        // pipe can't stall the process and a failure shows everything it printed.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(String.join(" ", command) + ": " + out, p.waitFor() == 0);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static void idleUntil(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, because the ssh work runs on real threads; the condition is
        // checked after every idle, so it is tried at least once even with a zero limit.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }
}
