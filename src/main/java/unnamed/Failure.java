/*
 * Wraps an exception as a serializable value whose equality and hash follow its cause; cause must
 * be set before equals or hashCode, which both dereference it.
 */
package unnamed;

import java.io.Serializable;

public final class Failure implements Serializable {
    public Exception cause;

    @Override
    public final boolean equals(Object other) {
        return other instanceof Failure && this.cause.equals(((Failure) other).cause);
    }

    @Override
    public final int hashCode() {
        return this.cause.hashCode();
    }

    @Override
    public final String toString() {
        return "Failure(" + this.cause + ')';
    }
}
