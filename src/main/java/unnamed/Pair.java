/*
 * An immutable value pair whose equals compares both members through
 * SshConfigUtils.equalsNullable, and whose hashCode combines the two member hashes.
 */
package unnamed;

import java.io.Serializable;

/**
 * Value pair printed as "(first, second)". Either value may be null.
 */
public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair p = (Pair) other;
        return SshConfigUtils.equalsNullable(this.first, p.first) && SshConfigUtils.equalsNullable(this.second, p.second);
    }

    @Override
    public final int hashCode() {
        // A null member counts as hash 0. For example, a first member hashing to 2 and a second
        // hashing to 5 give 2 * 31 + 5 = 67.
        return (this.first == null ? 0 : this.first.hashCode()) * 31 + (this.second == null ? 0 : this.second.hashCode());
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
