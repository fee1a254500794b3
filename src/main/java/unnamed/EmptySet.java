/*
 * One shared Collections.emptySet instance; any attempt to add or remove throws.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

/** The shared immutable empty set. */
public final class EmptySet {
    public static final Set INSTANCE = Collections.emptySet();

    private EmptySet() {
    }
}
