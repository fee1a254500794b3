/*
 * Copies each remote path in turn into a new document created under the tree at parentUri,
 * reporting each file's size to setTotal and its progress through onProgress. Cancellation is
 * polled before each file and ends the loop. A CodedIOException for one file is recorded and the
 * loop moves on. Any other expected error ends the copy and, unless it is a cancellation, is kept
 * in failure.value, while unexpected errors propagate. skipped counts non-regular files, copied
 * counts finished ones, and the tree permission is released on exit when permissionTaken is set.
 */
package unnamed;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Copies remote files into a granted document tree; non-regular files are counted as skipped, and
 * per-file transfer errors are recorded while the rest continue.
 */
public final class DocumentCopier implements FileCopyStep {
    //region Public API
    @Override
    public void copyFiles(Transformer onProgress, Task isCancelled, Transformer setTotal)
            throws IOException {
        try {
            // The tree's own document URI is the parent for every createDocument call in the loop.
            Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(
                    parentUri, DocumentsContract.getTreeDocumentId(parentUri));
            for (String path : paths) {
                if ((Boolean) isCancelled.execute()) {
                    break;
                }
                int slash = StringUtils.lastIndexOf(path, '/');
                // The name is taken after the last slash, so '/home/u/a.txt' yields 'a.txt' before
                // IoUtils.displayName.
                String bare = IoUtils.displayName(slash == -1 ? path : path.substring(slash + 1));
                try {
                    FileStat stat = client.stat(path);
                    if (!stat.isRegularFile()) {
                        skipped.count++;
                        continue;
                    }
                    Long size = stat.size;
                    // An unknown size is passed on as -1.
                    setTotal.transform(size != null ? size : -1L);
                    Uri doc;
                    try {
                        ContentResolver resolver = activity.getContentResolver();
                        MimeTypeMap mimeTypes = MimeTypeMap.getSingleton();
                        String extension = "";
                        int dot = StringUtils.lastIndexOf(bare, '.');
                        if (dot != -1) {
                            extension = bare.substring(dot + 1);
                        }
                        // The extension after the last dot is lower-cased before the lookup, so
                        // 'IMG.JPG' looks up 'jpg'; a null result falls back to
                        // application/octet-stream.
                        String mime = mimeTypes.getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
                        doc = DocumentsContract.createDocument(
                                resolver, treeDocument, mime != null ? mime : "application/octet-stream", bare);
                    } catch (NullPointerException e) {
                        // A NullPointerException from document creation leaves doc null, which
                        // leads to the cannot-open error below.
                        doc = null;
                    }
                    // Only a content-scheme URI is written to; anything else is treated as
                    // unopenable.
                    if (doc != null && SshConfigUtils.equalsNullable(doc.getScheme(), "content")) {
                        try {
                            UriCopyRequest action = new UriCopyRequest((byte) 1);
                            action.target = activity;
                            action.argument = doc;
                            VarHandle.storeStoreFence();
                            // copied is incremented only after download returns without throwing.
                            client.download(path, action, 0, onProgress);
                            copied.count++;
                        } catch (Exception e) {
                            // Unexpected errors propagate untouched, and expected ones are
                            // rethrown too, but only after the document is deleted.
                            if (!SshConfigUtils.isExpectedError(e)) {
                                throw e;
                            }
                            // Remove the partly written document.
                            SshConfigUtils.deleteDocument(activity, doc);
                            throw e;
                        }
                    } else {
                        throw new IOException(activity.getString(R.string.error_cannot_open));
                    }
                } catch (CodedIOException e) {
                    // Messages are prefixed with the file name, as in 'a.txt: ...'. At most 20 are
                    // kept and each further one only increments errors.position, so 25 failures
                    // keep 20 messages and add 5.
                    String message = bare + ": " + e.getMessage();
                    ArrayList<String> buffer = (ArrayList<String>) errors.buffer;
                    if (buffer.size() < 20) {
                        buffer.add(message);
                    } else {
                        errors.position++; // overflow
                    }
                }
            }
        } catch (Exception e) {
            if (!SshConfigUtils.isExpectedError(e)) {
                throw e;
            }
            // A cancellation ends the copy without a message, leaving failure.value as it was.
            if (!(e instanceof CancelledException)) {
                failure.value = e.getMessage();
            }
        } finally {
            // The tree permission is released on every exit, but only when permissionTaken is set.
            if (permissionTaken) {
                ResumeStore.releaseUris(activity, SshConfigUtils.toSingletonList(parentUri), true);
            }
        }
    }
    //endregion

    //region Fields
    public SftpClient client;
    /**
     * paths holds the remote paths to copy, in the order they are processed.
     */
    public ArrayList<String> paths;
    public boolean permissionTaken;
    public Regex failure;
    public Counter skipped;
    public Counter copied;
    public Uri parentUri;
    public FilesActivity activity;
    public PacketReader errors;
    //endregion
}
