/*
 * Immutable cursor snapshot saved by DECSC and read back by DECRC. It holds the column and row,
 * the packed style, origin mode, which of G0 and G1 draw lines, whether shift-out is active, and a
 * pending wrap.
 */
package unnamed;

/** A saved cursor (DECSC): position, style and the modes that DECRC restores. */
public final class ScreenState {
    public final int col;
    public final int row;
    public final long style;
    public final boolean originMode;
    public final boolean lineDrawingG0;
    public final boolean lineDrawingG1;
    public final boolean shiftedOut;
    public final boolean pendingWrap;

    public ScreenState(int col, int row, long style, boolean originMode, boolean lineDrawingG0,
            boolean lineDrawingG1, boolean shiftedOut, boolean pendingWrap) {
        this.col = col;
        this.row = row;
        this.style = style;
        this.originMode = originMode;
        this.lineDrawingG0 = lineDrawingG0;
        this.lineDrawingG1 = lineDrawingG1;
        this.shiftedOut = shiftedOut;
        this.pendingWrap = pendingWrap;
    }
}
