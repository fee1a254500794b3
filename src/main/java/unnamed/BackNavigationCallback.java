package unnamed;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.TerminalView;

/**
 * Back-invocation callback for the files screen and the terminal view; the kind selects the action
 * and {@code target} holds the screen it acts on.
 */
public final class BackNavigationCallback implements OnBackInvokedCallback {
    //region Fields
    public final byte kind;
    public KeyEvent.Callback target;
    //endregion

    //region Initialization
    public BackNavigationCallback(final byte kind) {
        this.kind = kind;
    }
    //endregion

    //region Invocation
    @Override
    public void onBackInvoked() {
        switch (kind) {
            case 0 -> {
                FilesActivity activity = (FilesActivity) target;
                // Go up one directory while connected, otherwise leave the screen.
                String path = activity.currentPath;
                // Stop at homePath or "/", since going up from either has nowhere to go; those
                // cases fall through to finish().
                if (path != null && !path.equals(activity.homePath) && !path.equals("/")) {
                    SshSession session = activity.session;
                    if (session != null && session.alive) {
                        // Example: "/home/u/docs" becomes "/home/u", while "/docs" becomes "" and
                        // is opened as "/".
                        int slash = StringUtils.lastIndexOf(path, '/');
                        if (slash != -1) {
                            path = path.substring(0, slash);
                        }
                        FilesActivity.listDirectory(activity, path.length() != 0 ? path : "/", false, 4);
                        return;
                    }
                }
                activity.finish();
            }
            // Kind 1 only ends the action mode if one is showing, and the screen stays open.
            case 1 -> {
                ActionMode mode = ((FilesActivity) target).actionMode;
                if (mode != null) {
                    mode.finish();
                }
            }
            // Every other kind treats target as a TerminalView.
            default -> ((TerminalView) target).hideKeyboard();
        }
    }
    //endregion
}
