package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SftpClient under the name some callers use; SshConnectTask creates a RemoteDir. */
public class RemoteDir extends DocumentStore {
    public RemoteDir(InputStream input, OutputStream output) throws IOException {
        super(input, output);
    }
}
