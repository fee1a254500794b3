/*
 * Backs the floating text-selection toolbar of a TerminalView with Copy (id 1) and Paste (id 2).
 * Copy reads the selected text from the session's emulator and puts it on the clipboard, Paste
 * defers to the view, and any click finishes the mode. Destroying the mode clears the view's
 * selection, and onGetContentRect turns the selection's rows and columns into the pixel box the
 * toolbar is placed around.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import it.ixtaria.rassh.R;
import it.ixtaria.rassh.TerminalView;

public final class TerminalActionCallback extends ActionMode.Callback2 {
    public final TerminalView terminalView;

    public TerminalActionCallback(TerminalView terminalView) {
        this.terminalView = terminalView;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        actionMode.getClass();
        menuItem.getClass();
        int itemId = menuItem.getItemId();
        if (itemId == 1) {
            SshSession sshSession = terminalView.session;
            if (sshSession != null) {
                TerminalEmulator terminalEmulator = sshSession.emulator;
                if (terminalEmulator != null) {
                    boolean skipCopy;
                    String text = null;
                    // Holding the emulator's monitor keeps the selection refresh and the text read
                    // on the same buffer state.
                    synchronized (terminalEmulator) {
                        terminalView.updateSelection(terminalEmulator);
                        // The selection belongs to the other screen buffer
                        skipCopy = terminalView.selectionVisible
                                && ((terminalEmulator.screen == terminalEmulator.altScreen) != terminalView.selectionOnAltScreen);
                        // Only a visible selection is skipped; e.g. a selection made on the main
                        // screen while the alternate screen is now active copies nothing.
                        if (!skipCopy) {
                            int[] selection = terminalView.getSelection();
                            int startCol = selection[0];
                            int startRow = selection[1];
                            int endCol = selection[2];
                            // The selection array is ordered startCol, startRow, endCol, endRow,
                            // while getSelectedText takes startRow, startCol, endRow, endCol.
                            text = terminalEmulator.getSelectedText(startRow, startCol, selection[3], endCol);
                        }
                    }
                    if (!skipCopy) {
                        ClipboardManager clipService = terminalView.getContext().getSystemService(ClipboardManager.class);
                        try {
                            // Any RuntimeException from setPrimaryClip is reported with the
                            // copy_too_large toast.
                            clipService.setPrimaryClip(ClipData.newPlainText(terminalView.getContext().getString(R.string.app_name), text));
                        } catch (RuntimeException e) {
                            Context context = terminalView.getContext();
                            context.getClass();
                            String string = terminalView.getContext().getString(R.string.copy_too_large);
                            string.getClass();
                            SshConfigUtils.showToast(context, string);
                        }
                    }
                }
            }
        } else if (itemId == 2) {
            this.terminalView.paste();
        }
        // The mode finishes for every item id, and the click is always reported as handled.
        actionMode.finish();
        return true;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getClass();
        menu.getClass();
        menu.add(0, 1, 0, R.string.copy);
        menu.add(0, 2, 1, R.string.paste);
        return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        actionMode.getClass();
        // Only the view's current mode clears the state, so a late destroy of an older mode leaves
        // a newer selection intact.
        if (terminalView.actionMode == actionMode) {
            terminalView.actionMode = null;
            terminalView.clearSelection();
        }
    }

    @Override
    public final void onGetContentRect(ActionMode actionMode, View view, Rect rect) {
        actionMode.getClass();
        view.getClass();
        rect.getClass();
        int[] selection = terminalView.getSelection();
        int startCol = selection[0];
        int startRow = selection[1];
        int endCol = selection[2];
        int endRow = selection[3];
        // Rows are shifted by topRow and scaled by lineHeight; e.g. startRow 2, endRow 4, topRow 3
        // and lineHeight 40 give top 200 and bottom (4+3+1)*40 = 320.
        int rowStart = (startRow + terminalView.topRow) * terminalView.lineHeight;
        int rowEnd = (endRow + terminalView.topRow + 1) * terminalView.lineHeight;
        // A one-row selection is narrowed to its columns, e.g. columns 5 to 9 with charWidth 10
        // give 50 to 100; a multi-row one spans the full view width.
        int colStart = startRow == endRow ? (int) (startCol * terminalView.charWidth) : 0;
        int colEnd = startRow == endRow ? (int) ((endCol + 1) * terminalView.charWidth) : terminalView.getWidth();
        // The box is clamped vertically to the view.
        if (rowStart < 0) {
            rowStart = 0;
        }
        int terminalHeight = terminalView.getHeight();
        if (rowEnd > terminalHeight) {
            rowEnd = terminalHeight;
        }
        rect.set(colStart, rowStart, colEnd, rowEnd);
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getClass();
        menu.getClass();
        return false;
    }
}
