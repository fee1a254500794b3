/*
 * Obtains the SFTP client for a session and returns the remote canonical path of ".". With connect
 * set, it builds the SftpClient on the given streams and stores it in the session, counting down
 * exitLatch even if construction throws. Otherwise it waits on exitLatch and uses the stored
 * client. When none was stored it reports files_not_connected through ShellCommands.ioError.
 */
package unnamed;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lists the remote home directory. The connecting caller creates the SftpClient, and other callers
 * wait until that attempt ends.
 */
public final class SshConnectTask implements Task {
    public FilesActivity activity;
    public boolean connect;
    public InputStream input;
    public OutputStream output;
    public SshSession session;

    @Override
    public final Object execute() {
        try {
            boolean connect = this.connect;
            InputStream inputStream = this.input;
            OutputStream outputStream = this.output;
            SshSession sshSession = this.session;
            FilesActivity filesActivity = this.activity;
            SftpClient client;
            if (connect) {
                try {
                    client = new SftpClient(inputStream, outputStream);
                    sshSession.sftp = client;
                } finally {
                    // Counting down in finally keeps waiting callers from blocking forever when
                    // SftpClient construction fails.
                    sshSession.exitLatch.countDown();
                }
            } else {
                sshSession.exitLatch.await();
                client = sshSession.sftp;
                if (client == null) {
                    ShellCommands.ioError(filesActivity.getString(R.string.files_not_connected));
                    // Reached only if ioError returns instead of throwing; the caller then gets
                    // null.
                    return null;
                }
            }
            return client.canonicalPath(".");
        } catch (Throwable error) {
            // Checked exceptions, such as an InterruptedException from await, pass through
            // unwrapped.
            throw rethrow(error);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
