/*
 * A mutable pair of an int position and any value.
 */
package unnamed;

/** A value with its position in the sequence it came from. */
public final class IndexedValue {
    public int index;
    public Object value;
}
