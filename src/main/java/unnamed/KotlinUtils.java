/*
 * Exposes the SshConfigUtils statics under a second name, and adds a check that tells a
 * missing-file failure from other errors.
 */
package unnamed;

/**
 * The shared helpers: SshConfigUtils holds every body, and some callers reach them through this
 * name.
 */
public abstract class KotlinUtils extends SshConfigUtils {
    /** True when opening a document failed because it is not there. */
    public static boolean isMissing(Exception e) {
        return e instanceof java.io.FileNotFoundException;
    }
}
