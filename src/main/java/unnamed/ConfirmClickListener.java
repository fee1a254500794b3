/*
 * Click handler for the transfer dialog's cancel button, sharing the cancelled flag with the
 * running transfer.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Cancel button of a transfer dialog: it only raises the flag that the transfer polls, and the
 * dialog closes once the transfer has stopped.
 */
public final class ConfirmClickListener implements View.OnClickListener {
    public AtomicBoolean cancelled;
    public AlertDialog dialog;

    @Override
    public final void onClick(View view) {
        // The button is then disabled, so further presses do nothing while the transfer stops.
        this.cancelled.set(true);
        // The negative button is the one this listener sits on.
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
    }
}
