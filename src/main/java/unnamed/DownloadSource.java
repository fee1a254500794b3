/*
 * Resume record for one download, all fields final; as an IoUtils it reports its single local
 * document and says it is written to.
 */
package unnamed;

import android.net.Uri;

import java.util.List;

/**
 * Resume record of a download: the remote path with its size and mtime when it started, and the
 * local document with the length and modification time (ns) it had when the download stopped;
 * length -1 when unknown.
 */
public final class DownloadSource extends IoUtils {
    public final String remotePath;
    public final Uri localUri;
    public final long remoteSize;
    /**
     * Boxed, unlike the other times, so it may be null.
     */
    public final Long remoteModified;
    public final long localSize;
    public final long localModified;

    public DownloadSource(String remotePath, Uri localUri, long remoteSize, Long remoteModified, long localSize, long localModified) {
        this.remotePath = remotePath;
        this.localUri = localUri;
        this.remoteSize = remoteSize;
        this.remoteModified = remoteModified;
        this.localSize = localSize;
        this.localModified = localModified;
    }

    @Override
    public final List getUris() {
        // A one-element list holding localUri.
        return SshConfigUtils.toSingletonList(localUri);
    }

    @Override
    public final boolean isWrite() {
        // Always true: the download writes the local document.
        return true;
    }
}
