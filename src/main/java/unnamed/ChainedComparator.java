/*
 * Compares by first, then by second only when first reports a tie.
 */
package unnamed;

import java.util.Comparator;

/** Composes two comparators: the second breaks the first's ties. */
public final class ChainedComparator<T> implements Comparator<T> {
    @Override
    public int compare(final T a, final T b) {
        int result = first.compare(a, b);
        if (result == 0) {
            result = second.compare(a, b);
        }
        return result;
    }

    /**
     * Both fields must be assigned before compare; the constructor leaves them null.
     */
    public Comparator<T> first;
    public Comparator<T> second;

    public ChainedComparator() {
    }
}
