/*
 * Any click on this button hands the shared state and task to VaultFiles.finishAuth, whichever
 * button it was.
 */
package unnamed;

import android.content.DialogInterface;

/** The biometric prompt's cancel button: the same path as a cancel (BiometricUnlockCallback). */
public final class PromptCancelListener implements DialogInterface.OnClickListener {
    public BooleanHolder state;
    public Task task;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        VaultFiles.finishAuth(state, task);
    }
}
