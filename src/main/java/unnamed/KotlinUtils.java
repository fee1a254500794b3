package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The shared helpers under the names most callers use: SshConfigUtils holds every body, and the
 * methods here only give some of them their callers' names.
 */
public abstract class KotlinUtils extends SshConfigUtils {
    public static IntProgression until(int from, int until) {
        return intRangeUntil(from, until);
    }

    public static void addSuppressed(Throwable cause, Throwable exception) {
        addSuppressedSafely(cause, exception);
    }

    public static void toast(Context ctx, String message) {
        showToast(ctx, message);
    }

    public static EditText createEditText(Context context, String text) {
        return createSingleLineEditText(context, text);
    }

    public static LinearLayout column(Context context, View... views) {
        return createVerticalLayout(context, views);
    }

    public static void startForResult(Activity activity, Intent intent, int requestCode) {
        startPicker(activity, intent, requestCode);
    }

    public static boolean isResultUsable(Activity activity, Intent intent) {
        return hasOnlyContentUris(activity, intent);
    }

    /** True when opening a document failed because it is not there. */
    public static boolean isMissing(Exception e) {
        return e instanceof java.io.FileNotFoundException;
    }

    public static boolean isTransferFailure(Exception e) {
        return isExpectedError(e);
    }
}
