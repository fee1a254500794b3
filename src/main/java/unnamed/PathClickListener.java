/*
 * Forwards every click on its view to promptGoTo of the stored activity; the kind byte does not
 * change this.
 */
package unnamed;

import android.view.View;

import it.ixtaria.rassh.FilesActivity;

/**
 * A tap on the files screen's path asks for a path to go to.
 */
public final class PathClickListener implements View.OnClickListener {
    public final byte kind;
    public FilesActivity activity;

    public PathClickListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        this.activity.promptGoTo();
    }
}
