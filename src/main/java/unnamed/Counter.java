package unnamed;

import java.io.Serializable;

/** Mutable int holder, so that callbacks can update a shared count. */
public final class Counter implements Serializable {
    public int count;

    @Override
    public String toString() {
        // Prints only the number, so a count of 3 becomes "3".
        return String.valueOf(count);
    }
}
