/*
 * Uploads the chosen documents in order from startIndex through one SftpClient. Each document is
 * opened through the content resolver, wrapped in a HashingInputStream and written to the path
 * joined from directory and its name, while a ConflictState listener fills the shared LongBox
 * holders on its first call. A document matching resumeEntry continues from its stored byte count
 * instead of starting over. An expected failure stores a new UploadRecord, or keeps the old one,
 * through ResumeStore before rethrowing; full success discards the record; the finally block
 * releases the URIs when resumable and posts a directory refresh.
 */
package unnamed;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Objects;
import java.util.Set;

// Copy all selected URIs to directory.
public final class DocumentUploader implements FileCopyStep {
    /**
     * names and uris are parallel: index i names the remote file for uris.get(i).
     */
    public List<String> names;
    public List<Uri> uris;
    /**
     * Index of the first document to copy; earlier ones are skipped.
     */
    public int startIndex;
    public FilesActivity activity;
    public String directory;

    // Transfer persistence
    public String sessionName;
    /**
     * Record of an earlier interrupted upload, or null; its index marks the file it covers.
     */
    public UploadRecord resumeEntry;
    public boolean resumable;

    /**
     * Shared client; every write locks on it.
     */
    public SftpClient writer;
    /**
     * Names whose existing remote file may be overwritten on a fresh write.
     */
    public Set overwriteNames;

