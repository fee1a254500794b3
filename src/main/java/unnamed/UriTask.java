/*
 * Runs one of two Uri operations for MainActivity, chosen by the byte action; activity and uri
 * must be set before execute. Action 0 opens the uri through AppUtils.openUri.
 */
package unnamed;

import android.net.Uri;

import it.ixtaria.rassh.MainActivity;

public final class UriTask implements Task {
    public MainActivity activity;
    public Uri uri;
    public final byte action;

    public UriTask(byte action) {
        this.action = action;
    }

    @Override
    public final Object execute() {
        byte action = this.action;
        switch (action) {
            case 0:
                AppUtils.openUri(this.activity, this.uri);
                return Unit.INSTANCE;
            default: {
                MainActivity mainActivity = this.activity;
                Uri uri = this.uri;
                // Any other action deletes the document only when isEmptyDocument reports it
                // empty, so a document with content is kept.
                if (SshConfigUtils.isEmptyDocument(mainActivity, uri)) {
                    SshConfigUtils.deleteDocument(mainActivity, uri);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
