/*
 * Holds one step of a file transfer in untyped fields that each path casts to its own types, so
 * callers must fill the fields to match the kind and method they use. copyFiles checks any saved
 * resume state, stats the remote file, reports its size, may reopen a partial local document, and
 * streams the download. On an expected error it either saves resume state, releases the old state,
 * or deletes the target. transform with kind 0 starts a key import on a background thread. Other
 * kinds throttle progress updates to the UI thread and return whether the transfer should
 * continue.
 */
package unnamed;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The untyped fields mean different things for each use. kind 0 starts a key import, other kinds
 * report transfer progress, and copyFiles runs a download.
 */
public final class DownloadTask implements Transformer, FileCopyStep {
    public Object host;
    public Object source;
    public Object sink;
    public Object label;
    public Object target;
    public Object uri;
    private final byte kind;
    /**
     * In copyFiles, whether the transfer may be resumed later; in kind 0, passed on to the import
     * task; otherwise, passed to the progress updater as rawValues.
     */
    public boolean flag;

    public DownloadTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void copyFiles(Transformer onProgress, Task isCancelled, Transformer setTotal) throws IOException {
        // target is the earlier saved state, or null for a fresh download; sink holds the remote
        // path and label the session name, which may be null.
        DownloadSource resume = (DownloadSource) this.target;
        FilesActivity activity = (FilesActivity) this.host;
        Uri localUri = (Uri) this.uri;
        SftpClient client = (SftpClient) this.source;
        String remotePath = (String) this.sink;
        String sessionName = (String) this.label;
        boolean resumable = this.flag;
        // Both holders are shared with the progress callback built below; reopened ends up holding
        // a Pair of the reopened output stream and its byte offset.
        BooleanHolder outputOpened = new BooleanHolder();
        Regex reopened = new Regex();
        DownloadSource info = null;
        try {
            if (resume != null) {
                long size = resume.localSize;
                // A negative saved localSize skips the check; otherwise the document's current
                // size and modification pair must equal the saved pair, e.g. saved (4096, t)
                // against a stat of (4100, t) aborts with the resume_changed message.
                if (size >= 0) {
                    Pair stat = SshConfigUtils.statDocument(activity, localUri);
                    if (!SshConfigUtils.equalsNullable(stat, new Pair(size, resume.localModified))) {
                        throw new IOException(activity.getString(R.string.resume_changed));
                    }
                }
            }
            FileStat remoteStat = client.stat(remotePath);
            Long remoteSize = remoteStat.size;
            // A missing remote size is reported as -1, both to setTotal and in the saved info.
            long total = remoteSize != null ? remoteSize : -1L;
            setTotal.transform(total);
            // info starts with a local size of -1 and a local time of 0; the failure path fills in
            // the real local stat.
            info = new DownloadSource(remotePath, localUri, remoteSize != null ? remoteSize : -1L, remoteStat.lastModified, -1L, 0L);
            // The partial file is reused only if the saved remote size and modification time equal
            // the current ones; otherwise reopened stays null.
            if (resume != null && remoteSize != null && remoteSize == resume.remoteSize && KotlinUtils.equalsNullable(remoteStat.lastModified, resume.remoteModified)) {
                reopened.value = activity.openResumeStream(resume);
            }
            ProgressCallback callback = new ProgressCallback((byte) 2);
            callback.activity = activity;
            callback.uri = localUri;
            callback.resume = resume;
            callback.reopened = reopened;
            callback.opened = outputOpened;
            Pair resumed = (Pair) reopened.value;
            // The download starts at the offset stored in the second element of the reopened pair,
            // e.g. 1048576 after one partial megabyte, or at 0 when nothing was reopened.
            client.download(remotePath, callback, resumed != null ? ((Number) resumed.second).longValue() : 0L, onProgress);
            // Only a download that finishes without throwing reaches this discard.
            activity.discardTransfer(sessionName, resume);
        } catch (Exception cause) {
            // Errors not classed as expected are rethrown before any cleanup, though the finally
            // block still runs.
            if (!SshConfigUtils.isExpectedError(cause)) {
                throw cause;
            }
            // If the output was never marked opened, a stream that was reopened for resume is
            // closed here.
            if (!outputOpened.enabled && reopened.value != null) {
                OutputStream fileOut = (OutputStream) ((Pair) reopened.value).first;
                if (fileOut != null) {
                    fileOut.close();
                }
            }
            // Resuming needs a session name, permission on the document, a client that supports it, and no true
            // answer from isCancelled.
            boolean canResume = sessionName != null && resumable && client.supportsResume() && !((Boolean) isCancelled.execute()).booleanValue();
            // When the output was opened, the partial state is saved so a later run can check it. The local
            // size is -1 and the second stat value 0 when the local file cannot be queried.
            if (canResume && outputOpened.enabled) {
                // info is still null if the failure came before it was built, and then there is
                // nothing to save.
                if (info == null) {
                    throw cause;
                }
                Uri tempLocalUri = info.localUri;
                Pair localStat = SshConfigUtils.statDocument(activity, tempLocalUri);
                String tempRemotePath = info.remotePath;
                long tempSize = info.remoteSize;
                Long tempModified = info.remoteModified;
                long tempLocalSize = localStat != null ? ((Number) localStat.first).longValue() : -1L;
                ResumeStore.storeEntry(activity, sessionName, new DownloadSource(tempRemotePath, tempLocalUri, tempSize, tempModified, tempLocalSize, localStat != null ? ((Number) localStat.second).longValue() : 0L));
            } else if (canResume && resume != null) {
                // When no new output was opened but there was earlier state, that entry is
                // released only if the store reports it as releasable.
                if (ResumeStore.isReleasable(activity, sessionName, resume)) {
                    ResumeStore.releaseEntry(activity, resume);
                }
            } else {
                // The target document is kept if the output was never opened and either a resume was in progress
                // or it cannot be deleted. In every other case it is deleted.
                if (!outputOpened.enabled && (resume != null || !SshConfigUtils.isEmptyDocument(activity, localUri))) {
                    if (resume != null) {
                        ResumeStore.releaseEntry(activity, resume);
                    }
                } else {
                    KotlinUtils.deleteDocument(activity, localUri);
                }
                // The transfer record is discarded only on this path; both resume branches keep
                // it.
                activity.discardTransfer(sessionName, resume);
            }
            // Each expected error is rethrown once its cleanup is done.
            throw cause;
        } finally {
            // Runs on success and on failure: URI grants are released only for resumable
            // transfers, and the session's pending marker is forgotten whenever a resume was
            // attempted.
            if (resumable) {
                ResumeStore.releaseUris(activity, SshConfigUtils.toSingletonList(localUri), true);
            }
            if (sessionName != null && resume != null) {
                ResumeStore.forgetPending(sessionName);
            }
        }
    }

