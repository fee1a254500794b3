package unnamed;

import java.util.Arrays;

public final class ParallelArrays {
    public static final long[] EMPTY_LONGS = new long[0];
    public int[] ints;
    public long[] longs;
    public boolean modified;

    /**
     * Both arrays get size entries; ints start at 0 and longs start at fill.
     */
    public ParallelArrays(int size, long fill) {
        this(
                new int[size],
                new long[size]
        );
        Arrays.fill(this.longs, 0, size, fill);
    }

    /**
     * Over [fromIndex, toIndex), ints are reset to 0 and longs set to value; bounds outside the
     * arrays throw.
     */
    public final void fillRange(int fromIndex, int toIndex, long value) {
        final var arr0 = this.ints;
        //noinspection DataFlowIssue
        Arrays.fill(arr0, fromIndex, toIndex, 0);
        final var arr1 = this.longs;
        //noinspection DataFlowIssue
        Arrays.fill(arr1, fromIndex, toIndex, value);
    }

    public ParallelArrays(int[] ints, long[] longs) {
        this.ints = ints;
        this.longs = longs;
    }
}
