package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/** A copy pass (see FileCopyStep); run is copyFiles under the name the transfer job calls. */
public interface CopyStep {
    void copyFiles(Transformer onProgress, Task isCancelled, Transformer setTotal)
            throws IOException, NoSuchAlgorithmException;

    default void run(Transformer onProgress, Task isCancelled, Transformer setTotal)
            throws IOException, NoSuchAlgorithmException {
        copyFiles(onProgress, isCancelled, setTotal);
    }
}
