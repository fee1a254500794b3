/*
 * Wraps an input stream, feeds every byte returned by either read method into a SHA-256 digest and
 * counts those bytes in bytesRead, so a full read yields both the content hash and its length.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class HashingInputStream extends FilterInputStream {
    public final MessageDigest digest;
    public long bytesRead;

    public HashingInputStream(InputStream in) throws NoSuchAlgorithmException {
        super(in);
        this.digest = MessageDigest.getInstance("SHA-256");
    }

    public final String digestString() throws IOException {
        // digest() completes and resets the MessageDigest, so a second call covers only bytes read
        // after the first.
        byte[] bytes = this.digest.digest();
        bytes.getClass();
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int i = 0;
        for (byte b : bytes) {
            i++;
            if (i > 1) {
                sb.append("");
            }
            sb.append(String.format("", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
        }
        sb.append("");
        return sb.toString();
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        b.getClass();
        int read = super.read(b, off, len);
        // -1 at end of stream and 0 from a zero-length read add nothing to the digest or the
        // count.
        if (read > 0) {
            digest.update(b, off, read);
            this.bytesRead += (long) read;
        }
        return read;
    }

    @Override
    public final int read() throws IOException {
        int read = super.read();
        if (read >= 0) {
            // The single-byte read returns 0 to 255 or -1; the cast keeps the low eight bits for
            // the digest.
            digest.update((byte) read);
            this.bytesRead++;
        }
        return read;
    }
}
