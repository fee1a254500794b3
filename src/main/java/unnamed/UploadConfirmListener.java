/*
 * Starts an upload when the dialog button is pressed, passing the stored lists straight to
 * FilesActivity.startUpload.
 */
package unnamed;

import android.content.DialogInterface;

import it.ixtaria.rassh.FilesActivity;

import java.util.HashSet;
import java.util.List;

/**
 * The upload dialog's confirm button: uploads files under names into directory, replacing the
 * names listed in replaced.
 */
public final class UploadConfirmListener implements DialogInterface.OnClickListener {
    public FilesActivity activity;
    public List files;
    public List names;
    public String directory;
    public List replaced;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // replaced is copied into a new HashSet, so startUpload gets a set of its own. A null
        // replaced would throw here, and the last argument is always null.
        this.activity.startUpload(this.files, this.names, this.directory, new HashSet(this.replaced), null);
    }
}
