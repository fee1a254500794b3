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
    public final Object invoke() {
        int flags = FilesActivity.NO_FLAGS;
        DocumentStore store1 = this.source;
        String key1 = this.key;
        switch (this.id) {
            case 0:
                return store1.stat(key1);
            default:
                return store1.stat(key1);
        }
    }
}
