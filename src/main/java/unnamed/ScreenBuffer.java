/*
 * Stores the rows of one screen together with its scrollback and performs the row moves a terminal
 * needs. scrollUp and scrollDown shift row objects within a region and reuse or replace the rows
 * that leave it, and resize rebuilds the row array around an anchor row. getRow maps negative
 * indices into the scrollback, so callers address history and screen on a single scale.
 */
package unnamed;

import java.util.Arrays;

/**
 * The rows of one screen (main or alternate) and the scrollback above them. Row r of getRow runs
 * from -scrollback.count (the oldest history line) to rows - 1; rows 0 and up are on screen and
 * are columns wide, history lines keep the width they had when they left the screen.
 */
public final class ScreenBuffer {
    public int columns;
    public int rows;
    public TerminalRow[] lines;
    public final Scrollback scrollback;
    // The cursor saved by DECSC on this screen, or null
    public ScreenState savedCursor;

    public ScreenBuffer(int columns, int rows, int maxScrollback) {
        this.columns = columns;
        this.rows = rows;
        this.scrollback = new Scrollback(maxScrollback);
        this.lines = new TerminalRow[rows];
        for (int i = 0; i < rows; i++) {
            lines[i] = new TerminalRow(columns, PackedCell.EMPTY);
        }
    }

    public final TerminalRow getRow(int row) {
        // Row -1 maps to scrollback.get(count - 1), the newest history line, and row -count maps
        // to index 0.
        return row >= 0 ? lines[row] : scrollback.get(scrollback.count + row);
    }

    /**
     * Moves rows [top + count, bottom) up to top; the count rows that leave go to the scrollback
     * when toScrollback is set, and the rows freed at the bottom are blank in fillStyle.
     */
    public final void scrollUp(int top, int bottom, int count, long fillStyle, boolean toScrollback) {
        // count is clamped to the region height, and a zero or negative result leaves the screen
        // unchanged.
        count = Math.min(count, bottom - top);
        if (count <= 0) return;
        // With a zero-capacity scrollback, the leaving rows are blanked and reused instead of new
        // rows being allocated.
        boolean keep = toScrollback && scrollback.lines.length > 0;
        // The leaving rows are copied out before arraycopy overwrites their slots.
        TerminalRow[] leaving = Arrays.copyOfRange(lines, top, top + count);
        // For example, with top 0, bottom 5 and count 2, rows 2 to 4 move to 0 to 2, and the old
        // rows 0 and 1 end up as rows 3 and 4.
        System.arraycopy(lines, top + count, lines, top, bottom - top - count);
        for (int i = 0; i < count; i++) {
            TerminalRow line = leaving[i];
            if (keep) {
                scrollback.add(line);
                // The row object now belongs to the scrollback, so a new row takes its place on
                // screen.
                line = new TerminalRow(columns, fillStyle);
            } else {
                line.fillRange(0, columns, fillStyle);
                // A reused row also loses its wrapped flag, since it is now a blank line.
                line.wrapped = false;
            }
            lines[bottom - count + i] = line;
        }
    }

    /** Moves rows [top, bottom - count) down by count; the rows freed at the top are blank. */
    public final void scrollDown(int top, int bottom, int count, long fillStyle) {
        count = Math.min(count, bottom - top);
        if (count <= 0) return;
        // The rows at the bottom of the region are dropped; their objects are blanked and reused
        // at the top, so scrolling down never allocates a row.
        TerminalRow[] leaving = Arrays.copyOfRange(lines, bottom - count, bottom);
        System.arraycopy(lines, top, lines, top + count, bottom - top - count);
        for (int i = 0; i < count; i++) {
            TerminalRow line = leaving[i];
            line.fillRange(0, columns, fillStyle);
            line.wrapped = false;
            lines[top + i] = line;
        }
    }

    /**
     * Changes the size, keeping anchorRow (the cursor row) on screen: shrinking pushes rows above
     * it into the scrollback and drops rows below it, growing takes lines back from the
     * scrollback. Returns the anchor's new row.
     */
    public final int resize(int newColumns, int newRows, int anchorRow) {
        TerminalRow[] old = lines;
        TerminalRow[] resized = new TerminalRow[newRows];
        // Rows above the new window go to the scrollback, rows below it are dropped
        int first = Math.max(0, anchorRow + 1 - newRows);
        for (int i = 0; i < first; i++) {
            scrollback.add(old[i]);
        }
        // Growing takes history lines back onto the top of the screen
        int pulled = newRows > rows ? Math.min(scrollback.count, newRows - rows) : 0;
        for (int i = pulled - 1; i >= 0; i--) {
            resized[i] = fitWidth(scrollback.removeLast(), newColumns);
        }
        int target = pulled;
        for (int i = first; i < rows && target < newRows; i++) {
            resized[target++] = fitWidth(old[i], newColumns);
        }
        while (target < newRows) {
            resized[target++] = new TerminalRow(newColumns, PackedCell.EMPTY);
        }
        lines = resized;
        columns = newColumns;
        rows = newRows;
        // The clamp keeps the result inside the new screen even when anchorRow lies outside the
        // old one.
        return Math.max(0, Math.min(anchorRow - first + pulled, newRows - 1));
    }

    /** The line at the given width: cells beyond it are cut off and new cells are blank. */
    private static TerminalRow fitWidth(TerminalRow line, int width) {
        int oldWidth = line.cells.length;
        // At an equal width the very same row object is returned rather than a copy.
        if (oldWidth == width) return line;
        // A wide character cut in half at the new edge is blanked
        if (width < oldWidth && width > 0 && line.cells[width] == -1) {
            line.cells[width - 1] = 0;
        }
        TerminalRow fitted = new TerminalRow(Arrays.copyOf(line.cells, width), Arrays.copyOf(line.styles, width));
        if (width > oldWidth) {
            // Only the styles are filled for the new cells, because Arrays.copyOf already pads the
            // cells array with zeros.
            Arrays.fill(fitted.styles, oldWidth, width, PackedCell.EMPTY);
        }
        fitted.wrapped = line.wrapped;
        return fitted;
    }
}
