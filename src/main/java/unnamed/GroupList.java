/*
 * Presents a RegexMatch's groups as a read-only list of strings. Index 0 is the whole match and
 * size is groupCount plus one. A group that took no part in the match reads as an empty string.
 */
package unnamed;

import java.util.AbstractList;

public final class GroupList extends AbstractList {
    public RegexMatch match;

    @Override
    public final boolean contains(Object obj) {
        // Any non-string argument is reported as absent without scanning.
        if (obj instanceof String) {
            return super.contains(obj);
        }
        return false;
    }

    @Override
    public final Object get(int i) {
        String group = this.match.matcher.group(i);
        return group == null ? "" : group;
    }

    @Override
    public final int size() {
        return this.match.matcher.groupCount() + 1;
    }

    @Override
    public final int indexOf(Object obj) {
        if (obj instanceof String) {
            return super.indexOf(obj);
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (obj instanceof String) {
            return super.lastIndexOf(obj);
        }
        return -1;
    }
}
