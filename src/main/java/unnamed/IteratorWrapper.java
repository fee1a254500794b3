/*
 * Forwards hasNext and next to source, which must be set first; remove keeps Iterator's default
 * and throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Iterator;

/** A read-only view of source, an Iterator. */
public final class IteratorWrapper implements Iterator, Indexed {
    public final byte kind;
    public Iterator source;

    public IteratorWrapper(byte kind) {
        this.kind = kind;
    }

    @Override
    public boolean hasNext() {
        return this.source.hasNext();
    }

    @Override
    public Object next() {
        return this.source.next();
    }
}
