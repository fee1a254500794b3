/*
 * Turns a chosen popup action into one call on the files screen, chosen by kind. activity, entry
 * and directory are assigned after construction and must be set before execute runs.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * One action of the popup that showFileMenu opens for an entry of directory: kind 0 downloads it,
 * kind 1 renames it and any other kind deletes it.
 */
public final class FileMenuListener implements Task {
    public final byte kind;
    public FilesActivity activity;
    public SftpEntry entry;
    public String directory;

    public FileMenuListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                this.activity.pickSaveLocation(this.entry, this.directory);
                break;
            case 1:
                this.activity.showRename(this.entry, this.directory);
                break;
            // Every kind other than 0 and 1 deletes, so a wrong kind value leads to the delete
            // confirmation.
            default:
                this.activity.confirmDelete(this.entry, this.directory);
                break;
        }
        return Unit.INSTANCE;
    }
}
