package unnamed;

import android.app.Activity;
import android.os.ParcelFileDescriptor;

import it.ixtaria.rassh.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/** The callers' other name of VaultFiles; unlock, requestUnlock and renameEntry are one function. */
public final class SessionFiles {
    private SessionFiles() {
    }

    public static void unlock(Activity activity, Vault vault, String reason, Task onError, Task onCancel,
            Task onInvalidated, Cipher cipher, Transformer onSecret, int mask) {
        VaultFiles.unlock(activity, vault, reason, onError, onCancel, onInvalidated, cipher, onSecret, mask);
    }

    public static void requestUnlock(Activity activity, Vault vault, String reason, Task onError, Task onCancel,
            Task onInvalidated, Cipher cipher, Transformer onSecret, int mask) {
        VaultFiles.unlock(activity, vault, reason, onError, onCancel, onInvalidated, cipher, onSecret, mask);
    }

    public static void renameEntry(Activity activity, Vault vault, String reason, Task onError, Task onCancel,
            Task onInvalidated, Cipher cipher, Transformer onSecret, int mask) {
        VaultFiles.unlock(activity, vault, reason, onError, onCancel, onInvalidated, cipher, onSecret, mask);
    }

    public static void finishAuth(BooleanHolder state, Task task) {
        VaultFiles.finishAuth(state, task);
    }

    public static void handleVault(Vault vault, MainActivity activity, ActivityAction done, boolean move) {
        VaultFiles.handleVault(vault, activity, done, move);
    }

    public static ArrayList<ParcelFileDescriptor> openKeyDescriptors(Vault vault, byte[] secret, List<String> keys) throws IOException {
        return VaultFiles.openKeyDescriptors(vault, secret, keys);
    }

    public static List<String> buildArgs(VaultPaths paths, List<String> args, List<String> keys) {
        return VaultFiles.buildArgs(paths, args, keys);
    }

    public static byte[] read(VaultPaths paths, String name) throws IOException {
        return VaultFiles.read(paths, name);
    }
}
