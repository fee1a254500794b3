/*
 * Task wrapper around client.stat: execute returns its result and rethrows any failure, checked or
 * not, unchanged.
 */
package unnamed;

/**
 * Looks up the attributes of path through client, following a symbolic link to its target.
 */
public final class ClientTask implements Task {
    public final byte kind;
    public SftpClient client;
    public String path;

    public ClientTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        try {
            return this.client.stat(this.path);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is and nothing is ever
        // returned.
        throw (T) thrown;
    }
}
