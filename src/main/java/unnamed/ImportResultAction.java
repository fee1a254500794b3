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
        task.entries = records;
        task.configCheck = appliedConfig;
        task.activity = activity;
        task.errorMessage = message;
        task.paths = store;
        task.vault = vault;
        task.replace = keepExisting;
        task.importedConfig = importedConfig;
        task.collisions = collisions;
        task.keysInUse = onDone;
        task.callback = onOverwriteNeeded;
        task.run();
    }
}
