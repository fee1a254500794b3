/*
 * Implements two Transformer steps whose fields are reused with different types per kind. Kind 0
 * wraps a progress callback: it counts calls, stores the first value, captures the two numbers of
 * pair on the second call, and forwards every value to the next DownloadTask. The other kind
 * receives the vault secret, compares key files already named in the vault with their stored
 * copies, and adds the remaining key files to the vault. It then deletes the local files the vault
 * now matches and reports through callback with true, or false on an error or a name conflict.
 */
package unnamed;

import android.app.Activity;

import it.ixtaria.rassh.R;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

/**
 * Kind 0 records the first two progress values before forwarding them; the other kind moves key
 * files into the vault, deletes the plain copies now held there and reports name conflicts.
 */
public final class VaultCopyTask implements Transformer {
    //region Fields
    public final byte kind;
    /**
     * For kind 0, paths, vault and activity are LongBox targets, callback is a Pair, existingNames
     * is the next DownloadTask and names is a Counter. Otherwise they hold the VaultPaths,
     * Transformer, Activity, Vault, set of vault key names and list of key names.
     */
    public Object paths;
    public Object callback;
    public Object activity;
    public Object vault;
    public Object existingNames;
    public Serializable names;
    //endregion

    //region Initialization
    public VaultCopyTask(final byte kind) {
        this.kind = kind;
    }
    //endregion

    //region Transformation
    @Override
    public Object transform(Object value) {
        switch (kind) {
            case 0 -> {
                Counter counter = (Counter) this.names;
                LongBox firstValue = (LongBox) this.paths;
                Pair pair = (Pair) this.callback;
                LongBox firstPart = (LongBox) this.vault;
                LongBox secondPart = (LongBox) this.activity;
                DownloadTask next = (DownloadTask) this.existingNames;
                Long bytes = (long) value;
                // The counter persists across calls: the first call sets firstValue and the second
                // copies pair's halves when pair is not null, so with a counter starting at 0,
                // later calls only forward.
                if (++counter.count == 1) {
                    firstValue.value = bytes;
                }
                if (counter.count == 2 && pair != null) {
                    firstPart.value = ((Number) pair.first).longValue();
                    secondPart.value = ((Number) pair.second).longValue();
                }
                // Every value, including the first two, is passed on and next's result is
                // returned.
                return next.transform(bytes);
            }
            default -> {
                ArrayList<String> names = (ArrayList<String>) this.names;
                VaultPaths paths = (VaultPaths) this.paths;
                Vault vault = (Vault) this.vault;
                Activity activity = (Activity) this.activity;
                Transformer callback = (Transformer) this.callback;
                Set<String> existingNames = (Set<String>) this.existingNames;
                byte[] secret = (byte[]) value;
                ArrayList<String> conflicts = new ArrayList<>();
                ArrayList<String> identical = new ArrayList<>();
                ArrayList<Pair> pending = new ArrayList<>();
                try {
                    for (String name : names) {
                        // The permissions of each public key file, and then of the key directory,
                        // are restricted before any key is read.
                        VaultPaths.restrictPermissions(new File(paths.keyDir, name + ".pub"));
                    }
                    VaultPaths.restrictPermissions(paths.keyDir);
                    ArrayList<String> entries = new ArrayList<>();
                    // entries keeps only names already in the vault, in the order of names, so
                    // readEntries and the loop below see the same order.
                    for (String name : names) {
                        if (existingNames.contains(name)) {
                            entries.add(name);
                        }
                    }
                    ArrayList<byte[]> existingKeys = vault.readEntries(secret, entries);
                    try {
                        int index = 0;
                        for (String name : entries) {
                            // index advances even when the disk file is missing, keeping
                            // existingKeys.get(index) aligned with entries; a missing file is
                            // neither identical nor a conflict, so nothing is deleted for it.
                            byte[] key = VaultFiles.read(paths, name);
                            if (key != null) {
                                // Equal bytes mean the vault already holds this key, so the local
                                // file can go; differing bytes are a name conflict and the file is
                                // kept.
                                if (Arrays.equals(existingKeys.get(index), key)) {
                                    identical.add(name);
                                } else {
                                    conflicts.add(name);
                                }
                                Arrays.fill(key, (byte) 0);
                            }
                            index++;
                        }
                    } finally {
                        // The vault copies are wiped whether the comparison finished or threw.
                        for (byte[] key : existingKeys) {
                            ByteArrays.wipe(key);
                        }
                    }
                    ArrayList<String> fresh = new ArrayList<>();
                    for (String name : names) {
                        if (!existingNames.contains(name)) {
                            fresh.add(name);
                        }
                    }
                    // Names not in the vault are read from disk and queued for addEntries; files
                    // that read as null are left out.
                    for (String name : fresh) {
                        byte[] key = VaultFiles.read(paths, name);
                        if (key != null) {
                            pending.add(new Pair(name, key));
                        }
                    }
                    vault.addEntries(secret, pending);
                    ArrayList<String> staged = new ArrayList<>(IterableUtils.sizeOrDefault(pending));
                    for (Pair entry : pending) {
                        staged.add((String) entry.first);
                    }
                    // Newly added names join identical so their local files are deleted too.
                    identical.addAll(staged);
                } catch (IOException e) {
                    String message = activity.getString(R.string.vault_error, e.getMessage());
                    SshConfigUtils.showToast(activity, message);
                    callback.transform(false);
                    return Unit.INSTANCE;
                } catch (GeneralSecurityException e) {
                    String message = activity.getString(R.string.vault_error, e.getMessage());
                    SshConfigUtils.showToast(activity, message);
                    callback.transform(false);
                    return Unit.INSTANCE;
                } finally {
                    // The key bytes queued for the vault are wiped on every exit, after addEntries
                    // or after a failure.
                    for (Pair pair : pending) {
                        ByteArrays.wipe((byte[]) pair.second);
                    }
                }
                // The plain copies are now held by the vault.
                for (String name : identical) {
                    new File(paths.keyDir, name).delete();
                }
                // For example, with names a, b and c, a and b in the vault, a equal on disk and b
                // different, identical is a and c and conflicts is b. Files a and c are deleted,
                // the message lists b and callback gets false.
                if (!conflicts.isEmpty()) {
                    String message = activity.getString(R.string.vault_name_taken,
                            IterableUtils.joinToString(conflicts, ", ", null, null, 62));
                    SshConfigUtils.showMessage(activity, message);
                    callback.transform(false);
                } else {
                    callback.transform(true);
                }
                return Unit.INSTANCE;
            }
        }
    }
    //endregion
}
