/*
 * Runs one of three actions on a FilesActivity, chosen by the kind byte: 0 finishes the activity,
 * 1 builds a PairListAdapter for it, and any other value returns its private "files" shared
 * preferences.
 */
package unnamed;

import android.content.Context;

import it.ixtaria.rassh.FilesActivity;

public final class FilesActionTask implements Task {

    public final byte kind;

    public FilesActionTask(byte b) {
        this.kind = b;
    }

    public FilesActivity activity;

    @Override
    public final Object execute() {
        switch (this.kind) {
            case 0:
                this.activity.finish();
                return Unit.INSTANCE;
            case 1:
                return new PairListAdapter(this.activity);
            default:
                return this.activity.getSharedPreferences("files", Context.MODE_PRIVATE);
        }
    }
}
