package unnamed;

import java.util.concurrent.atomic.AtomicLong;

/** Kind 3 is a transfer's setTotal: it stores the total it gets (-1 when unknown) in value. */
public final class ActivityHolder implements Transformer {
    public final byte kind;
    public AtomicLong value;
    /** The characters CharSpans splits at. */
    public Object delimiters;

    public ActivityHolder(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object total) {
        value.set(((Number) total).longValue());
        return Unit.INSTANCE;
    }
}
