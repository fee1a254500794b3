package unnamed;

/** One entry of a backup: its type (BackupCrypto.TYPE_FILE or TYPE_KEY), name and bytes. */
public final class BackupEntry extends ImportItem {
    public final int type;

    public BackupEntry(int type, String name, byte[] data) {
        super(type, name, data);
        this.type = type;
    }
}
