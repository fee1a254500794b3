package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * Function reference that passes a Throwable to the receiver's failed(Throwable). The receiver must be a
 * FilesActivity.
 */
public final class ThrowableReporter extends AbstractFunctionReference implements Transformer {
    public ThrowableReporter(Object receiver, Class owner, String name, String signature, boolean topLevel) {
        super(receiver, owner, name, signature, topLevel);
    }

    @Override
    public final Object transform(Object input) {
        Throwable error = (Throwable) input;
        error.getClass();
        FilesActivity receiver = (FilesActivity) this.receiver;
        receiver.failed(error);
        return Unit.INSTANCE;
    }
}
