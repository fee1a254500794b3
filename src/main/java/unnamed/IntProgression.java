/*
 * Models an int sequence from first toward end by step, whose last value is snapped by
 * SshConfigUtils.getProgressionLastElement to the final value the step actually reaches. Whether
 * it is empty depends on the sign of step. All empty progressions compare equal and share the hash
 * -1. iterator primes an IntRangeIterator with first, last, step and whether any element exists.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

public final class IntProgression implements Iterable, Indexed {
    /**
     * Runs from 1 to 0 by 1, so first > last and it is empty.
     */
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int end, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step != Integer.MIN_VALUE) {
            this.first = first;
            this.last = SshConfigUtils.getProgressionLastElement(first, end, step);
            this.step = step;
        } else {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntProgression) {
            if (isEmpty() && ((IntProgression) obj).isEmpty()) {
                return true;
            }
            IntProgression intProgression = (IntProgression) obj;
            if (this.first == intProgression.first && this.last == intProgression.last && this.step == intProgression.step) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        if (isEmpty()) {
            return -1;
        }
        // step is left out of the hash, so 1..5 by 1 and 1..5 by 2 collide while still being
        // unequal.
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        if (this.step > 0 ? this.first > this.last : this.first < this.last) {
            return true;
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        int first = this.first;
        int last = this.last;
        int step = this.step;
        boolean hasElements = false;
        if (step > 0) {
            if (first <= last) {
                hasElements = true;
            }
        } else if (first >= last) {
            hasElements = true;
        }
        IntRangeIterator intRangeIterator = new IntRangeIterator();
        intRangeIterator.step = step;
        intRangeIterator.last = last;
        intRangeIterator.more = hasElements;
        // With no elements, next is set to last; a call to nextInt then sees next == last with
        // more false and throws NoSuchElementException.
        intRangeIterator.next = hasElements ? first : last;
        // Orders the field stores before the iterator is handed out.
        VarHandle.storeStoreFence();
        return intRangeIterator;
    }

    @Override
    public final String toString() {
        return this.first + ".." + this.last;
    }
}
