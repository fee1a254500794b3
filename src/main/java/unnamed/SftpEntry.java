/*
 * A directory listing item: the decoded name plus the attributes READDIR sent.
 */
package unnamed;

/** One name in a remote directory with its attributes. */
public class SftpEntry {
    public String name;
    public FileStat attributes;
}
