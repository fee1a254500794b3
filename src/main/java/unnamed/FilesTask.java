/*
 * Receives the resolved attributes of a link's target and either lists the link or opens its
 * popup. transform ignores kind; activity, path, entry and directory must be set before it runs.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * Kind 1 opens a symbolic link once its target's attributes (the input) are known: a folder is
 * listed under the link's path, anything else gets the entry's popup.
 */
public final class FilesTask implements Transformer {
    public final byte kind;
    public FilesActivity activity;
    public String path;
    public SftpEntry entry;
    public String directory;

    public FilesTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object obj) {
        FileStat target = (FileStat) obj;
        if (target.isDirectory()) {
            // The listing uses the link's own path, not the target's, so the shown path stays
            // under the link.
            FilesActivity.listDirectory(this.activity, this.path, false, 6);
        } else {
            // The third argument tells showFileMenu whether the target is a regular file.
            this.activity.showFileMenu(this.entry, this.directory, target.isRegularFile());
        }
        return Unit.INSTANCE;
    }
}
