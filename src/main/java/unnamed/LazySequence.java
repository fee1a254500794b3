/*
 * Produces an iterator according to mode. Mode 0 wraps the iterator of an IterableSequence's
 * iterable in an IteratorWrapper of mode 2. Any other mode delegates to a CharSpans source, so
 * source must match the mode or the cast fails.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

public final class LazySequence implements Iterable, Indexed {
    public final byte mode;
    public Object source;

    public LazySequence(byte mode) {
        this.mode = mode;
    }

    @Override
    public final Iterator iterator() {
        switch (this.mode) {
            case 0:
                Iterator iterator = ((Iterable) ((IterableSequence) this.source).iterable).iterator();
                IteratorWrapper wrapper = new IteratorWrapper((byte) 2);
                wrapper.source = iterator;
                VarHandle.storeStoreFence();
                return wrapper;
            default:
                return ((CharSpans) this.source).iterator();
        }
    }
}
