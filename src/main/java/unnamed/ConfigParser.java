/*
 * Turns ssh -G output into a map from HostOption to value, keeping line order and ignoring unknown
 * keywords.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the output of "ssh -G": one "keyword value" line per option, keywords in lower case.
 */
public final class ConfigParser {
    /** The value ssh reports for each option of HostOptions.keys that the output holds. */
    public static final Map<HostOption, String> parseKeys(String output) {
        LinkedHashMap<HostOption, String> values = new LinkedHashMap<>();
        for (String line : output.split("\n")) {
            int space = line.indexOf(' ');
            // Skips blank lines and lines with no space or a leading space.
            if (space <= 0) {
                continue;
            }
            HostOption option = HostOptions.find(line.substring(0, space));
            // The first line for an option wins; later repeats are ignored.
            if (option != null && !values.containsKey(option)) {
                values.put(option, line.substring(space + 1).trim());
            }
        }
        return values;
    }
}
