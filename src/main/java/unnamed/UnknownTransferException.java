/*
 * Unchecked, so it can be thrown from any method without a throws clause. It carries only a
 * message.
 */
package unnamed;

/** A late-initialized value was read before it was set. */
public final class UnknownTransferException extends RuntimeException {
    public UnknownTransferException(String message) {
        super(message);
    }
}
