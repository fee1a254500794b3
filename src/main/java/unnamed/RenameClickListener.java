/*
 * Handles the confirm button of a file rename dialog. It checks the typed name, closes the dialog,
 * and starts a RenameRequest through FilesActivity.runTask, with a FilesCallback for the same
 * directory.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;

public final class RenameClickListener implements View.OnClickListener {
    public AlertDialog dialog;
    public FilesActivity activity;
    public EditText nameInput;
    public SftpEntry entry;
    public String directory;
    public String originalName;

    @Override
    public final void onClick(View it) {
        var nameInput = this.nameInput;
        var originalName = this.originalName;
        var dialog = this.dialog;
        var activity = this.activity;
        var entry = this.entry;
        var target = this.directory;
        // The raw text is compared before trimming, and an unchanged name just closes the dialog.
        if (KotlinUtils.equalsNullable(nameInput.getText().toString(), originalName)) {
            dialog.dismiss();
            return;
        }
        var name = StringUtils.trim(nameInput.getText().toString()).toString();
        // Rejects a name that is empty after trimming, contains a slash, or is "." or "..". The
        // dialog stays open showing the error.
        if (name.length() == 0 || StringUtils.containsChar(name, '/')
                || name.equals(".") || name.equals("..")) {
            nameInput.setError(activity.getString(R.string.error_file_name));
            return;
        }
        dialog.dismiss();
        var store = activity.getSession();
        // With no session the dialog is already closed and no rename is started.
        if (store == null) return;
        var task = new RenameRequest((byte) 1);
        task.newName = name;
        task.entry = entry;
        task.owner = activity;
        task.sftp = store;
        task.parent = target;
        // Publishes the task's fields before runTask can hand it to another thread.
        VarHandle.storeStoreFence();
        var callback = new FilesCallback((byte) 1);
        callback.activity = activity;
        callback.path = target;
        FilesActivity.runTask(activity, task, callback);
    }
}
