package unnamed;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.invoke.VarHandle;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class FileImportTask implements Task {
    public final byte kind;
    public Object activity;
    public Object uri;
    public Serializable passphrase;
    public Object session;
    public Object dialog;
    public Object settings;
    public Object target;
    public Object listener;
    public boolean keepExisting;
    public boolean flag;
    public VaultPaths paths;
    public Vault vault;
    public ActivityAction action;

    public FileImportTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        // DownloadTask sets keepExisting, session, settings and target as flag, paths, vault and action
        if (paths != null) {
            keepExisting = flag;
            session = paths;
            settings = vault;
            target = action;
        }
        try {
            switch (kind) {
                case 0: {
                    MainActivity mainActivity = (MainActivity) activity;
                    Uri resolvedUri = (Uri) uri;
                    char[] passphraseChars = (char[]) passphrase;
                    boolean keepExisting = this.keepExisting;
                    VaultPaths db = (VaultPaths) session;
                    AlertDialog progress = (AlertDialog) dialog;
                    Vault backupController = (Vault) settings;
                    ActivityAction onDone = (ActivityAction) target;
                    ActivityTask onOverwriteNeeded = (ActivityTask) listener;
                    Regex importedRecords = new Regex();
                    Regex importedConfig = new Regex();
                    Regex importedCollisions = new Regex();
                    Regex appliedConfig = new Regex();
                    String statusMessage;
                    try {
                        InputStream inputStream = mainActivity.getContentResolver().openInputStream(resolvedUri);
                        if (inputStream == null) {
                            throw new IOException(mainActivity.getString(R.string.error_cannot_open));
                        }

                        byte[] ciphertext;
                        try {
                            // Reads one byte past the limit so that oversized files can be detected
                            ciphertext = inputStream.readNBytes(16777217);
                        } catch (Throwable e) {
                            SshConfigUtils.closeResource(inputStream, e);
                            throw e;
                        }
                        inputStream.close();

                        if (ciphertext.length > 16777216) {
                            throw new IOException(mainActivity.getString(R.string.error_too_large));
                        }

                        byte[] header = BackupCrypto.HEADER;
                        List entries = BackupCrypto.parseEntries(BackupCrypto.decrypt(ciphertext, passphraseChars));
                        try {
                            if (!keepExisting) {
                                if (!entries.isEmpty()) {
                                    int size = entries.size();
                                    int index = 0;
                                    while (index < size) {
                                        BackupEntry entry = (BackupEntry) entries.get(index);
                                        index++;
                                        if (entry.type == 102 && SshConfigUtils.equalsNullable(entry.name, "config")) {
                                            UiAction hideProgress = new UiAction((byte) 0);
                                            hideProgress.target = progress;
                                            VarHandle.storeStoreFence();
                                            mainActivity.runOnUiThread(hideProgress);
                                            ImportedConfig config = BackupCrypto.importConfig(db, entries);
                                            if (config != null) {
                                                appliedConfig.value = SshConfigHelper.runConfigCheck(db, config.text, config.hosts, config.present, config.alwaysReportHosts);
                                            }
                                            importedConfig.value = config;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (!keepExisting) {
                                importedCollisions.value = BackupCrypto.findCollisions(db, entries);
                            }

                            importedRecords.value = entries;
                        } catch (Exception e) {
                            if (e instanceof IOException) {
                                // Wipe the decrypted entry data before passing the failure on
                                int size = entries.size();
                                int index = 0;
                                while (index < size) {
                                    BackupEntry entry = (BackupEntry) entries.get(index);
                                    index++;
                                    ByteArrays.wipe(entry.data);
                                }
                            }
                            throw e;
                        }
                        statusMessage = null;
                    } catch (Exception e) {
                        if (e instanceof GeneralSecurityException) {
                            statusMessage = mainActivity.getString(R.string.wrong_passphrase);
                        } else {
                            if (!SshConfigUtils.isExpectedError(e)) {
                                throw e;
                            }

                            statusMessage = e.getMessage();
                        }
                    } finally {
                        Arrays.fill(passphraseChars, 0, passphraseChars.length, '\u0000');
                    }

                    VaultRestoreTask task = new VaultRestoreTask();
                    task.progressDialog = progress;
                    task.entries = importedRecords;
                    task.configCheck = appliedConfig;
                    task.activity = mainActivity;
                    task.errorMessage = statusMessage;
                    task.paths = db;
                    task.vault = backupController;
                    task.replace = keepExisting;
                    task.importedConfig = importedConfig;
                    task.collisions = importedCollisions;
                    task.keysInUse = onDone;
                    task.callback = onOverwriteNeeded;
                    VarHandle.storeStoreFence();
                    mainActivity.runOnUiThread(task);
                    return Unit.INSTANCE;
                }

                default: {
                    FileCopyStep copyStep = (FileCopyStep) activity;
                    LongBox lastUpdate = (LongBox) uri;
                    AtomicLong totalBytes = (AtomicLong) passphrase;
                    FilesActivity filesActivity = (FilesActivity) session;
                    AtomicBoolean cancelled = (AtomicBoolean) dialog;
                    ProgressBar progressBar = (ProgressBar) settings;
                    TextView statusLabel = (TextView) target;
                    boolean rawValues = keepExisting;
                    SshSession sshSession = (SshSession) listener;
                    DownloadTask onProgress = new DownloadTask((byte) 2);
                    onProgress.target = lastUpdate;
                    onProgress.uri = totalBytes;
                    onProgress.host = filesActivity;
                    onProgress.source = cancelled;
                    onProgress.sink = progressBar;
                    onProgress.label = statusLabel;
                    onProgress.flag = rawValues;
                    VarHandle.storeStoreFence();
                    BackgroundTask isCancelled = new BackgroundTask((byte) 2);
                    isCancelled.first = cancelled;
                    isCancelled.second = sshSession;
                    isCancelled.third = filesActivity;
                    VarHandle.storeStoreFence();
                    ActivityHolder setTotal = new ActivityHolder((byte) 3);
                    setTotal.value = totalBytes;
                    VarHandle.storeStoreFence();
                    copyStep.copyFiles(onProgress, isCancelled, setTotal);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
