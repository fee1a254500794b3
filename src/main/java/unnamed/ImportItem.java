package unnamed;

/** A backup entry as the restore reads it: kind is BackupEntry.type. */
public class ImportItem {
    public final int kind;
    public final String name;
    public final byte[] data;

    public ImportItem(int kind, String name, byte[] data) {
        this.kind = kind;
        this.name = name;
        this.data = data;
    }
}
