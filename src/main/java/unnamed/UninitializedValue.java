/*
 * One shared sentinel instance, and the private constructor prevents any other from being made.
 */
package unnamed;

/** Marks a LazyHolder whose value is not computed yet. */
public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
