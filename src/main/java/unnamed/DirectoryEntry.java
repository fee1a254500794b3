package unnamed;

import java.util.List;

/**
 * Resume record of an upload: the remote folder, the documents and their remote names, the index
 * of the file that stopped, that file's local size (-1 when unknown) and modification time (ns),
 * the bytes read from it and their SHA-256. It is an UploadRecord under the names ResumeStore uses;
 * offset, hash, completedCount, size, bytes, directory, target and limit are further names that
 * callers read.
 */
public final class DirectoryEntry extends UploadRecord {
    public final String dir;
    public final List uris;
    public final List names;
    public final int index;
    public final long length;
    public final long modified;
    public final long sent;
    public final String sha256;
    public final long offset;
    public final String hash;
    public final int completedCount;
    public final long size;
    public final long bytes;
    public final String directory, target;
    public final long limit;

    public DirectoryEntry(String dir, List uris, List names, int index, long length, long modified, long sent, String sha256) {
        super(dir, uris, names, index, length, modified, sent, sha256);
        this.dir = dir;
        this.uris = uris;
        this.names = names;
        this.index = index;
        this.length = length;
        this.modified = modified;
        this.sent = sent;
        this.sha256 = sha256;
        this.offset = sent;
        this.hash = sha256;
        this.completedCount = index;
        this.size = length;
        this.bytes = sent;
        this.directory = this.target = dir;
        this.limit = length;
    }
}
