/*
 * Clears the activity's activeDialog when the cancelled dialog is the one it still holds.
 */
package unnamed;

import android.content.DialogInterface;

import it.ixtaria.rassh.FilesActivity;

/**
 * A transfer dialog that is cancelled is no longer the one onDestroy must dismiss.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    public FilesActivity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Identity check: a newer dialog already stored there stays tracked.
        if (this.activity.activeDialog == dialog) {
            this.activity.activeDialog = null;
        }
    }
}
