/*
 * Adapts the one-argument Transformer callback to two uses picked by kind, always answering
 * Unit.INSTANCE so callers get a non-null result.
 */
package unnamed;

import it.ixtaria.rassh.SessionService;
import it.ixtaria.rassh.TerminalActivity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Kind 3 is a transfer's setTotal: it stores the total it gets (-1 when unknown) in value. Kind 5
 * is TerminalActivity's ServiceBinder callback: it hands the bound service to activity.attachService.
 */
public final class ActivityHolder implements Transformer {
    public final byte kind;
    public AtomicLong value;
    /** The characters CharSpans splits at. */
    public Object delimiters;
    public TerminalActivity activity;

    public ActivityHolder(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object transform(Object total) {
        if (kind == 5) {
            activity.attachService((SessionService) total);
            return Unit.INSTANCE;
        }
        // Every kind other than 5 takes this path, so total must be a Number and value must be set
        // beforehand.
        value.set(((Number) total).longValue());
        return Unit.INSTANCE;
    }
}
