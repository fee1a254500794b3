/*
 * A Task whose execute always returns Unit.INSTANCE and has no other effect, whatever kind it was
 * built with.
 */
package unnamed;

/**
 * Kind 4 does nothing: the dismissal action of a dialog that needs none.
 */
public final class NoOpTask implements Task {
    public final byte kind;

    public NoOpTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        return Unit.INSTANCE;
    }
}
