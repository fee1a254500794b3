package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * Function reference that passes a Throwable to the receiver's showError. The receiver must be a
 * FilesActivity.
 */
public final class ThrowableReporter extends AbstractFunctionReference implements Transformer {
    public ThrowableReporter(Object receiver, Class owner, String name, String sig, boolean defaultString) {
        super(receiver, owner, name, sig, defaultString);
    }

    @Override
    public final Object transform(Object p1) {
        Throwable p = (Throwable) p1;
        p.getClass();
        FilesActivity receiver = (FilesActivity) this.receiver;
        int flags = FilesActivity.NO_FLAGS;
        receiver.showError(p);
        return Unit.INSTANCE;
    }
}
