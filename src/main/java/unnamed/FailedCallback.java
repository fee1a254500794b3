/*
 * Adapts a one-argument callback to the files screen: transform casts its input to Throwable,
 * passes it to the receiver's failed, and returns Unit.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * Reports a background failure through the files screen's failed(Throwable), the method that the
 * name and signature given to the constructor refer to.
 */
public final class FailedCallback implements Transformer {
    public final FilesActivity receiver;

    public FailedCallback(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        // The cast throws if receiver is not a FilesActivity; owner, name, signature and
        // isTopLevel are not kept.
        this.receiver = (FilesActivity) receiver;
    }

    @Override
    public final Object transform(Object error) {
        this.receiver.failed((Throwable) error);
        return Unit.INSTANCE;
    }
}
