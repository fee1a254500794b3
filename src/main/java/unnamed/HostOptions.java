/*
 * Holds a fixed list of four option descriptors and a linear lookup over them. find walks the list
 * in order, so a name matching two descriptors resolves to the earlier one.
 */
package unnamed;

import java.util.List;

/**
 * The options the host editor offers as spinners, each a HostOption used as (keyword, choices,
 * aliases): the keyword as written to the config, the values offered, and other spellings of the
 * keyword.
 */
public final class HostOptions {
    /**
     * List.of builds an immutable list, so adding or removing descriptors at run time throws
     * UnsupportedOperationException.
     */
    public static final List<HostOption> keys = List.of(
        new HostOption("Compression", List.of("yes", "no"), List.of()),
        new HostOption("ForwardAgent", List.of("yes", "no"), List.of()),
        new HostOption("StrictHostKeyChecking", List.of("yes", "accept-new", "no", "ask"), List.of()),
        new HostOption("RequestTTY", List.of("yes", "no", "force", "auto"), List.of()));

    /** The descriptor whose keyword or alias is keyword, ignoring case, or null. */
    public static final HostOption find(String keyword) {
        for (HostOption option : keys) {
            if (option.matches(keyword)) {
                return option;
            }
        }
        // An unlisted keyword, such as Port, yields null, and callers must handle it.
        return null;
    }
}
