/*
 * Static byte array helpers: a range copy and an in-place zero fill.
 */
package unnamed;

import java.util.Arrays;

/** Byte array helpers. */
public final class ByteArrays {
    private ByteArrays() {
    }

    /**
     * to may pass the end of array; the extra positions come back as zeros.
     */
    public static byte[] copyOfRange(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    /** Zeroes key material; null is allowed. */
    public static void wipe(byte[] array) {
        if (array != null) {
            Arrays.fill(array, (byte) 0);
        }
    }
}
