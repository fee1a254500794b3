/*
 * Finishes a backup restore on the UI side after earlier work has filled the Regex holders. It
 * dismisses the progress dialog, stops on read, config or lifecycle failures, and gathers the key
 * names already taken. It then either starts a vault unlock that continues the restore or restores
 * directly. Each early exit after the entry list is known clears the entries' data before
 * reporting. Every field must be set before run. keysInUse is executed at most once per run.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

public final class VaultRestoreTask implements Runnable {
    public AlertDialog progressDialog;
    public Regex entries;
    public Regex configCheck;
    public MainActivity activity;
    public String errorMessage;
    public VaultPaths paths;
    public Vault vault;
    public boolean replace;
    public Regex importedConfig;
    public Regex collisions;
    public ActivityAction keysInUse;
    public ActivityTask callback;

    @Override
    public final void run() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        final var files = (List<BackupEntry>) entries.value;
        final var error = (Pair) configCheck.value;
        // A null entry list means reading failed, so errorMessage carries the reason and there is
        // no data to clear.
        if (files == null) {
            SshConfigUtils.showToast(activity, activity.getString(R.string.restore_failed, errorMessage));
            return;
        }
        // A non-null configCheck value marks a config failure, and its pair is turned into
        // readable text for the message.
        if (error != null) {
            for (final var entry : files) {
                ByteArrays.wipe(entry.data);
            }
            SshConfigUtils.showMessage(
                    activity,
                    activity.getString(R.string.restore_failed, SshConfigHelper.describeConfigResult(activity, error))
            );
            return;
        }
        // Once the activity is destroyed, the toast goes through the application context instead.
        if (activity.isDestroyed()) {
            for (final var entry : files) {
                ByteArrays.wipe(entry.data);
            }
            final Context appContext = activity.getApplicationContext();
            SshConfigUtils.showToast(
                    appContext,
                    activity.getString(R.string.restore_failed, activity.getString(R.string.import_interrupted))
            );
            return;
        }
        final var mergedConfig = (ImportedConfig) importedConfig.value;
        final var configPaths = (PathSelection) collisions.value;
        if (replace) {
            // In replace mode, any name returned marks a key in use and stops the
            // restore.
            final var busy = (String) IterableUtils.firstOrNull((List) keysInUse.execute());
            if (busy != null) {
                BackupCrypto.wipeAll(files);
                SshConfigUtils.showMessage(
                        activity,
                        activity.getString(R.string.restore_failed,
                                activity.getString(R.string.import_key_busy, busy))
                );
                return;
            }
        }
        // Holds the sorted vault and on-device key names with the keysInUse names appended
        // unsorted in non-replace mode. For example, vault [b] and device [a] give [a, b] plus
        // those names.
        final ArrayList occupiedNames;
        try {
            final File dir = paths.keyDir;
            final var vaultNames = vault.listKeyNames();
            final var deviceNames = KeyFiles.listNames(dir);
            final var allNames = IterableUtils.plus(vaultNames, deviceNames);
            final var sortedNames = IterableUtils.sorted(allNames);
            // In replace mode the existing key names are not added.
            final List existingKeyNames = replace ? EmptyList.INSTANCE : (List) keysInUse.execute();
            occupiedNames = IterableUtils.plus(sortedNames, existingKeyNames);
        } catch (Exception e) {
            // The listing calls throw IOException without declaring it
            if (!(e instanceof IOException)) {
                // Other exceptions propagate unchanged; only I/O failures clear the entries and
                // show a vault error.
                throw e;
            }
            BackupCrypto.wipeAll(files);
            SshConfigUtils.showToast(activity, activity.getString(R.string.vault_error, e.getMessage()));
            return;
        }
        final boolean hasVaultKey;
        try {
            // The Android keystore must be loaded with a null parameter before aliases can be
            // queried; any failure here is rethrown unwrapped.
            final var keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            hasVaultKey = keyStore.containsAlias(Vault.ALIAS);
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        // The first key entry that passes the duplicate check and needs the vault hands the whole
        // list to VaultTransferTask through an unlock prompt, and run returns. Entries after it
        // are not examined here.
        if (!files.isEmpty()) {
            for (final var entry : files) {
                // Only key items are checked; duplicates are skipped unless in replace
                // mode.
                if (entry.type == BackupCrypto.TYPE_KEY) {
                    if (!replace && KeyFiles.isDuplicate(paths.keyDir, entry.name, occupiedNames)) {
                        continue;
                    }
                    if (BackupCrypto.goesToVault(files, entry, hasVaultKey)) {
                        final var reason = activity.getString(R.string.import_reason);
                        // Cancel and failure use RestoreFailureTask kinds 0 and 1, each holding
                        // the same activity and file list.
                        final var deferred = new DeferredAction((byte) 0);
                        deferred.target = files;
                        final var onCancel = new RestoreFailureTask((byte) 0);
                        onCancel.activity = activity;
                        onCancel.pendingFiles = files;
                        final var onFailure = new RestoreFailureTask((byte) 1);
                        onFailure.activity = activity;
                        onFailure.pendingFiles = files;
                        // Gets the same values that restoreAll receives below, so the restore can
                        // continue with this state after the vault opens.
                        final var transfer = new VaultTransferTask();
                        transfer.replace = replace;
                        transfer.activity = activity;
                        transfer.paths = paths;
                        transfer.vault = vault;
                        transfer.files = files;
                        transfer.occupiedNames = occupiedNames;
                        transfer.hasVaultKey = hasVaultKey;
                        transfer.mergedConfig = mergedConfig;
                        transfer.configPaths = configPaths;
                        transfer.callback = callback;
                        VaultFiles.unlock(activity, vault, reason, deferred, onCancel, onFailure, null, transfer, 32);
                        return;
                    }
                }
            }
        }
        // Reached when no key entry needs the vault, including when the list is empty or every key
        // is skipped as a duplicate.
        BackupCrypto.restoreAll(replace, activity, paths, vault, files, occupiedNames, hasVaultKey, mergedConfig, configPaths, callback, null);
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so callers need no throws clause.
        // The return type lets a catch block end in throw sneakyThrow(e), which keeps hasVaultKey
        // definitely assigned.
        throw (T) thrown;
    }
}
