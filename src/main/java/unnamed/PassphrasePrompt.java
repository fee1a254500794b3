/*
 * Builds a passphrase dialog whose second widget depends on confirm: a repeat field when it is
 * set, otherwise a replace check box. The OK handler validates the input and passes the characters
 * to onPassphrase, while the cancel button and a dismissal both end in onCancel. Exactly one of
 * repeat and replace is non-null, and that is how the click handler tells which mode it is in.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import it.ixtaria.rassh.R;

/**
 * Asks for a backup's passphrase (twice when a backup is written) and hands it as a char[] to
 * onPassphrase (ExportTask 0 or DownloadTask 0); onCancel runs when the dialog is dismissed
 * instead. A restore also offers to replace the present keys and config (DownloadTask.flag).
 */
public final class PassphrasePrompt implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public AlertDialog dialog;
    public EditText input;
    public EditText repeat;
    public CheckBox replace;
    public Transformer onPassphrase;
    public Task onCancel;

    public static void show(Activity activity, int titleId, boolean confirm, Transformer onPassphrase, Task onCancel) {
        PassphrasePrompt prompt = new PassphrasePrompt();
        prompt.onPassphrase = onPassphrase;
        prompt.onCancel = onCancel;
        prompt.input = passwordField(activity, R.string.passphrase);
        View second;
        if (confirm) {
            second = prompt.repeat = passwordField(activity, R.string.passphrase_repeat);
        } else {
            second = prompt.replace = new CheckBox(activity);
            prompt.replace.setText(R.string.restore_replace);
        }
        prompt.dialog = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setView(SshConfigUtils.createVerticalLayout(activity, prompt.input, second))
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.cancel, prompt)
                .setOnCancelListener(prompt)
                .show();
        // OK gets a null listener in the builder and is rebound here after show(), because a
        // dialog button listener closes the dialog on every press; this View listener can keep the
        // dialog open after a failed check.
        prompt.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(prompt);
    }

    private static EditText passwordField(Activity activity, int hintId) {
        EditText field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setHint(hintId);
        return field;
    }

    @Override
    public void onClick(View view) {
        Editable text = input.getText();
        // An empty passphrase is refused with an error on the field, and the dialog stays open.
        if (text.length() == 0) {
            input.setError(input.getContext().getString(R.string.passphrase_empty));
            return;
        }
        // The match check runs only in confirm mode, and both entries must be equal character for
        // character.
        if (repeat != null && !text.toString().equals(repeat.getText().toString())) {
            repeat.setError(repeat.getContext().getString(R.string.passphrase_mismatch));
            return;
        }
        // The passphrase is copied into a char array, and the fields are cleared so the widgets no
        // longer show it.
        char[] passphrase = new char[text.length()];
        text.getChars(0, passphrase.length, passphrase, 0);
        text.clear();
        if (repeat != null) {
            repeat.getText().clear();
        }
        // In restore mode the check box state is written into the DownloadTask before transform
        // runs; this is the only way the replace choice reaches it.
        if (replace != null && onPassphrase instanceof DownloadTask) {
            ((DownloadTask) onPassphrase).flag = replace.isChecked();
        }
        // The dialog is dismissed before the callback runs, so a callback that opens another
        // dialog does so with this one already closed.
        dialog.dismiss();
        onPassphrase.transform(passphrase);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The cancel button shares the onCancel path with a back press or an outside tap.
        onCancel(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel may be null, in which case a dismissal does nothing more.
        if (onCancel != null) {
            onCancel.execute();
        }
    }
}
