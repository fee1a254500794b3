/*
 * Builds a static character set once, at class loading, from a fixed string, for per-character
 * membership checks.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

/** The characters a key name (a file in the key folder) may hold. */
public final class FileNames {
    public static final Set<Character> ALLOWED_CHARS = new HashSet<>();

    static {
        for (char c : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._-@+".toCharArray()) {
            ALLOWED_CHARS.add(c);
        }
    }

    private FileNames() {
    }
}
