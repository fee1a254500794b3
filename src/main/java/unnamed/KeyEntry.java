package unnamed;

public final class KeyEntry extends ExtraKey {
    public final byte mode;

    public KeyEntry(int mode) {
        // Only the low 8 bits of mode are kept, so 256 is stored as 0.
        this.mode = (byte) mode;
    }
}
