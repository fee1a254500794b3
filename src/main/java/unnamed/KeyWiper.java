package unnamed;

/** The callers' other name of ByteArrays.wipe. */
public final class KeyWiper {
    private KeyWiper() {
    }

    public static void wipe(byte[] array) {
        ByteArrays.wipe(array);
    }
}
