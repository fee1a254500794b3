/*
 * Supplies a download's output stream. When reopened.value is non-null it is a pair whose first
 * element is the already open partial file; otherwise a kind 1 UriCopyRequest opens uri through
 * the activity.
 */
package unnamed;

import android.net.Uri;

import it.ixtaria.rassh.FilesActivity;

/**
 * Opens a download's output once the remote file is open: the reopened partial file held in
 * reopened when resuming, otherwise the document truncated. opened is set once the stream is handed
 * out, since the download then owns and closes it.
 */
public final class ProgressCallback implements Task {
    public final byte kind;
    public FilesActivity activity;
    public Uri uri;
    public DownloadSource resume;
    public Regex reopened;
    public BooleanHolder opened;

    public ProgressCallback(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        Pair resumed = (Pair) reopened.value;
        Object stream;
        if (resumed != null) {
            stream = resumed.first;
        } else {
            UriCopyRequest open = new UriCopyRequest((byte) 1);
            open.target = activity;
            open.argument = uri;
            stream = open.execute();
        }
        // Set only after a stream has been obtained, so an exception while opening leaves opened
        // false.
        opened.enabled = true;
        return stream;
    }
}
