/*
 * Reloads the file list after an operation. It checks that the argument is a Unit, calls
 * FilesActivity.listDirectory for path with false and 6, and returns Unit.INSTANCE.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

public final class FilesCallback implements Transformer {
    public FilesActivity activity;
    public final byte mode;
    public String path;

    public FilesCallback(byte mode) {
        this.mode = mode;
    }

    @Override
    public final Object transform(Object obj) {
        // The three branches are identical, so mode does not change what happens.
        switch (this.mode) {
            case 0: {
                FilesActivity filesActivity = this.activity;
                String path = this.path;
                ((Unit) obj).getClass();
                FilesActivity.listDirectory(filesActivity, path, false, 6);
                break;
            }
            case 1: {
                FilesActivity filesActivity = this.activity;
                String path = this.path;
                ((Unit) obj).getClass();
                FilesActivity.listDirectory(filesActivity, path, false, 6);
                break;
            }
            default: {
                FilesActivity filesActivity = this.activity;
                String path = this.path;
                ((Unit) obj).getClass();
                FilesActivity.listDirectory(filesActivity, path, false, 6);
                break;
            }
        }
        return Unit.INSTANCE;
    }
}
