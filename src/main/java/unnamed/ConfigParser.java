package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the output of "ssh -G": one "keyword value" line per option, keywords in lower case.
 */
public final class ConfigParser {
    /** The value ssh reports for each option of KeyParser.keys that the output holds. */
    public static final Map<PathFilter, String> parseKeys(String output) {
        LinkedHashMap<PathFilter, String> values = new LinkedHashMap<>();
        for (String line : output.split("\n")) {
            int space = line.indexOf(' ');
            if (space <= 0) {
                continue;
            }
            PathFilter filter = KeyParser.find(line.substring(0, space));
            if (filter != null && !values.containsKey(filter)) {
                values.put(filter, line.substring(space + 1).trim());
            }
        }
        return values;
    }
}
