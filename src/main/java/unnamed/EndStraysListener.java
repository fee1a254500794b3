/*
 * Dialog click handler that hands the stray list, the activity and the pending unlock task to a
 * background thread.
 */
package unnamed;

import android.content.DialogInterface;

import it.ixtaria.rassh.MainActivity;

import java.util.List;

/**
 * Kind 5 is the "End" button of the stray-process prompt: the listed processes are killed off the
 * UI thread, and the check then runs again.
 */
public final class EndStraysListener implements DialogInterface.OnClickListener {
    public List strays;
    public MainActivity activity;
    public VaultUnlockTask unlockTask;
    public final byte kind;

    public EndStraysListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Runs on a new thread, so the UI thread never waits for the processes to end.
        BackgroundTask task = new BackgroundTask((byte) 8);
        task.first = strays;
        task.second = activity;
        task.third = unlockTask;
        IoUtils.startThread("end-strays", task, 23);
    }
}
