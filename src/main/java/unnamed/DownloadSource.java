package unnamed;

import android.net.Uri;

import java.util.List;

/**
 * Resume record of a download: the remote path with its size and mtime when it started, and the
 * local document with the length and modification time (ns) it had when the download stopped;
 * length -1 when unknown.
 */
public final class DownloadSource extends IoUtils {
    public final String remote;
    public final Uri uri;
    public final long size;
    public final Long mtime;
    public final long length;
    public final long modified;
    // The same values under the names the files screen and the download read
    public final long offset, localSize, localModified, remoteSize;
    public final Uri localUri;
    public final String remotePath;
    public final Long remoteModified;

    public DownloadSource(String remote, Uri uri, long size, Long mtime, long length, long modified) {
        this.remote = remote;
        this.uri = uri;
        this.size = size;
        this.mtime = mtime;
        this.length = length;
        this.modified = modified;
        this.offset = this.localSize = length;
        this.localModified = modified;
        this.remoteSize = size;
        this.localUri = uri;
        this.remotePath = remote;
        this.remoteModified = mtime;
    }

    @Override
    public final List getUris() {
        return SshConfigUtils.toSingletonList(uri);
    }

    @Override
    public final boolean isWrite() {
        return true;
    }
}
