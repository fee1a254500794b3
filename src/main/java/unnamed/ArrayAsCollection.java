/*
 * Wraps an array as a fixed Collection: size and iteration read values directly, so values must be
 * set first and later changes to the array show through.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

/** The array values as a read-only Collection, without copying; toArray gives a copy. */
public final class ArrayAsCollection extends AbstractCollection {
    public Object[] values;

    @Override
    public int size() {
        return this.values.length;
    }

    @Override
    public Iterator iterator() {
        return Arrays.asList(this.values).iterator();
    }

    @Override
    public Object[] toArray() {
        return this.values.clone();
    }
}
