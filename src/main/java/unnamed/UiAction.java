/*
 * A Runnable that dismisses the Dialog held in target. target must hold a Dialog before run is
 * called.
 */
package unnamed;

import android.app.Dialog;

/** Kind 0 closes the dialog in target (the import's progress dialog). */
public final class UiAction implements Runnable {
    public final byte kind;
    public Object target;

    public UiAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ((Dialog) target).dismiss();
    }
}
