/*
 * Task that builds one message from the download counters and errors, then shows it on the
 * activity as a toast or a dialog. A single newline follows the count, and a blank line comes
 * before each error section.
 */
package unnamed;

import android.content.res.Resources;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

/**
 * Reports a finished download of several files: how many were copied, how many were skipped as
 * not regular files, the per-file errors and the error that ended the copy, if any.
 */
public final class DownloadSummaryCallback implements Task {
    public final byte kind;
    public FilesActivity activity;
    public Counter count;
    public Counter failures;
    public PacketReader errors;
    public Regex failure;

    public DownloadSummaryCallback(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        FilesActivity activity = this.activity;
        Resources resources = activity.getResources();
        int copied = this.count.count;
        StringBuilder message = new StringBuilder(
                resources.getQuantityString(R.plurals.downloaded_count, copied, copied));
        // failures counts files skipped as not regular; its line appears only when positive.
        int skipped = this.failures.count;
        if (skipped > 0) {
            message.append('\n').append(resources.getQuantityString(R.plurals.skipped_not_files, skipped, skipped));
        }
        // An empty string means no per-file errors.
        String errors = activity.formatErrors(this.errors);
        if (errors.length() != 0) {
            message.append("\n\n").append(errors);
        }
        Object stopped = this.failure.value;
        if (stopped != null) {
            // files_failed is formatted with the stored failure object.
            message.append("\n\n").append(activity.getString(R.string.files_failed, stopped));
        }
        // A plain success is a toast; anything else stays up until read.
        if (skipped == 0 && errors.length() == 0 && stopped == null) {
            // For example, 3 copied with nothing skipped or failed gives just the counted line as
            // a toast.
            SshConfigUtils.showToast(activity, message.toString());
        } else {
            SshConfigUtils.showMessage(activity, message.toString());
        }
        return Unit.INSTANCE;
    }
}