    @Override
    public final Object transform(Object input) {
        switch (this.kind) {
            case 0:
                // Kind 0 hands the fields, the passphrase and a progress dialog to a
                // FileImportTask, then starts it on a thread named import and returns at once.
                char[] passphrase = (char[]) input;
                passphrase.getClass();
                MainActivity activity = (MainActivity) this.target;
                AlertDialog dialog = SshConfigUtils.showProgressDialog(activity, R.string.importing);
                FileImportTask task = new FileImportTask((byte) 0);
                task.activity = activity;
                task.uri = (Uri) this.uri;
                task.passphrase = passphrase;
                task.flag = this.flag;
                task.paths = (VaultPaths) this.host;
                task.dialog = dialog;
                task.vault = (Vault) this.source;
                task.action = (ActivityAction) this.sink;
                task.listener = (ActivityTask) this.label;
                IoUtils.startThread("import", task, 23);
                return Unit.INSTANCE;
            default:
                LongBox lastUpdateNanos = (LongBox) this.target;
                AtomicLong totalBytes = (AtomicLong) this.uri;
                FilesActivity activity2 = (FilesActivity) this.host;
                AtomicBoolean cancelled = (AtomicBoolean) this.source;
                ProgressBar progressBar = (ProgressBar) this.sink;
                TextView statusText = (TextView) this.label;
                boolean rawValues = this.flag;
                long transferredBytes = ((Number) input).longValue();
                long currentNanos = System.nanoTime();
                // Updates are limited to one per 200 ms (200000000 ns): a call 150 ms after the
                // last update posts nothing, while one at 250 ms posts and resets the timestamp.
                if (currentNanos - lastUpdateNanos.value > 200000000) {
                    lastUpdateNanos.value = currentNanos;
                    long knownTotal = totalBytes.get();
                    TransferProgressUpdater updater = new TransferProgressUpdater();
                    updater.activity = activity2;
                    updater.progressBar = progressBar;
                    updater.statusText = statusText;
                    updater.transferred = transferredBytes;
                    updater.total = knownTotal;
                    updater.rawValues = rawValues;
                    activity2.runOnUiThread(updater);
                }
                // Returns true while the shared cancel flag is unset, including calls that skipped
                // the UI update.
                return Boolean.valueOf(!cancelled.get());
        }
    }
}
