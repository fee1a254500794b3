/*
 * Shows one of two dialogs about a named key in a KeysActivity, chosen by the kind byte: 0 opens a
 * rename dialog with a single-line text field, and any other value asks to confirm a deletion. The
 * activity and keyName fields must both be set before execute runs. Each branch returns
 * Unit.INSTANCE as soon as the dialog is shown, and the follow-up depends on the click handler it
 * attaches.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

public final class KeyDialogTask implements Task {
    public final byte kind;

    public KeyDialogTask(byte kind) {
        this.kind = kind;
    }

    public KeysActivity activity;
    public String keyName;

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0: {
                final var activity = this.activity;
                final var keyName = this.keyName;
                final EditText nameInput = SshConfigUtils.createSingleLineEditText(activity, keyName);
                final var dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.rename_key)
                    .setView(SshConfigUtils.createVerticalLayout(activity, nameInput))
                    .setPositiveButton(R.string.rename, null)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                // The positive button exists only after show(), and a listener set on it
                // directly stops the dialog from closing by itself, so the handler can check the
                // name first.
                final View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Kind 1 selects the handler's behaviour; it receives the field, the original key
                // name as extra, the dialog and the activity.
                final var handler = new DialogClickHandler((byte) 1);
                handler.input = nameInput;
                handler.extra = keyName;
                handler.dialog = dialog;
                handler.owner = activity;
                button.setOnClickListener(handler);
                return Unit.INSTANCE;
            }
            default: {
                final var activity = this.activity;
                final var keyName = this.keyName;
                final var builder = new AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.delete_key, keyName));
                // This listener goes through setPositiveButton instead of being attached to the
                // button directly, so the dialog closes on its own after the click, unlike the
                // rename dialog.
                final var listener = new KeyDialogClickListener((byte) 1);
                listener.activity = activity;
                listener.keyName = keyName;
                builder.setPositiveButton(R.string.delete, listener)
                    .setNegativeButton(R.string.cancel, null)
                    .show();
                return Unit.INSTANCE;
            }
        }
    }
}
