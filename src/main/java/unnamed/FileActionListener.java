/*
 * Handles a dialog choice on a list of selected remote files, and does nothing unless the activity
 * has a session. Mode 0 builds a BulkAction of mode 2 holding the files, the client, the working
 * directory and a new PacketReader. It also builds a BackgroundTask of mode 1 holding the
 * activity, the same directory and that same PacketReader, so both objects share one reader. It
 * passes both to showTransferDialog under the R.string.deleting title. Any other mode joins the
 * directory with each entry's name, stores the full paths in selectedPaths, then starts an
 * OPEN_DOCUMENT_TREE picker with request code 3.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

public final class FileActionListener implements DialogInterface.OnClickListener {
    public FilesActivity activity;
    public ArrayList files;
    public String path;

    /**
     * Fixed at construction; 0 selects the first branch of onClick, and every other value selects
     * the second.
     */
    public final byte mode;

    public FileActionListener(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                FilesActivity activity = this.activity;
                ArrayList files = this.files;
                String workdir = this.path;
                SftpClient client = activity.getSession();
                if (client != null) {
                    PacketReader errors = new PacketReader();
                    String title = activity.getString(R.string.deleting);
                    // Throws NullPointerException if getString yields null, before either job is
                    // built.
                    title.getClass();
                    BulkAction deleteJob = new BulkAction((byte) 2);
                    deleteJob.second = files;
                    deleteJob.third = client;
                    deleteJob.first = workdir;
                    deleteJob.fourth = errors;
                    // The fences publish the fields of deleteJob and onDone before they are handed to
                    // showTransferDialog.
                    VarHandle.storeStoreFence();
                    BackgroundTask onDone = new BackgroundTask((byte) 1);
                    onDone.first = activity;
                    onDone.second = workdir;
                    onDone.third = errors;
                    VarHandle.storeStoreFence();
                    activity.showTransferDialog(title, deleteJob, true, onDone);
                    return;
                }
                return;
            default:
                ArrayList files2 = this.files;
                String workdir2 = this.path;
                if (this.activity.getSession() != null) {
                    // Each element of files must be an SftpEntry, or the cast below throws
                    // ClassCastException.
                    ArrayList paths = new ArrayList(IterableUtils.sizeOrDefault(files2));
                    int size = files2.size();
                    int index = 0;
                    while (index < size) {
                        Object obj = files2.get(index);
                        index++;
                        paths.add(FilesActivity.joinPath(workdir2, ((SftpEntry) obj).name));
                    }
                    // The paths are stored on the activity before the picker is launched; this
                    // listener does nothing further with them.
                    this.activity.selectedPaths = paths;
                    SshConfigUtils.startPicker(this.activity, new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 3);
                    return;
                }
                return;
        }
    }
}
