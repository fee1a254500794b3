package unnamed;

import java.util.Iterator;
import java.util.List;

/**
 * Describes one config keyword the host editor offers as a spinner and tests whether a written
 * keyword names it. matches tries the main keyword first through AppUtils.matchesKeyword, then
 * each alias in list order, stopping at the first match.
 */
public final class HostOption {
    public final List aliases;
    public final List choices;
    public final String keyword;

    public HostOption(String keyword, List choices, List aliases) {
        this.keyword = keyword;
        this.choices = choices;
        this.aliases = aliases;
    }

    /**
     * True when str matches keyword. Otherwise it is true only if str matches one of the aliases,
     * and an empty alias list gives false.
     */
    public final boolean matches(String str) {
        if (!AppUtils.matchesKeyword(str, this.keyword)) {
            List aliases = this.aliases;
            // A null alias list is handled the same as an empty one.
            if (aliases != null && !aliases.isEmpty()) {
                Iterator iterator = aliases.iterator();
                // Exhausting the iterator without a match returns false; the first matching alias
                // ends the loop with true.
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }
                } while (!AppUtils.matchesKeyword(str, (String) iterator.next()));
                return true;
            }
            return false;
        }
        return true;
    }
}
