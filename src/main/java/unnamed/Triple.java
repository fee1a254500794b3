package unnamed;

import java.io.Serializable;

/**
 * Value triple printed as "(a, b, c)". a may be null, but equals and hashCode need b and c to be
 * non-null.
 */
public final class Triple implements Serializable {
    public final Object a;
    public final Serializable b;
    public final Object c;

    public Triple(Object spf, Serializable obj, Object dialog) {
        this.a = spf;
        this.b = obj;
        this.c = dialog;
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
        return KotlinUtils.equalsNullable(this.a, t.a) &&
                this.b.equals(t.b) &&
                this.c.equals(t.c);
    }

    @Override
    public final int hashCode() {
        int result = (this.a == null ? 0 : this.a.hashCode()) * 31;
        result += this.b.hashCode();
        result *= 31;
        result += this.c.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "(" + this.a + ", " + this.b + ", " + this.c + ')';
    }
}
