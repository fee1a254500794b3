/*
 * Handles a failed directory load. The error always goes to FilesActivity.failed. A screen reset
 * follows only when a session exists and either no reload is pending or retry is set. The reset
 * ends action mode, sets currentPath to path, and empties the listing. The path view then shows
 * the path's display name and the status view shows files_failed with the error message.
 */
package unnamed;

import android.widget.TextView;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.util.List;

public final class FilesLoadErrorHandler implements Transformer {
    public FilesActivity activity;
    public String path;
    public boolean retry;

    @Override
    public final Object transform(Object obj) {
        FilesActivity filesActivity = this.activity;
        boolean retry = this.retry;
        String path = this.path;
        Throwable error = (Throwable) obj;
        error.getClass();
        filesActivity.failed(error);
        if (filesActivity.getSession() != null) {
            if (!filesActivity.reloadPending || retry) {
                filesActivity.finishActionMode();
                filesActivity.currentPath = path;
                // The same empty list is shared by entries, visibleEntries and the adapter's
                // items.
                List list = EmptyList.INSTANCE;
                filesActivity.entries = list;
                filesActivity.visibleEntries = list;
                TextView textView = filesActivity.pathView;
                if (textView == null) {
                    // If throwNotInitialized returns, throw null raises NullPointerException, so
                    // execution never goes on with a null view.
                    SshConfigUtils.throwNotInitialized("pathView");
                    throw null;
                }
                textView.setText(IoUtils.displayName(path));
                TextView statusView = filesActivity.statusView;
                if (statusView == null) {
                    SshConfigUtils.throwNotInitialized("status");
                    throw null;
                }
                String message = error.getMessage();
                statusView.setText(filesActivity.getString(R.string.files_failed, message));
                // Emptying the adapter and notifying it clears the rows that were on screen.
                PairListAdapter fileAdapter = (PairListAdapter) filesActivity.adapterHolder.get();
                fileAdapter.getClass();
                fileAdapter.items = list;
                fileAdapter.notifyDataSetChanged();
            }
        }
        return Unit.INSTANCE;
    }
}
