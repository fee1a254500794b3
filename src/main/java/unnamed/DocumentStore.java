package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** SftpClient under the name some callers use; SshConnectTask creates a RemoteDir. */
public class DocumentStore extends SftpClient {
    public DocumentStore(InputStream input, OutputStream output) throws IOException {
        super(input, output);
    }
}
