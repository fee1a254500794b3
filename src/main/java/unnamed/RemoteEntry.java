package unnamed;

/** SftpEntry under the name the listing uses; stat is attributes under another name. */
public class RemoteEntry extends SftpEntry {
    public FileAttributes stat;
}
