/*
 * A Task for a worker thread. Kind 2 delegates to a kind 2 FileUploadTask built from uris, client,
 * activity and directory, and every other kind renames. A rename first stats the target path, and
 * it goes on only on a no-such-file status, so an existing name is never overwritten. The rename
 * packet is sent while holding the client's monitor, so it cannot interleave with other requests
 * on that client.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

/**
 * Kind 1 renames entry in directory parent to the name newName through client sftp; a
 * name that exists already is refused, as a new folder's is. Kind 2 is FileUploadTask's upload
 * check of uris for directory.
 */
public final class RenameRequest implements Task {
    public final byte kind;
    public String newName;
    public SftpEntry entry;
    public FilesActivity owner;
    public SftpClient sftp;
    public String parent;
    public java.util.List uris;
    public SftpClient client;
    public FilesActivity activity;
    public String directory;

    public RenameRequest(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        if (this.kind == 2) {
            FileUploadTask check = new FileUploadTask((byte) 2);
            check.target = this.uris;
            check.session = this.client;
            check.source = this.activity;
            check.argument = this.directory;
            return check.execute();
        }
        try {
            SftpClient client = this.sftp;
            String target = FilesActivity.joinPath(this.parent, this.newName);
            try {
                // A successful stat means the name is taken, so control skips the rename and
                // reaches the clash report below.
                client.stat(target);
            } catch (CodedIOException e) {
                // Status 2 is no such file: only a free name is renamed to.
                if (e.code != 2) {
                    // Any other status, such as a permission error, propagates unchanged instead
                    // of being treated as a clash.
                    throw e;
                }
                synchronized (client) {
                    // SFTP request 18 is RENAME, old path then new path.
                    PacketWriter packet = new PacketWriter(18);
                    packet.writeUtf(FilesActivity.joinPath(this.parent, this.entry.name));
                    packet.writeUtf(target);
                    SftpClient.checkStatus(client.send(packet));
                }
                return Unit.INSTANCE;
            }
            // The clash is reported through ShellCommands.ioError with the new name in the
            // message.
            ShellCommands.ioError(this.owner.getString(R.string.exists_already, this.newName));
            return null;
        } catch (Throwable thrown) {
            // Checked failures from stat or send leave unwrapped, so callers see the original
            // exception type.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
