/*
 * Plain holder for one backup entry: the constructor stores type, name and the data array
 * reference exactly as given, with no checks.
 */
package unnamed;

/** One entry of a backup: its type (BackupCrypto.TYPE_FILE or TYPE_KEY), name and bytes. */
public final class BackupEntry {
    public final int type;
    public final String name;
    public final byte[] data;

    public BackupEntry(int type, String name, byte[] data) {
        this.type = type;
        this.name = name;
        this.data = data;
    }
}
