/*
 * Exports the vault to a URI once a password has been entered. Kind 0 takes the password. With no
 * vault keys it exports at once without a secret. Otherwise it asks VaultFiles.unlock, with a
 * reason string, to unlock the vault, passing a BackgroundTask kind 0 and an ExportTask kind 1
 * that carry the same password and URI. Kind 1 receives the unlocked secret and exports with it.
 */
package unnamed;

import android.net.Uri;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;
import java.util.List;

public final class ExportTask implements Transformer {
    public MainActivity activity;
    public VaultPaths paths;
    public Vault vault;
    public Uri uri;
    public Object data;
    public final byte kind;

    public ExportTask(byte kind) {
        this.kind = kind;
    }

    @Override // unnamed.Transformer
    public final Object transform(Object obj) {
        byte kind = this.kind;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                {
                    // The fields must already hold the activity, paths, vault, URI and, in data,
                    // the list of vault keys.
                    List vaultKeys = (List) this.data;
                    MainActivity activity = this.activity;
                    Vault vault = this.vault;
                    VaultPaths paths = this.paths;
                    Uri uri = this.uri;
                    char[] password = (char[]) obj;
                    // A null password fails here before any export starts.
                    password.getClass();
                    // An empty key list means there is nothing to unlock, so the secret passed to
                    // the export is null.
                    if (vaultKeys.isEmpty()) {
                        BackupCrypto.export(activity, paths, vault, password, uri, null);
                    } else {
                        String reason = activity.getString(R.string.export_reason);
                        reason.getClass();
                        BackgroundTask backgroundTask = new BackgroundTask((byte) 0);
                        backgroundTask.first = password;
                        backgroundTask.second = activity;
                        backgroundTask.third = uri;
                        VarHandle.storeStoreFence();
                        // The follow-up ExportTask keeps the password in data and waits for the
                        // secret this kind does not have yet.
                        ExportTask exportTask = new ExportTask((byte) 1);
                        exportTask.activity = activity;
                        exportTask.paths = paths;
                        exportTask.vault = vault;
                        exportTask.data = password;
                        exportTask.uri = uri;
                        VarHandle.storeStoreFence();
                        VaultFiles.unlock(activity, vault, reason, backgroundTask, null, null, null, exportTask, 56);
                    }
                    return unit;
                }
            default:
                {
                    MainActivity activity = this.activity;
                    VaultPaths paths = this.paths;
                    Vault vault = this.vault;
                    // In this kind data holds the password, not the key list that kind 0 keeps
                    // there.
                    char[] password = (char[]) this.data;
                    Uri uri = this.uri;
                    byte[] secret = (byte[]) obj;
                    secret.getClass();
                    BackupCrypto.export(activity, paths, vault, password, uri, secret);
                    return unit;
                }
        }
    }
}
