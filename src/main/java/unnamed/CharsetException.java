/*
 * An IOException subtype carrying only a message, for bytes invalid in an expected charset.
 */
package unnamed;

import java.io.IOException;

/** Bytes that are not valid in the expected character set. */
public final class CharsetException extends IOException {
    public CharsetException(String message) {
        super(message);
    }
}
