/*
 * Activity lifecycle observer that acts only on destroy, where it dismisses its dialog;
 * DialogDismissListener unregisters it once the dialog goes away.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;

/**
 * Dismisses a dialog when its activity is destroyed, so the dialog does not leak the window.
 */
public final class DialogLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    public AlertDialog dialog;

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // The activity argument is not checked; every destroy event delivered here dismisses the
        // dialog.
        dialog.dismiss();
    }

    /**
     * The other callbacks have nothing to do.
     */
    @Override public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public final void onActivityStarted(Activity activity) {}
    @Override public final void onActivityResumed(Activity activity) {}
    @Override public final void onActivityPaused(Activity activity) {}
    @Override public final void onActivityStopped(Activity activity) {}
    @Override public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
