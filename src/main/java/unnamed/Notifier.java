package unnamed;

import android.content.Context;
import android.net.Uri;

import it.ixtaria.rassh.FilesActivity;

import java.util.HashMap;
import java.util.List;

/** ResumeStore under the names the files screen uses. */
public abstract class Notifier extends ResumeStore {
    public static final HashMap ACTIVE = pendingEntries;

    public static IoUtils load(Context context, String name) {
        return loadEntry(context, name);
    }

    public static String idOf(IoUtils entry) {
        return toJson(entry);
    }

    public static IoUtils take(Context context, String name, IoUtils expected, boolean onlyIfIdle) {
        return takeEntry(context, name, expected, onlyIfIdle);
    }

    public static void discard(Context context, List<? extends Uri> uris, boolean write) {
        releaseUnused(context, uris, write);
    }

    public static boolean hasPermission(FilesActivity activity, List<? extends Uri> uris, boolean write) {
        return takePermissions(activity, uris, write);
    }
}
