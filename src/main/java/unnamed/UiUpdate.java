package unnamed;

/** Runs ActionTask2 of the same kind with first..fourth as its owner, arg1, arg2 and result. */
public final class UiUpdate implements Runnable {
    public final byte kind;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;

    public UiUpdate(byte kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        ActionTask2 task = new ActionTask2(kind);
        task.owner = first;
        task.arg1 = second;
        task.arg2 = third;
        task.result = fourth;
        task.run();
    }
}
