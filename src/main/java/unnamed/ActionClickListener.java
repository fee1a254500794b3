/*
 * Reacts to a dialog button by running one of three actions, chosen once by the kind given to the
 * constructor. The creator fills the public fields before the dialog is shown, and which button
 * was pressed is never consulted.
 */
package unnamed;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

/**
 * Dialog button handler; the kind selects the action. Kind 0 discards the interrupted transfer
 * target stored under the session name text; kind 1 deletes the entry target in the folder text;
 * kind 2 copies the public key title of the key named keyText.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public Activity activity;
    public String text;
    public Object target;
    public String keyText;
    public String title;

    public ActionClickListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Kind 0 needs target to be an IoUtils, otherwise the cast throws ClassCastException.
            case 0 -> ResumeStore.cancelEntry(this.activity, this.text, (IoUtils) this.target);
            case 1 -> {
                FilesActivity activity = (FilesActivity) this.activity;
                SftpClient client = activity.getSession();
                // Without an open SFTP session the click does nothing and no task is started.
                if (client == null) {
                    return;
                }
                // The deletion runs through FilesActivity.runTask, and the callback gets the
                // folder text as its path.
                BackgroundTask task = new BackgroundTask((byte) 3);
                task.first = client;
                task.second = this.target;
                task.third = this.text;
                FilesCallback callback = new FilesCallback((byte) 2);
                callback.activity = activity;
                callback.path = this.text;
                FilesActivity.runTask(activity, task, callback);
            }
            case 2 -> {
                // The public key (target) goes to the clipboard, labelled with the key's name.
                ClipboardManager clipboard = this.activity.getSystemService(ClipboardManager.class);
                // The clip's label is keyText and the copied text is title.
                clipboard.setPrimaryClip(ClipData.newPlainText(this.keyText, this.title));
                SshConfigUtils.showToast(this.activity, this.activity.getString(R.string.copied));
            }
            // Only kinds 0 to 2 exist; any other kind fails on the first click.
            default -> throw new IllegalStateException("kind " + kind);
        }
    }
}
