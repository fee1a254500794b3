package unnamed;

/**
 * A callback run when a piece of work has finished: the same as ActivityTask of the same kind
 * (kind 1, after an upload, does nothing).
 */
public final class KeyCallback implements Task {
    public final byte kind;

    public KeyCallback(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        return new ActivityTask(this.kind).execute();
    }
}
