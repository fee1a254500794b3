package unnamed;

import android.app.AlertDialog;

import it.ixtaria.rassh.MainActivity;

/** The import's name of VaultRestoreTask: hands its results over under that task's names. */
public final class ImportResultAction implements Runnable {
    public AlertDialog dialog;
    public Regex records;
    public Regex appliedConfig;
    public MainActivity activity;
    public String message;
    public VaultPaths store;
    public Vault vault;
    public boolean keepExisting;
    public Regex importedConfig;
    public Regex collisions;
    public ActivityAction onDone;
    public ActivityTask onOverwriteNeeded;

    @Override
    public final void run() {
        VaultRestoreTask task = new VaultRestoreTask();
        task.progressDialog = dialog;
        task.listResult = records;
        task.keyResult = appliedConfig;
        task.activity = activity;
        task.backupName = message;
        task.paths = store;
        task.vault = vault;
        task.usedDefaultKeys = keepExisting;
        task.fallbackResult = importedConfig;
        task.settingsResult = collisions;
        task.keySupplier = onDone;
        task.callback = onOverwriteNeeded;
        task.run();
    }
}
