/*
 * Connects the vault to the app. unlock runs the biometric prompt and hands the vault secret to a
 * Transformer. offerVault and handleVault ask the user to move plain key files into the vault.
 * openKeyDescriptors and buildArgs pass decrypted keys through pipes to a shell that loads them
 * into the agent. read, listStale and cleanPlaintexts deal with files left on disk.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.crypto.Cipher;

/** The vault's helpers: biometric unlock, key descriptors for the agent, plain key files. */
public final class VaultFiles {
    private VaultFiles() {
    }

    /**
     * Asks for biometrics with a cipher of the vault's keystore key and hands the vault secret to
     * onSecret. onError runs after a failure (already shown), onCancel when the user cancels,
     * onInvalidated when new biometrics made the key unusable. mask marks the arguments left to
     * their defaults: 4 onError (nothing), 8 onCancel and 16 onInvalidated (onError), 32 cipher
     * (a new one).
     */
    public static void unlock(Activity activity, Vault vault, String reason, Task onError, Task onCancel,
            Task onInvalidated, Cipher cipher, Transformer onSecret, int mask) {
        // Mask bits take precedence over the values passed in. For example, handleVault's 56 = 8 +
        // 16 + 32 keeps its onError but makes onCancel the same task, sends an invalidated key
        // down the onError path, and always asks initCipher for a fresh cipher.
        if ((mask & 4) != 0 || onError == null) {
            // The default is ActivityTask kind 0, and onCancel may then default to this same
            // object.
            onError = new ActivityTask((byte) 0);
        }
        if ((mask & 8) != 0 || onCancel == null) {
            onCancel = onError;
        }
        if ((mask & 32) != 0) {
            cipher = null;
        }
        // A cipher supplied by the caller skips initCipher, so it must come from the same vault's
        // keystore key.
        if (cipher == null) {
            try {
                cipher = vault.initCipher();
            } catch (KeyPermanentlyInvalidatedException e) {
                // Without an onInvalidated handler, the invalidation is shown like any other vault
                // error. With one, only onInvalidated runs, and no toast is shown.
                if ((mask & 16) != 0 || onInvalidated == null) {
                    SshConfigUtils.showToast(activity, activity.getString(R.string.vault_error, e.getMessage()));
                    onError.execute();
                } else {
                    onInvalidated.execute();
                }
                // No prompt is shown once the cipher cannot be made. The caller learns of the
                // failure only through the task that ran.
                return;
            } catch (GeneralSecurityException | IOException e) {
                SshConfigUtils.showToast(activity, activity.getString(R.string.vault_error, e.getMessage()));
                onError.execute();
                return;
            }
        }
        // The callback and the cancel listener share one state, so whichever ends the prompt first
        // wins and the other does nothing, through finishAuth.
        BooleanHolder state = new BooleanHolder();
        BiometricUnlockCallback callback = new BiometricUnlockCallback(vault, activity, state, onSecret, onError, onCancel);
        PromptCancelListener cancel = new PromptCancelListener();
        cancel.state = state;
        cancel.task = onCancel;
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(reason)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButton(activity.getString(R.string.cancel), activity.getMainExecutor(), cancel)
                .build();
        // The cipher travels in the CryptoObject, so the keystore unlocks it only after a strong
        // biometric success.
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(), callback);
    }

    /** Ends a prompt: the state is marked done and the task runs, once. */
    public static void finishAuth(BooleanHolder state, Task task) {
        // enabled here means the prompt has already ended, so a second success, error or cancel is
        // ignored.
        if (state.enabled) {
            return;
        }
        // The flag is set before the task runs, so a task that ends the prompt again does not run
        // twice.
        state.enabled = true;
        task.execute();
    }

    /**
     * The answer to "move the plain keys into the vault?": yes unlocks the vault and moves the
     * plain keys that the offer named. done runs first; MainActivity hears of the outcome (false for
     * no or a failure) through ActivityCallback 0.
     */
    public static void handleVault(Vault vault, MainActivity activity, ActivityAction done, boolean move) {
        // done runs first on every path, including when move is false.
        done.execute();
        ActivityCallback finished = new ActivityCallback((byte) 0);
        finished.activity = activity;
        if (!move) {
            // A refused offer reports false, just as a failure does.
            finished.transform(false);
            return;
        }
        // copy is passed to unlock as onSecret, so it receives the vault secret and reports
        // through finished.
        VaultCopyTask copy = new VaultCopyTask((byte) 1);
        copy.names = unaskedNames(activity);
        copy.paths = vault.paths;
        copy.vault = vault;
        copy.activity = activity;
        copy.callback = finished;
        try {
            // The names already in the vault are read before prompting. listKeyNames throws
            // IOException undeclared, so it is caught as Exception here and any other exception
            // passes through.
            copy.existingNames = new HashSet<>(vault.listKeyNames());
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                throw e;
            }
            SshConfigUtils.showToast(activity, activity.getString(R.string.vault_error, e.getMessage()));
            finished.transform(false);
            return;
        }
        DeferredAction failed = new DeferredAction((byte) 4);
        failed.target = finished;
        // With mask 56, cancellation and invalidation both go to failed, and a new cipher is
        // always made.
        unlock(activity, vault, activity.getString(R.string.move_reason), failed, null, null, null, copy, 56);
    }

    /** The plain keys of the key folder that MainActivity has not asked about yet. */
    private static ArrayList<String> unaskedNames(MainActivity activity) {
        // Names are read fresh from the key folder, so keys added since the last offer are
        // included.
        ArrayList<String> names = new ArrayList<>(KeyFiles.listNames(activity.paths.keyDir));
        if (activity.knownFiles != null) {
            names.removeAll(activity.knownFiles);
        }
        return names;
    }

    /**
     * Offers to move the plain keys that MainActivity has not asked about yet into the vault; the
     * answer goes to handleVault.
     */
    public static void offerVault(MainActivity activity) {
        // Either flag means an offer is already open. Both are set together below, so a second
        // call before the answer shows no second dialog.
        if (activity.waiting || activity.scanPending) {
            return;
        }
        ArrayList<String> names = unaskedNames(activity);
        // With nothing to move, no dialog is shown and the flags stay as they were.
        if (names.isEmpty()) {
            return;
        }
        activity.waiting = true;
        activity.scanPending = true;
        ActivityAction done = new ActivityAction((byte) 1);
        done.activity = activity;
        MoveToVaultListener yes = new MoveToVaultListener((byte) 0);
        yes.vault = activity.vault;
        yes.activity = activity;
        yes.callback = done;
        MoveToVaultListener no = new MoveToVaultListener((byte) 1);
        no.vault = activity.vault;
        no.activity = activity;
        no.callback = done;
        // The dialog is not cancelable, so it closes only through the yes or no listener.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.move_to_vault, String.join(", ", names)))
                .setPositiveButton(R.string.move, yes)
                .setNegativeButton(R.string.not_now, no)
                .setCancelable(false)
                .show();
    }

    /** A pipe for each named vault key, its read end holding the decrypted key. */
    public static ArrayList<ParcelFileDescriptor> openKeyDescriptors(Vault vault, byte[] secret, List<String> keys) throws IOException {
        ArrayList<byte[]> entries;
        try {
            // entries lines up with keys by index and is null where a name is missing.
            entries = vault.readEntries(secret, keys);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        ArrayList<ParcelFileDescriptor> descriptors = new ArrayList<>();
        try {
            for (int i = 0; i < keys.size(); i++) {
                byte[] key = entries.get(i);
                // A missing key aborts the whole call instead of returning fewer descriptors than
                // names.
                if (key == null) {
                    throw new IOException(keys.get(i) + ": not in the vault");
                }
                ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
                descriptors.add(pipe[0]);
                // Closing the write end right after the key is written lets the reader see end of
                // file.
                try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
                    out.write(key);
                }
            }
        } catch (IOException e) {
            // On failure, the read ends already made are closed so no descriptor leaks, and the
            // caller gets none.
            for (ParcelFileDescriptor descriptor : descriptors) {
                descriptor.close();
            }
            throw e;
        } finally {
            // The decrypted bytes are wiped whether or not the pipes were made, leaving the pipes
            // with the only copies.
            for (byte[] key : entries) {
                ByteArrays.wipe(key);
            }
        }
        return descriptors;
    }

    /**
     * The /system/bin/sh arguments that link the inherited key descriptors (3, 4, ...) under
     * their names in a private folder, load them into the agent at $RASSH_AGENT (starting one
     * when none answers), remove the links and then run args with that agent.
     */
    public static List<String> buildArgs(VaultPaths paths, List<String> args, List<String> keys) {
        // The folder name ends in the shell's own process id ($$), for example keys.1234, which
        // cleanPlaintexts later checks against /proc/1234. mkdir fails on an existing folder,
        // which stops the && chain.
        StringBuilder script = new StringBuilder("d=")
                .append(quote(new File(paths.runtimeDir, "keys.").getPath())).append("$$")
                .append("; mkdir -m 700 \"$d\"");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            // Each link carries the key's name inside the folder, so ssh-add finds the key under
            // that name. Joining every step with && means one failure skips the rest, up to the
            // cleanup.
            script.append(" && ln -s ").append(new ShellCommands((byte) 10).transform(i))
                    .append(" \"$d\"/").append(keys.get(i));
            names.append(' ').append(new ShellCommands((byte) 9).transform(keys.get(i)));
        }
        // The parentheses keep cd and the export inside a subshell. ssh-add -l exits with 2 when
        // no agent can be reached, and only then is the old socket removed and a new agent started
        // on it. The rm -rf after ";" runs even when loading failed, and exec replaces the shell
        // with the command.
        script.append(" && (cd \"$d\" && export SSH_AUTH_SOCK=\"$RASSH_AGENT\"")
                .append(" && { ssh-add -l >/dev/null 2>&1; [ $? -ne 2 ] || { rm -f \"$RASSH_AGENT\";")
                .append(" ssh-agent -a \"$RASSH_AGENT\" >/dev/null; }; } && ssh-add").append(names).append(")")
                .append("; rm -rf \"$d\"; export SSH_AUTH_SOCK=\"$RASSH_AGENT\"; exec \"$@\"");
        // The fourth element, sh, becomes $0 of the script, so args arrive unchanged as $@.
        ArrayList<String> argv = new ArrayList<>(Arrays.asList("sh", "-c", script.toString(), "sh"));
        argv.addAll(args);
        return argv;
    }

    /** The bytes of the plain key file, or null when there is none. */
    public static byte[] read(VaultPaths paths, String name) throws IOException {
        File file = new File(paths.keyDir, name);
        // A folder or a missing entry under that name both count as no file.
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    /** Temporary files (config copies) that a stopped process left behind. */
    public static List<File> listStale(VaultPaths paths) {
        File[] files = paths.tempDir.listFiles();
        // listFiles gives null for a missing or unreadable folder. The list from Arrays.asList
        // cannot grow or shrink.
        return files == null ? new ArrayList<>() : Arrays.asList(files);
    }

    /** Removes the key link folders that buildArgs' script left behind (its shell is gone). */
    public static void cleanPlaintexts(VaultPaths paths) {
        File[] files = paths.runtimeDir.listFiles();
        if (files == null) {
            return;
        }
        for (File dir : files) {
            // substring(5) drops the five characters of "keys.", so keys.1234 is checked against
            // /proc/1234. While that process lives, its folder is left alone.
            if (dir.getName().startsWith("keys.") && dir.isDirectory()
                    && !new File("/proc", dir.getName().substring(5)).exists()) {
                File[] links = dir.listFiles();
                if (links != null) {
                    for (File link : links) {
                        // Only the symbolic links are deleted, not what they point to. The folder
                        // must be empty before delete can remove it.
                        link.delete();
                    }
                }
                dir.delete();
            }
        }
    }

    private static String quote(String text) {
        // Wraps the text in single quotes and closes and reopens them around each escaped quote,
        // so a'b becomes 'a'\''b'.
        return "'" + text.replace("'", "'\\''") + "'";
    }
}
