/*
 * After a session ends, offers to forget a host whose key changed. handle shows a dialog only when
 * changedKeyHost is set and the activity can still show one. On confirmation, removeKnownHost runs
 * ssh-keygen -R against the app's own known_hosts file.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import it.ixtaria.rassh.R;

import java.io.File;
import java.io.IOException;

/**
 * After a session's process has exited: when ssh refused a changed host key, offers once to drop
 * the host's old known_hosts entry, so the next connection asks about the new key.
 */
public final class SessionHelper {
    private SessionHelper() {
    }

    public static void handle(Activity activity, VaultPaths paths, SshSession session) {
        String host = session.changedKeyHost;
        // changedKeyHost is left set when the activity is finishing or destroyed, so a later call
        // can still ask.
        if (host == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Asked once per exit
        session.changedKeyHost = null;
        // The removal runs on its own thread, keeping ssh-keygen's wait off the UI thread; its
        // boolean result is not used.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.host_key_changed_title)
                .setMessage(activity.getString(R.string.host_key_changed, host))
                .setPositiveButton(R.string.remove_old_key, (dialog, which) ->
                        new Thread(() -> removeKnownHost(paths, host), "known-hosts").start())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Runs ssh-keygen -R on the app's known_hosts; true when it succeeded. */
    public static boolean removeKnownHost(VaultPaths paths, String host) {
        File knownHosts = new File(paths.home, ".ssh/known_hosts");
        try {
            Process process = Runtime.getRuntime().exec(
                    new String[]{new File(paths.bin, "ssh-keygen").getPath(), "-R", host, "-f", knownHosts.getPath()},
                    paths.environment.toArray(new String[0]), paths.home);
            // stdin is closed and stdout drained to the end, so ssh-keygen cannot stall on a full
            // output pipe before waitFor.
            process.getOutputStream().close();
            process.getInputStream().transferTo(java.io.OutputStream.nullOutputStream());
            // Exit code 0 is success. Any other code, or a failed start, gives false.
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            // Keeps the interrupt visible to the thread's owner.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
