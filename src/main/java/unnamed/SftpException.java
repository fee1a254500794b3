package unnamed;

/** An SFTP STATUS error: code is the status (2 is no such file), status the same under the name some callers read. */
public final class SftpException extends CodedIOException {
    public final int status;

    public SftpException(String message, int code) {
        super(message);
        this.code = code;
        this.status = code;
    }
}
