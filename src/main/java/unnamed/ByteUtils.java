/*
 * Reads a stream fully into memory and cuts the first PEM block out of raw bytes. extractPem
 * locates the BEGIN line, rebuilds the matching END marker from its label and copies the span
 * between them, all through the private indexOf scan.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reading key files. */
public final class ByteUtils {
    private ByteUtils() {
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        byte[] bytes = out.toByteArray();
        // The buffer can still hold key bytes from the last chunk, so it is zeroed before
        // returning.
        ByteArrays.wipe(buffer);
        return bytes;
    }

    /**
     * The first PEM block ("-----BEGIN ...-----" to its "-----END ...-----" line) with a final
     * newline, or null when there is none.
     */
    public static byte[] extractPem(byte[] bytes) {
        int begin = indexOf(bytes, "-----BEGIN ".getBytes(StandardCharsets.US_ASCII), 0);
        int labelEnd = begin < 0 ? -1 : indexOf(bytes, DASHES, begin + 11);
        if (labelEnd < 0) {
            return null;
        }
        // The END marker is the label length plus 14 bytes: for "-----BEGIN KEY-----" begin is 0
        // and labelEnd 14, so "-----END KEY-----" has 17 bytes.
        byte[] endMarker = new byte[labelEnd - begin + 3];
        System.arraycopy("-----END ".getBytes(StandardCharsets.US_ASCII), 0, endMarker, 0, 9);
        System.arraycopy(bytes, begin + 11, endMarker, 9, labelEnd - begin - 11);
        System.arraycopy(DASHES, 0, endMarker, endMarker.length - 5, 5);
        int end = indexOf(bytes, endMarker, labelEnd);
        if (end < 0) {
            return null;
        }
        end += endMarker.length;
        // One byte longer than the block so the newline can follow the END marker.
        byte[] pem = new byte[end - begin + 1];
        System.arraycopy(bytes, begin, pem, 0, end - begin);
        pem[pem.length - 1] = '\n';
        return pem;
    }

    private static final byte[] DASHES = "-----".getBytes(StandardCharsets.US_ASCII);

    /**
     * Returns -1 when part is longer than the bytes left after from.
     */
    private static int indexOf(byte[] bytes, byte[] part, int from) {
        outer:
        for (int i = from; i <= bytes.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (bytes[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
