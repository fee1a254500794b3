package unnamed;

import java.util.Arrays;

public final class ParallelArrays {
    public static final long[] EMPTY_LONGS = new long[0];
    public int[] cells;
    public long[] fg;
    public boolean modified;

    /**
     * Both arrays get size entries; cells start at 0 and fg starts at fill.
     */
    public ParallelArrays(int size, long fill) {
        this(
                new int[size],
                new long[size]
        );
        Arrays.fill(this.fg, 0, size, fill);
    }

    /**
     * Over [fromIndex, toIndex), cells are reset to 0 and fg set to value; bounds outside the
     * arrays throw.
     */
    public final void fillRange(int fromIndex, int toIndex, long value) {
        final var arr0 = this.cells;
        //noinspection DataFlowIssue
        Arrays.fill(arr0, fromIndex, toIndex, 0);
        final var arr1 = this.fg;
        //noinspection DataFlowIssue
        Arrays.fill(arr1, fromIndex, toIndex, value);
    }

    public ParallelArrays(int[] ints, long[] longs) {
        this.cells = ints;
        this.fg = longs;
    }
}
