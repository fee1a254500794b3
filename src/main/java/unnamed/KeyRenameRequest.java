/*
 * Forwards a list of names to a FileListTask of kind 2 and returns that task's result. The task is
 * built from the stored activity, path and uris, so all three fields must be set before transform
 * is called.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

import java.util.List;

/**
 * Kind 2 asks whether to upload uris into path under the names, and which existing files to
 * replace, that the upload check found (FileListTask's upload kind).
 */
public final class KeyRenameRequest implements Transformer {
    public final byte kind;
    public FilesActivity activity;
    public String path;
    public List uris;

    public KeyRenameRequest(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object names) {
        FileListTask confirm = new FileListTask((byte) 2);
        confirm.primary = this.activity;
        confirm.name = this.path;
        confirm.secondary = this.uris;
        return confirm.transform(names);
    }
}
