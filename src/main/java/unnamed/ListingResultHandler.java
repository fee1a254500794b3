/*
 * Applies a finished listing triple to the files screen: the path goes to currentPath and to the
 * path view, and the full list goes to entries.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

import java.util.List;

/**
 * Shows a finished listing: the resolved path, all its items, and the items sorted with the
 * settings it was started with. Settings changed meanwhile sort it again.
 */
public final class ListingResultHandler implements Transformer {
    public FilesActivity activity;
    public boolean showHidden;
    public int sortOrder;

    @Override
    public final Object transform(Object obj) {
        FilesActivity activity = this.activity;
        Triple listing = (Triple) obj;
        String path = (String) listing.first;
        activity.currentPath = path;
        activity.pathView.setText(IoUtils.displayName(path));
        activity.entries = (List) listing.second;
        // The presorted third list is shown only if the hidden and sort preferences still equal
        // the values captured when the listing began; otherwise resortEntries sorts the stored
        // entries again.
        if (activity.getPreferences().getBoolean("hidden", false) == this.showHidden
                && activity.getPreferences().getInt("sort", 0) == this.sortOrder) {
            activity.showEntries((List) listing.third);
        } else {
            activity.resortEntries();
        }
        return Unit.INSTANCE;
    }
}
