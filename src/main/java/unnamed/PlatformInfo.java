/*
 * Reads Build.VERSION.SDK_INT once, at class load, and keeps it boxed.
 */
package unnamed;

import android.os.Build;

/** The Android API level the app runs on. */
public final class PlatformInfo {
    public static final Integer apiLevel = Integer.valueOf(Build.VERSION.SDK_INT);

    private PlatformInfo() {
    }
}
