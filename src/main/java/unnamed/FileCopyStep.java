package unnamed;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * One copy pass over files; implementations may throw on I/O errors or a missing digest algorithm.
 */
public interface FileCopyStep {
    void copyFiles(
            Predicate existingNames,
            ContentSupplier resume,
            CopyCallback callback
    ) throws IOException, NoSuchAlgorithmException;
}
