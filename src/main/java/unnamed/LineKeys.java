/*
 * Turns a config line into a case-insensitive grouping key by lower-casing, with Locale.ROOT, the
 * keyword that SshConfigUtils.parseKeyValue splits off.
 */
package unnamed;

import java.util.Locale;

/**
 * The grouping key of a config line: its keyword in lower case, as ssh compares keywords without
 * case. A line with no keyword has the key null.
 */
public final class LineKeys {
    public static final Object keyOf(String line) {
        Pair pair = SshConfigUtils.parseKeyValue(line);
        return pair != null ? ((String) pair.first).toLowerCase(Locale.ROOT) : null;
    }
}
