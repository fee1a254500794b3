/*
 * Runs the task paired with the clicked dialog item. Each entry in items is a pair whose second
 * value is a task, and which indexes into items.
 */
package unnamed;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final byte kind;
    /**
     * Must be set before any click, or onClick fails.
     */
    public ArrayList items;

    public ChoiceClickListener(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        byte kind = this.kind;
        ArrayList items = this.items;
        // Both kinds run the same code.
        switch (kind) {
            case 0: {
                ((Task) ((Pair) items.get(which)).second).execute();
                break;
            }

            default: {
                ((Task) ((Pair) items.get(which)).second).execute();
                break;
            }
        }

    }
}
