/*
 * A STATUS failure that keeps the server's code in the inherited code field.
 */
package unnamed;

/** An SFTP STATUS error: code is the status (2 is no such file). */
public final class SftpException extends CodedIOException {
    public SftpException(String message, int code) {
        super(message);
        this.code = code;
    }
}
