/*
 * One shared Collections.emptyList instance; any attempt to add or remove throws.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/** The shared immutable empty list. */
public final class EmptyList {
    public static final List INSTANCE = Collections.emptyList();

    private EmptyList() {
    }
}
