package unnamed;

/** A listed remote entry; SftpClient.parseEntries makes these, so each is also a RemoteEntry and an SftpEntry. */
public final class FileItem extends RemoteEntry {
}
