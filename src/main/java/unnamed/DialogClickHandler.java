/*
 * Validates the name typed into a dialog and, on success, closes the dialog and starts one of four
 * actions chosen by kind: a FileUploadTask for a name in a remote directory, renaming a key,
 * importing a key from a Uri, or generating a key with ssh-keygen. The caller sets owner, input,
 * dialog and extra before the click, and extra's type depends on kind. When validation fails, the
 * error is shown on the input and the dialog stays open. Work objects are filled in field by field
 * and fenced before they are handed to the task runner, a new thread or the vault unlock.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.VarHandle;

/**
 * Confirm-button handler for the name dialogs of the files and keys screens; the kind selects the
 * action, {@code input} holds the typed name and {@code extra} the value the action needs.
 */
public final class DialogClickHandler implements View.OnClickListener {
    //region Initialization
    public DialogClickHandler(final byte kind) {
        this.kind = kind;
    }
    //endregion

    //region Callbacks
    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0 -> {
                EditText input = this.input;
                FilesActivity activity = (FilesActivity) this.owner;
                Dialog dialog = this.dialog;
                String directory = (String) this.extra;
                // Surrounding whitespace is trimmed first, so '  notes.txt ' is accepted as
                // 'notes.txt', while 'a/b', '.', '..' or a blank entry get the file-name error.
                String fileName = StringUtils.trim(input.getText().toString()).toString();
                if (fileName.length() == 0
                        || StringUtils.containsChar(fileName, '/')
                        || fileName.equals(".")
                        || fileName.equals("..")) {
                    input.setError(activity.getString(R.string.error_file_name));
                } else {
                    // The dialog closes before the session is fetched; if getSession returns null,
                    // nothing further happens and no error is shown.
                    dialog.dismiss();
                    SftpClient session = activity.getSession();
                    if (session != null) {
                        FileUploadTask task = new FileUploadTask((byte) 1);
                        task.target = activity;
                        task.session = session;
                        task.source = directory;
                        task.argument = fileName;
                        // The fence orders the task's field writes before any later store that
                        // publishes the task, so code reading it through that reference sees the
                        // fields set.
                        VarHandle.storeStoreFence();
                        FilesCallback callback = new FilesCallback((byte) 0);
                        callback.activity = activity;
                        callback.path = directory;
                        VarHandle.storeStoreFence();
                        // The callback gets the same directory, so completion handling refers to
                        // the directory the task was started for.
                        FilesActivity.runTask(activity, task, callback);
                    }
                }
            }
            case 1 -> {
                EditText input = this.input;
                String name = (String) this.extra;
                Dialog dialog = this.dialog;
                KeysActivity activity = (KeysActivity) this.owner;
                String newName = StringUtils.trim(input.getText().toString()).toString();
                // A name that is unchanged after trimming only closes the dialog, with no
                // validation or rename.
                if (SshConfigUtils.equalsNullable(newName, name)) {
                    dialog.dismiss();
                } else {
                    // validateName returns a message to show, or null when the name is acceptable.
                    String error = activity.validateName(newName);
                    if (error != null) {
                        input.setError(error);
                    } else {
                        try {
                            VaultPaths paths = activity.paths;
                            if (paths == null) {
                                SshConfigUtils.throwNotInitialized("paths");
                            }
                            // The config is prepared before the dialog closes, so an IOException
                            // here shows a toast and returns with the dialog still open for
                            // another try.
                            VaultPaths.prepareConfig(paths.config);
                        } catch (IOException e) {
                            String message = activity.getString(R.string.config_failed, e.getMessage());
                            SshConfigUtils.showToast(activity, message);
                            return;
                        }
                        dialog.dismiss();
                        // A key held in the vault is renamed through VaultFiles.unlock with the
                        // rename reason; the FileListTask carries the old name as primary and the
                        // new name as name. Keys outside the vault go straight to renameKey.
                        if (activity.vaultKeyNames().contains(name)) {
                            Vault vault = activity.vault;
                            if (vault == null) {
                                SshConfigUtils.throwNotInitialized("vault");
                            }
                            String reason = activity.getString(R.string.rename_reason);
                            FileListTask task = new FileListTask((byte) 3);
                            task.secondary = activity;
                            task.primary = name;
                            task.name = newName;
                            VarHandle.storeStoreFence();
                            VaultFiles.unlock(
                                    activity, vault, reason, null, null, null, null, task, 60);
                        } else {
                            activity.renameKey(name, newName, null);
                        }
                    }
                }
            }
            case 2 -> {
                EditText input = this.input;
                KeysActivity activity = (KeysActivity) this.owner;
                Dialog dialog = this.dialog;
                Uri uri = (Uri) this.extra;
                // Case 2 imports the key at the Uri held in extra under the trimmed nickname.
                String nickname = StringUtils.trim(input.getText().toString()).toString();
                String error = activity.validateName(nickname);
                if (error != null) {
                    input.setError(error);
                } else {
                    dialog.dismiss();
                    // The BackgroundTask gets the activity, the nickname and the Uri, and runs on
                    // a new thread named import-key rather than on the click thread.
                    BackgroundTask task = new BackgroundTask((byte) 6);
                    task.first = activity;
                    task.third = uri;
                    task.second = nickname;
                    VarHandle.storeStoreFence();
                    IoUtils.startThread("import-key", task, 23);
                }
            }
            default -> {
                EditText input = this.input;
                KeysActivity activity = (KeysActivity) this.owner;
                Dialog dialog = this.dialog;
                Spinner algorithmSpinner = (Spinner) this.extra;
                // The default case generates a key pair; the algorithm is the spinner's selected
                // position used as an index into KeysActivity.keyTypes.
                String name = StringUtils.trim(input.getText().toString()).toString();
                String error = activity.validateName(name);
                if (error != null) {
                    input.setError(error);
                } else {
                    dialog.dismiss();
                    String model = Build.MODEL;
                    String normalizedModel = model.replace(' ', '_');
                    // Spaces in the device model become underscores so the key comment is one
                    // token; a model of 'Model X' gives 'rassh@Model_X'.
                    String comment = "rassh@".concat(normalizedModel);
                    VaultPaths paths = activity.paths;
                    if (paths == null) {
                        SshConfigUtils.throwNotInitialized("paths");
                    }
                    // home comes from paths.home and is passed to runKeygen alongside the command.
                    String home = paths.home.getPath();
                    // The argument order is ssh-keygen -t type -f path -C comment; index 4 stays
                    // null until the key path is set below.
                    String[] command = new String[] {
                        "ssh-keygen",
                        "-t",
                        KeysActivity.keyTypes.get(algorithmSpinner.getSelectedItemPosition()),
                        "-f",
                        null,
                        "-C",
                        comment,
                    };
                    VaultPaths keyPaths = activity.paths;
                    if (keyPaths == null) {
                        SshConfigUtils.throwNotInitialized("paths");
                    }
                    File dir = keyPaths.keyDir;
                    // With the name 'work', the -f argument becomes keyDir/work; runKeygen gets
                    // the name, the home path and the argument list.
                    command[4] = new File(dir, name).getPath();
                    activity.runKeygen(name, home, SshConfigUtils.listOf(command));
                }
            }
        }
    }
    //endregion

    //region Fields
    public Activity owner;
    /**
     * extra holds the value the kind needs: the directory string for 0, the current key name for
     * 1, the import Uri for 2 and the algorithm Spinner otherwise. The wrong type fails the cast
     * in onClick.
     */
    public Object extra;
    public EditText input;
    public AlertDialog dialog;
    public final byte kind;
    //endregion
}
