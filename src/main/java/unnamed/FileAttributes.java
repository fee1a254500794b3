package unnamed;

/** A directory entry's attributes: FileStat with mode and mtime also under the names the listing reads. */
public final class FileAttributes extends FileStat {
    public Integer permissions;
    public Long mtime;

    public FileAttributes(FileStat stat) {
        this.size = stat.size;
        this.mode = this.permissions = stat.mode;
        this.lastModified = this.mtime = this.modified = stat.lastModified;
    }
}
