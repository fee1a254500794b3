/*
 * One OnClickListener class covers several dialogs, and kind chooses both the branch and the
 * fields it reads: kind 0 reads record and activity, kind 2 reads mainActivity and host, and kind
 * 3 reads first and second. Any other kind throws IllegalStateException on click.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.TerminalActivity;

import java.util.List;

/**
 * Dialog click handler; the kind selects the action. Kind 0 resumes an interrupted transfer on the
 * files screen; kind 3 is the terminal's sessions dialog.
 */
public final class ResumeClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    // Kind 3: the sorted sessions the dialog lists, and the TerminalActivity
    public Object first;
    public Object second;
    // Kind 2: the MainActivity and the host to delete
    public Object mainActivity;
    public Object host;
    // Kind 0: the interrupted transfer's record, and the FilesActivity
    public Object record;
    public FilesActivity activity;

    public ResumeClickListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> {
                FilesActivity activity = this.activity;
                // A DownloadSource record restarts the download from its stored remote path and
                // local uri, and passes itself as the resume point.
                if (record instanceof DownloadSource download) {
                    activity.startDownload(download.remotePath, download.localUri, download);
                    return;
                }
                SftpClient client = activity.getSession();
                // Without a live session the click does nothing.
                if (client == null) {
                    return;
                }
                // An upload first asks whether resuming would replace remote files.
                UriCopyRequest check = new UriCopyRequest((byte) 2);
                check.target = record;
                check.argument = client;
                ConfigTask confirm = new ConfigTask((byte) 4);
                confirm.first = record;
                confirm.second = activity;
                // The check and a kind 4 ConfigTask that holds the record and the activity are
                // passed together to FilesActivity.runTask.
                FilesActivity.runTask(activity, check, confirm);
            }
            case 3 -> {
                List<?> sessions = (List<?>) first;
                TerminalActivity activity = (TerminalActivity) second;
                // The entry after the last session is "new session": back to the host list.
                if (which < sessions.size()) {
                    activity.switchSession((SshSession) sessions.get(which));
                } else {
                    // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in
                    // the task instead of stacking a new one on top.
                    activity.startActivity(new Intent(activity, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
            }
            // Kind 2 ignores which and deletes the host name captured when the dialog was built.
            case 2 -> ((MainActivity) mainActivity).deleteHost((String) host);
            default -> throw new IllegalStateException("kind " + kind);
        }
    }
}