    @Override
    public void copyFiles(
        final Transformer onProgress,
        final Task isCancelled,
        final Transformer setTotal
    ) throws IOException, NoSuchAlgorithmException {
        // These holders are shared with the write listener so the writer can report size, modified
        // time and offset back here; -1 means not yet known.
        final var fileSizeRef = new LongBox();
        fileSizeRef.value = -1L;
        final var modifiedRef = new LongBox();
        final var writeOffset = new LongBox();
        writeOffset.value = -1L;
        // Stream of the file most recently opened, used to save partial progress
        HashingInputStream current = null;
        // Set per file when it matches resumeEntry and verifyPartialUpload accepts it.
        var isSame = false;
        // Declared outside the loop so the catch block knows which file failed.
        var i = startIndex;
        try {
            try {
                // i keeps counting from startIndex, so a failure leaves it at the file that
                // failed.
                for (; i < uris.size(); ++i) {
                    final var remotePath = FilesActivity.joinPath(directory, names.get(i));
                    // Reset for each file so a failure never saves values left over from the
                    // previous file.
                    fileSizeRef.value = -1L;
                    isSame = false;
                    writeOffset.value = -1L;
                    modifiedRef.value = -1L;
                    current = null;
                    final AssetFileDescriptor fd = activity.getContentResolver()
                            .openAssetFileDescriptor(uris.get(i), "r");
                    // A null descriptor becomes an IOException with the cannot-open message,
                    // handled by the catch below like any other failure.
                    if (fd == null) {
                        throw new IOException(activity.getString(R.string.error_cannot_open));
                    }
                    final FileInputStream fis = fd.createInputStream();
                    final var inputStream = new HashingInputStream(Objects.requireNonNull(fis));
                    // Kept so a failure can save how many bytes were read and their digest.
                    current = inputStream;
                    try {
                        // stat.first is the size and stat.second the modification time, or stat is
                        // null.
                        final Pair stat = SshConfigUtils.statDescriptor(fd);
                        // -1 when the descriptor gives no regular-file stat.
                        final long size = stat != null ? ((Number) stat.first).longValue() : -1L;
                        setTotal.transform(size);
                        // Resume: fast-path if identical to previous copy
                        isSame = resumeEntry != null && i == resumeEntry.index
                            && stat != null
                            && ((Number) stat.first).longValue() == resumeEntry.length
                            && ((Number) stat.second).longValue() == resumeEntry.modified
                            && activity.verifyPartialUpload(uris.get(i), resumeEntry, onProgress);
                        // A new listener and CopyState for each file make the first-position
                        // capture run once per file.
                        final var listener = new ConflictState((byte) 0);
                        listener.copyState = new CopyState();
                        listener.offsetRef = writeOffset;
                        listener.stat = stat;
                        listener.sizeRef = fileSizeRef;
                        listener.modifiedRef = modifiedRef;
                        listener.onProgress = onProgress;
                        // Resumes from the smaller of the current size and the stored byte count,
                        // for example 1000 and 400 give 400.
                        if (resumeEntry != null && stat != null && isSame) {
                            final long streamSize = ((Number) stat.first).longValue();
                            final long storedSize = resumeEntry.sent;
                            // Writes are serialized with any other user of the same writer.
                            synchronized (writer) {
                                // Continues the remote file from the computed offset with true as
                                // the last argument; the fresh path passes -1 and the overwrite
                                // choice instead.
                                writer.write(
                                        inputStream,
                                        remotePath,
                                        listener,
                                        Math.min(streamSize, storedSize),
                                        true
                                );
                            }
                        } else {
                            // Fresh write: overwrite only when the name is in overwriteNames.
                            final boolean overwrite = overwriteNames.contains(names.get(i));
                            synchronized (writer) {
                                writer.write(inputStream, remotePath, listener, -1L, overwrite);
                            }
                        }
                    } catch (Throwable t) {
                        // Closes with the original throwable, so a close failure does not hide it.
                        SshConfigUtils.closeResource(inputStream, t);
                        throw t;
                    }
                    // Closed before the next file; an exception here also goes to the outer catch.
                    inputStream.close();
                }
                // Reached only after every file has been copied.
                activity.discardTransfer(sessionName, resumeEntry);
            } catch (Exception e) {
                // Unexpected exceptions propagate without saving any transfer state.
                if (!SshConfigUtils.isExpectedError(e)) {
                    throw e;
                }
                // Progress is saved only for a named, resumable transfer with permission held and
                // isCancelled reporting false.
                if (sessionName != null && resumable && writer.supportsResume()
                    && !(Boolean) isCancelled.execute()) {
                    long savedSize = 0L;
                    if (resumeEntry != null && i == resumeEntry.index) {
                        // -1 means the listener never ran, so no byte of this file was written in
                        // this attempt.
                        final long offset = writeOffset.value;
                        // Keep the previous entry
                        if (offset == -1L) {
                            // The finally block still runs after this throw.
                            ResumeStore.storeEntry(activity, sessionName, resumeEntry);
                            throw e;
                        }
                        // A resumed copy that failed before passing the stored byte count keeps
                        // the previous entry, because that entry covers more.
                        if (isSame && offset != 0L && current != null && current.bytesRead < resumeEntry.sent) {
                            // For example, a stored sent of 5000 with 3000 bytes read keeps the
                            // stored entry.
                            ResumeStore.storeEntry(activity, sessionName, resumeEntry);
                            throw e;
                        }
                    }
                    // Without a stat these stay -1, and a run that failed before opening the file
                    // saves 0 bytes.
                    final var savedLength = fileSizeRef.value;
                    final var savedModified = modifiedRef.value;
                    if (current != null) {
                        savedSize = current.bytesRead;
                    }
                    // The digest is empty when no stream was opened.
                    final var sha256 = current != null ? current.digestString() : "";
                    // Index i points a later resume at the failed file: a failure in the third
                    // document after 4096 bytes stores index 2 with 4096 bytes.
                    final var newEntry = new UploadRecord(directory, uris, names, i, savedLength, savedModified, savedSize, sha256);
                    ResumeStore.storeEntry(activity, sessionName, newEntry);
                } else {
                    // Not saved: discardTransfer is called with the session and any earlier
                    // record, as after success.
                    activity.discardTransfer(sessionName, resumeEntry);
                }
                throw e;
            }
        } finally {
            // Runs on both success and failure, after any store in the catch block.
            if (resumable) {
                ResumeStore.releaseUris(activity, uris, false);
            }
            if (sessionName != null && resumeEntry != null) {
                // Only a run that started from a resume record calls forgetPending.
                ResumeStore.forgetPending(sessionName);
            }
            // The directory refresh has to run on the UI thread.
            final var uiAction = new TaskRunnable((byte) 1);
            // TaskRunnable kind 1 receives the activity and the directory to refresh.
            uiAction.target = activity;
            uiAction.argument = directory;
            activity.runOnUiThread(uiAction);
        }
    }
}
