/*
 * Holds one terminal line as parallel arrays with a cell value and a style per column, plus a
 * wrapped flag. fillRange blanks a span of columns back to cell 0 with a given style.
 */
package unnamed;

import java.util.Arrays;

public final class TerminalRow {
    public static final long[] EMPTY_LONGS = new long[0];
    public int[] cells;
    public long[] styles;
    public boolean wrapped;

    /**
     * Both arrays get size entries; cells start at 0 and styles start at fill.
     */
    public TerminalRow(int size, long fill) {
        // The two-array constructor stores the fresh arrays, and then every style is set to fill.
        // With size 0 both arrays are empty and the fill does nothing.
        this(
                new int[size],
                new long[size]
        );
        Arrays.fill(this.styles, 0, size, fill);
    }

    /**
     * Over [fromIndex, toIndex), cells are reset to 0 and styles set to value; bounds outside the
     * arrays throw.
     */
    public final void fillRange(int fromIndex, int toIndex, long value) {
        Arrays.fill(this.cells, fromIndex, toIndex, 0);
        Arrays.fill(this.styles, fromIndex, toIndex, value);
    }

    public TerminalRow(int[] cells, long[] styles) {
        this.cells = cells;
        this.styles = styles;
    }
}
