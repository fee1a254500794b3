/*
 * Compares two listed items by one criterion fixed at construction, reading each item's entry
 * attributes, or its sortKey for kind 0.
 */
package unnamed;

import java.util.Comparator;

/**
 * Orders listed items: kind 0 by name, kind 1 folders first, kind 2 larger first and kind 3 newer
 * first. Unknown sizes and times count as 0.
 */
public final class FileComparator implements Comparator<ListItem> {
    public final byte kind;

    public FileComparator(byte kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(ListItem a, ListItem b) {
        FileStat x = a.entry.attributes;
        FileStat y = b.entry.attributes;
        switch (this.kind) {
            case 0:
                return a.sortKey.compareTo(b.sortKey);
            case 1:
                // Negating isDirectory makes folders false, and Boolean.compare puts false first.
                return Boolean.compare(!x.isDirectory(), !y.isDirectory());
            case 2:
                // The arguments are swapped for descending order: sizes 10 and 20 give a positive
                // result, so 20 comes first.
                return Long.compare(y.size != null ? y.size : 0L, x.size != null ? x.size : 0L);
            // Every kind other than 0, 1 and 2 lands here.
            default:
                return Long.compare(y.lastModified != null ? y.lastModified : 0L,
                        x.lastModified != null ? x.lastModified : 0L);
        }
    }
}
