/*
 * Routes a dialog click to VaultFiles.handleVault with the stored vault, activity and callback;
 * the mode fixed at construction is the only thing that decides the boolean argument.
 */
package unnamed;

import android.content.DialogInterface;

import it.ixtaria.rassh.MainActivity;

/**
 * Buttons of the prompt to move keys into the vault. Mode 0 passes true to handleVault, and any
 * other mode passes false. All other arguments are the same.
 */
public final class MoveToVaultListener implements DialogInterface.OnClickListener {
    public ActivityAction callback;
    public MainActivity activity;
    public final byte mode;
    public Vault vault;

    public MoveToVaultListener(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The which argument is ignored, so the listener behaves the same whichever button it is
        // attached to.
        switch (this.mode) {
            case 0:
                VaultFiles.handleVault(this.vault, this.activity, this.callback, true);
                return;
            default:
                VaultFiles.handleVault(this.vault, this.activity, this.callback, false);
                return;
        }
    }
}
