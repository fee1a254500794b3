/*
 * Shows the dialog that asks for an imported key's nickname, prefilled with name, on the thread
 * that runs this task. The positive button gets a DialogClickHandler of kind 2 carrying the
 * activity, the input, the dialog and uri. run ignores kind, and activity, uri and name must be
 * set before it runs.
 */
package unnamed;

import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;

import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

/** Kind 2 asks for the nickname of a key imported from uri, name being the document's name. */
public final class ImportTask implements Runnable {
    public final byte kind;
    public KeysActivity activity;
    public Uri uri;
    public String name;

    public ImportTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        KeysActivity activity = this.activity;
        // Showing a dialog for a destroyed activity fails on Android, so the task just returns.
        if (activity.isDestroyed()) {
            return;
        }
        EditText input = SshConfigUtils.createSingleLineEditText(activity, name);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.import_key)
                .setView(SshConfigUtils.createVerticalLayout(activity, input))
                .setPositiveButton(R.string.import_button, null)
                .setNegativeButton(R.string.cancel, null)
                .show();
        // Set on the button itself, so the dialog stays open while the name is refused.
        DialogClickHandler handler = new DialogClickHandler((byte) 2);
        handler.owner = activity;
        handler.input = input;
        handler.dialog = dialog;
        handler.extra = uri;
        // getButton returns the button only once the dialog has been shown, so this must follow
        // show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(handler);
    }
}
