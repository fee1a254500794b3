package unnamed;

import android.content.Context;

/** ResumeStore under the names the upload uses. */
public abstract class PendingTransfers extends ResumeStore {
    public static void store(Context context, String name, IoUtils entry) {
        storeEntry(context, name, entry);
    }

    public static void forget(String name) {
        forgetPending(name);
    }
}
