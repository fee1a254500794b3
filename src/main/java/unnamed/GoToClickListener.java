/*
 * Handles the positive button of two different dialogs, chosen by kind. Kind 1 passes the host
 * editor's stored configs and old alias to renameJumps; any other kind reads the EditText and
 * lists the path it holds. Each kind reads only its own fields, which are assigned after
 * construction.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.HostActivity;

/**
 * Kind 0 is the files screen's "go to" button: it lists the typed path.
 */
public final class GoToClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    public FilesActivity activity;
    public EditText input;
    /** The text the input started with, shown for path. */
    public String initialText;
    public String path;
    // Kind 1, the host editor's rename prompt: the baseline config, the new config, the editor
    // and the old alias.
    public String baseline;
    public String newConfig;
    public HostActivity editor;
    public String oldAlias;

    public GoToClickListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only kind 1 uses baseline, newConfig, editor and oldAlias; other kinds use activity,
        // input, initialText and path.
        if (kind == 1) {
            editor.renameJumps(baseline, newConfig, oldAlias);
            return;
        }
        String typed = this.input.getText().toString();
        // Untouched text stands for the raw path, which its display form may not spell exactly.
        String target = typed.equals(this.initialText) ? this.path : typed;
        // Clearing the field and pressing the button does nothing, since an empty target lists no
        // directory.
        if (target.length() != 0) {
            FilesActivity.listDirectory(this.activity, target, false, 0);
        }
    }
}
