/*
 * Walks an int progression. next holds the value to return. When next equals last, that value is
 * returned once more with more cleared, and any later call to nextInt throws
 * NoSuchElementException. For next 1, last 5 and step 2 it yields 1, 3 and 5.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntRangeIterator implements Iterator, Indexed {
    public int last;
    public boolean more;
    public int next;
    public int step;

    @Override
    public final boolean hasNext() {
        return this.more;
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int i = this.next;
        if (i == this.last) {
            if (this.more) {
                this.more = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.next = this.step + i;
        }
        return i;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
