package unnamed;

import java.util.List;

/**
 * The options the host editor offers as spinners, each a PathFilter used as (keyword, choices,
 * aliases): the keyword as written to the config, the values offered, and other spellings of the
 * keyword.
 */
public final class KeyParser {
    public static final List<PathFilter> keys = List.of(
        new PathFilter("Compression", List.of("yes", "no"), List.of()),
        new PathFilter("ForwardAgent", List.of("yes", "no"), List.of()),
        new PathFilter("StrictHostKeyChecking", List.of("yes", "accept-new", "no", "ask"), List.of()),
        new PathFilter("RequestTTY", List.of("yes", "no", "force", "auto"), List.of()));

    /** The descriptor whose keyword or alias is keyword, ignoring case, or null. */
    public static final PathFilter find(String keyword) {
        for (PathFilter filter : keys) {
            if (filter.matches(keyword)) {
                return filter;
            }
        }
        return null;
    }
}
