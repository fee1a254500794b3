/*
 * Pairs a Matcher with the input it ran on. The first getGroups call builds a GroupList view of
 * the groups, and later calls return that same view. A null input throws at construction.
 */
package unnamed;

import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.regex.Matcher;

public final class RegexMatch {
    public final CharSequence input;
    public GroupList groupList;
    public final Matcher matcher;

    public RegexMatch(Matcher matcher, CharSequence input) {
        input.getClass();
        this.matcher = matcher;
        this.input = input;
    }

    public final List getGroups() {
        if (this.groupList == null) {
            GroupList groups = new GroupList();
            groups.match = this;
            VarHandle.storeStoreFence();
            this.groupList = groups;
        }
        return this.groupList;
    }
}
