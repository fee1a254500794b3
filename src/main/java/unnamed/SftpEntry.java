package unnamed;

/** One name in a remote directory with its attributes. */
public class SftpEntry {
    public String name;
    // name under the name the bulk delete reads
    public String path;
    public FileAttributes attributes;
}
