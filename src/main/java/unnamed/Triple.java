/*
 * Immutable three-value tuple with value equality, where hashCode folds its parts as (h1 * 31 +
 * h2) * 31 + h3.
 */
package unnamed;

import java.io.Serializable;

/**
 * Value triple printed as "(first, second, third)". first may be null, but equals and hashCode need
 * second and third to be non-null.
 */
public final class Triple implements Serializable {
    public final Object first;
    public final Serializable second;
    public final Object third;

    public Triple(Object first, Serializable second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Triple)) {
            return false;
        }
        Triple t = (Triple) other;
        return KotlinUtils.equalsNullable(this.first, t.first) &&
                this.second.equals(t.second) &&
                this.third.equals(t.third);
    }

    @Override
    public final int hashCode() {
        // With part hashes 1, 2 and 3 the result is (1 * 31 + 2) * 31 + 3 = 1026; a null first
        // adds 0.
        int result = (this.first == null ? 0 : this.first.hashCode()) * 31;
        result += this.second.hashCode();
        result *= 31;
        result += this.third.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ", " + this.third + ')';
    }
}
