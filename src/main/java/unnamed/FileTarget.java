/*
 * Plain holder of an SFTP entry with its directory, name and target string.
 */
package unnamed;

public final class FileTarget {
    public SftpEntry file;
    public String directory;
    public String name;
    public String target;
}
