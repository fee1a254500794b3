/*
 * Dismiss handler paired with DialogLifecycleCallbacks; all three fields must be set before the
 * dialog is dismissed.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * On dismissal, stops watching the activity and runs onDismiss.
 */
public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public Activity activity;
    public DialogLifecycleCallbacks callbacks;
    public Task onDismiss;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Unregistered first, so a later destroy of the activity no longer reaches the dialog.
        activity.unregisterActivityLifecycleCallbacks(callbacks);
        onDismiss.execute();
    }
}
