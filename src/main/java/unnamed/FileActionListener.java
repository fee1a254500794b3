package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

/**
 * Mode 0 deletes the listed files under path, and any other mode opens a directory picker for
 * them. All fields must be set before a click.
 */
public final class FileActionListener implements DialogInterface.OnClickListener {
    public FilesActivity activity;
    public ArrayList files;
    public String path;

    public final byte mode;

    public FileActionListener(byte mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                FilesActivity session = this.activity;
                ArrayList files = this.files;
                String workdir = this.path;
                RemoteDir textarea = session.getSession();
                // Without a session the click does nothing.
                if (textarea != null) {
                    PacketReader output = new PacketReader();
                    String action = session.getString(R.string.deleting);
                    action.getClass();
                    BulkAction sink = new BulkAction((byte) 2);
                    sink.second = files;
                    sink.third = textarea;
                    sink.first = workdir;
                    sink.fourth = output;
                    // The fences publish the fields of sink and field before they are handed to
                    // showTransferDialog.
                    VarHandle.storeStoreFence();
                    BackgroundTask field = new BackgroundTask((byte) 1);
                    field.first = session;
                    field.second = workdir;
                    field.third = output;
                    VarHandle.storeStoreFence();
                    session.showTransferDialog(action, sink, true, field);
                    return;
                }
                return;
            default:
                FilesActivity interval = this.activity;
                ArrayList files2 = this.files;
                String workdir2 = this.path;
                if (interval.getSession() != null) {
                    ArrayList files3 = new ArrayList(IterableUtils.sizeOrDefault(files2));
                    int size = files2.size();
                    int i4 = 0;
                    while (i4 < size) {
                        Object obj = files2.get(i4);
                        i4++;
                        files3.add(FilesActivity.joinPath(workdir2, ((FileItem) obj).name));
                    }
                    // Full remote paths are kept on the activity, since the picker Intent carries
                    // none of them. 3 is the request code passed with it.
                    interval.selectedUris = files3;
                    SshConfigUtils.startPicker(interval, new Intent("android.intent.action.OPEN_DOCUMENT_TREE"), 3);
                    return;
                }
                return;
        }
    }
}
