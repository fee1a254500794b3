package unnamed;

import java.io.IOException;

/**
 * IOException that carries a mutable integer code alongside its message; code starts at zero.
 */
public class CodedIOException extends IOException {
    public int code;

    public CodedIOException(String message) {
        super(message);
    }
}
