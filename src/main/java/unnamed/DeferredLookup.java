package unnamed;

/**
 * Deferred stat of path on client. Both fields must be set before invoke, and every kind does the
 * same lookup.
 */
public final class DeferredLookup implements Task {
    private final byte kind;
    public SftpClient client;
    public String path;

    public DeferredLookup(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        try {
            switch (this.kind) {
                case 0:
                    return this.client.stat(this.path);
                default:
                    return this.client.stat(this.path);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
