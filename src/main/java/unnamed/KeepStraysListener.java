/*
 * Runs the stored unlock task directly in the click callback and ignores kind, dialog and which;
 * unlockTask must be set first.
 */
package unnamed;

import android.content.DialogInterface;

/**
 * Kind 2 is the "Keep" button of the stray-process prompt: the vault is unlocked regardless.
 */
public final class KeepStraysListener implements DialogInterface.OnClickListener {
    public VaultUnlockTask unlockTask;
    public final byte kind;

    public KeepStraysListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The result of execute is discarded.
        unlockTask.execute();
    }
}
