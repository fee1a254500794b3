package unnamed;

/**
 * Kind 4 does nothing: the dismissal action of a dialog that needs none.
 */
public final class LambdaTask implements Task {
    public final byte kind;

    public LambdaTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        return Unit.INSTANCE;
    }
}
