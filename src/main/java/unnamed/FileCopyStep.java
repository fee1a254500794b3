package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * One copy pass over files; implementations may throw on I/O errors or a missing digest algorithm.
 * onProgress gets the bytes (or items) done and returns false to cancel; isCancelled returns
 * whether to stop; setTotal gets the total, -1 when unknown.
 */
public interface FileCopyStep {
    void copyFiles(
            Transformer onProgress,
            Task isCancelled,
            Transformer setTotal
    ) throws IOException, NoSuchAlgorithmException;
}
