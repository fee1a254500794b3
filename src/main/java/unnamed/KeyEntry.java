package unnamed;

public final class KeyEntry extends ExtraKey {
    public final byte code;

    public KeyEntry(int code) {
        // Only the low 8 bits of code are kept, so 256 is stored as 0.
        this.code = (byte) code;
    }
}
