/*
 * Holds the immutable state needed to resume an interrupted upload. The documents are exposed
 * through AppUtils' getUris, and isWrite answers false.
 */
package unnamed;

import java.util.List;

/**
 * Resume record of an upload: the remote folder, the documents and their remote names, the index
 * of the file that stopped, that file's local size (-1 when unknown) and modification time (ns),
 * the bytes read from it and their SHA-256.
 */
public final class UploadRecord extends AppUtils {
    public final String dir;
    public final List uris;
    public final List names;
    public final int index;

    public final long length;
    public final long modified;
    public final long sent;
    public final String sha256;

    /**
     * A null dir or names throws NullPointerException. uris and sha256 are stored as
     * given, so either may be null.
     */
    public UploadRecord(String dir, List uris, List names, int index, long length, long modified, long sent, String sha256) {
        // getClass() is called only to fail at once with NullPointerException when dir or names is
        // null.
        dir.getClass();
        names.getClass();
        this.dir = dir;
        this.uris = uris;
        this.names = names;
        this.index = index;
        this.length = length;
        this.modified = modified;
        this.sent = sent;
        this.sha256 = sha256;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this record.
     */
    @Override
    public final List getUris() {
        return uris;
    }

    /**
     * Always false for this type.
     */
    @Override
    public final boolean isWrite() {
        return false;
    }
}
