package unnamed;

import it.ixtaria.rassh.FilesActivity;

/**
 * Deferred stat of key on source. Both fields must be set before invoke, and every id does the
 * same lookup.
 */
public final class DeferredLookup implements Task {
    private final byte id;
    public DocumentStore source;
    public String key;

    public DeferredLookup(byte id) {
        this.id = id;
    }

    @Override
    public final Object execute() {
        DocumentStore store1 = this.source;
        String key1 = this.key;
        try {
            switch (this.id) {
                case 0:
                    return store1.stat(key1);
                default:
                    return store1.stat(key1);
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
