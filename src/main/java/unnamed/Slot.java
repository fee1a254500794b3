/*
 * Holds one mutable value together with a fixed byte mode.
 */
package unnamed;

public final class Slot {
    public final byte mode;
    public Object value;

    public Slot(byte mode) {
        this.mode = mode;
    }
}
