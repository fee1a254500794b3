/*
 * A plain mutable row record; all four fields are null until filled.
 */
package unnamed;

/** A row of the files list: the entry, its shown name, its details line and its sort key. */
public final class ListItem {
    public SftpEntry entry;
    public String label;
    public String details;
    public String sortKey;
}
