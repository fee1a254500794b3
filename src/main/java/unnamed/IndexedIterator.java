/*
 * Read-only iterator over one of three sources, chosen by kind: 0 walks an AbstractList by index,
 * 1 walks an Object array, and any other kind wraps an Iterator and returns each element paired
 * with its position as an IndexedValue. index counts the elements handed out so far. remove always
 * throws.
 */
package unnamed;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IndexedIterator implements Iterator<Object>, Indexed {
    public final byte kind;
    public Object source;
    public int index;

    @Override
    public final boolean hasNext() {
        switch (kind) {
            // The list's size is read on each call, so the list's current length sets the bound.
            case 0: return index < ((AbstractList) source).size();
            case 1: return index < ((Object[]) source).length;
            default: return ((Iterator) source).hasNext();
        }
    }

    @Override
    public final Object next() {
        switch (kind) {
            case 0: {
                if (!hasNext()) throw new NoSuchElementException();
                var i = this.index;
                this.index++;
                return ((AbstractList) source).get(i);
            }
            case 1: {
                // The array branch relies on the bounds check. For example, with length 2 and
                // index 2, the access throws, index goes back to 2, and NoSuchElementException is
                // raised, so repeated calls stay at the end.
                try {
                    var i = this.index;
                    this.index++;
                    return ((Object[]) source)[i];
                } catch (ArrayIndexOutOfBoundsException e) {
                    this.index--;
                    throw new NoSuchElementException(e.getMessage());
                }
            }
            default: {
                var index = this.index++;
                // A negative value means index wrapped past Integer.MAX_VALUE; throwIndexOverflow
                // is called, and the throw null only ends the branch.
                if (index < 0) {
                    KotlinUtils.throwIndexOverflow();
                    throw null;
                }
                var next = ((Iterator) source).next();
                var value = new IndexedValue();
                value.index = index;
                value.value = next;
                return value;
            }
        }
    }

    @Override
    public final void remove() {
        switch (kind) {
            case 0: throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            case 1: throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            default: throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }
    }

    public IndexedIterator(byte kind) {
        this.kind = kind;
    }

    /**
     * Shortcut for a kind 0 iterator over a list, starting at index 0.
     */
    public IndexedIterator(AbstractList source) {
        this((byte)0);
        this.source = source;
    }
}
