/*
 * Holds a text and hands out MatchRangeIterator instances over it that start at position 0 with
 * state -1, publishing their fields with a store-store fence before return.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.Iterator;

public final class CharSpans {
    public CharSequence text;
    public int limit;
    public ActivityHolder holder;

    public final Iterator iterator() {
        var matches = new MatchRangeIterator();
        matches.source = this;
        matches.state = -1;
        matches.cursor = matches.start = KotlinUtils.coerceIn(
            0, 0, this.text.length());
        VarHandle.storeStoreFence();
        return matches;
    }
}
