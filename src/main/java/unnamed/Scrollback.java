/*
 * Ring buffer of rows that scrolled off a screen. start is the slot of the oldest row and count is
 * how many rows are held, so logical index i lives at slot (start + i) % capacity. add overwrites
 * the oldest row once the buffer is full, removeLast pops the newest row, and clear empties every
 * slot.
 */
package unnamed;

import java.util.Arrays;

/** The lines that scrolled off the top of a screen, oldest first, up to capacity lines. */
public final class Scrollback {
    public final TerminalRow[] lines;
    public int start;
    public int count;

    public Scrollback(int capacity) {
        this.lines = new TerminalRow[capacity];
    }

    /** Line i, where 0 is the oldest and count - 1 the newest. */
    public final TerminalRow get(int index) {
        // Example: with capacity 4, start 3 and index 2, the row is in slot 1.
        return lines[(start + index) % lines.length];
    }

    /** Adds the newest line; when full, the oldest is dropped. With no capacity nothing is kept. */
    public final void add(TerminalRow line) {
        int capacity = lines.length;
        if (capacity == 0) return;
        if (count < capacity) {
            lines[(start + count) % capacity] = line;
            count++;
        } else {
            // When full, slot start holds the oldest row. It takes the new line, and start moves
            // on one, so the former second-oldest row becomes the oldest.
            lines[start] = line;
            start = (start + 1) % capacity;
        }
    }

    /** Takes the newest line back out. */
    public final TerminalRow removeLast() {
        // The newest row sits count - 1 slots after start, wrapped. Its slot is nulled so the
        // array no longer holds the row.
        int index = (start + count - 1) % lines.length;
        TerminalRow line = lines[index];
        lines[index] = null;
        count--;
        return line;
    }

    public final void clear() {
        Arrays.fill(lines, null);
        start = 0;
        count = 0;
    }
}
