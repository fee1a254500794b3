package unnamed;

import it.ixtaria.rassh.MainActivity;

import java.util.ArrayList;
import java.util.List;

/** Runs the vault transfer once the vault secret is available. */
public final class VaultTransferTask implements Transformer {
    //region Public API
    @Override
    public Object transform(final Object value) {
        // The value is the vault secret as bytes and is passed on unchanged. Every field must be
        // set before this runs.
        BackupCrypto.restoreAll(
            replace, activity, paths, vault, files, occupiedNames, hasVaultKey, mergedConfig, configPaths, callback, (byte[]) value);
        return Unit.INSTANCE;
    }
    //endregion

    //region Fields
    public MainActivity activity;
    public boolean hasVaultKey;
    public boolean replace;
    public VaultPaths paths;
    public ActivityTask callback;
    public ImportedConfig mergedConfig;
    public PathSelection configPaths;
    public List files;
    public Vault vault;
    public ArrayList<String> occupiedNames;
    //endregion
}
