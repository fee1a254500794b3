/*
 * Two-step runnable: the kind byte picks between posting to the UI thread and closing the dialog
 * there.
 */
package unnamed;

import android.app.AlertDialog;

import it.ixtaria.rassh.FilesActivity;

/**
 * Kind 0 runs on the executor after a transfer job and hands kind 1 to the main thread, behind the
 * job's result; kind 1 closes the transfer dialog, also after a failure or a cancel, and forgets it.
 */
public final class DialogShowTask implements Runnable {
    public final byte kind;
    public FilesActivity activity;
    public AlertDialog dialog;

    public DialogShowTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        FilesActivity activity = this.activity;
        if (this.kind == 0) {
            DialogShowTask next = new DialogShowTask((byte) 1);
            next.activity = activity;
            next.dialog = this.dialog;
            // This way dismiss and activeDialog are touched only on the main thread.
            activity.runOnUiThread(next);
        } else {
            this.dialog.dismiss();
            // Identity check as in CancelListener, so a newer dialog stays tracked.
            if (activity.activeDialog == this.dialog) {
                activity.activeDialog = null;
            }
        }
    }
}
