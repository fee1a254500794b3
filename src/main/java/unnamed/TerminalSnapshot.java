/*
 * Plain mutable holder for an int index, a long value and an int count.
 */
package unnamed;

public final class TerminalSnapshot {
    public int index;
    public long value;
    public int count;
}
