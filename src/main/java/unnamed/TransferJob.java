/*
 * Runs a file transfer by copying its fields one for one into a new FileImportTask of kind 1 and
 * executing that task, so both the work and its result come from FileImportTask. Every field must
 * be set before execute is called, because they are only read at that moment.
 */
package unnamed;

import android.widget.ProgressBar;
import android.widget.TextView;

import it.ixtaria.rassh.FilesActivity;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The body of a transfer dialog's job: runs copier with progress shown in progressBar and
 * statusView, stopping once cancelled is set or the session stops (FileImportTask's files kind).
 */
public final class TransferJob implements Task {
    public final byte kind;
    public FileCopyStep copier;
    public Object lastUpdate;
    public AtomicLong total;
    public FilesActivity activity;
    public AtomicBoolean cancelled;
    public ProgressBar progressBar;
    public TextView statusView;
    public boolean rawValues;
    public SshSession session;

    public TransferJob(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        // Each call builds a fresh task, so no state carries over between runs, and the task's
        // result is returned unchanged.
        FileImportTask job = new FileImportTask((byte) 1);
        job.activity = this.copier;
        job.uri = this.lastUpdate;
        job.passphrase = this.total;
        job.session = this.activity;
        job.dialog = this.cancelled;
        job.settings = this.progressBar;
        job.target = this.statusView;
        job.keepExisting = this.rawValues;
        job.listener = this.session;
        return job.execute();
    }
}
