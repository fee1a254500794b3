/*
 * Wraps a class as a key whose equality and hash follow the wrapped class. Because of this, jclass
 * must be set before use.
 */
package unnamed;

public final class ClassKey implements ClassKeyProvider {
    public Class jclass;

    @Override
    public final int hashCode() {
        return this.jclass.hashCode();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof ClassKey ? this.jclass.equals(((ClassKey) other).jclass) : false;
    }

    @Override
    public final String toString() {
        return this.jclass.toString() + " (Kotlin reflection is not available)";
    }
}
