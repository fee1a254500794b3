package unnamed;

import java.util.Iterator;
import java.util.List;

public final class PathFilter {
    public final List excludes;
    public final List includes;
    public final String root;

    public PathFilter(String root, List includes, List excludes) {
        this.root = root;
        this.includes = includes;
        this.excludes = excludes;
    }

    /**
     * True when str matches root. Otherwise it is true only if str matches one of the excludes,
     * and an empty exclude list gives false.
     */
    public final boolean matches(String str) {
        if (!AppUtils.matchesPath(str, this.root)) {
            List excludes = this.excludes;
            if (excludes != null && !excludes.isEmpty()) {
                Iterator iterator = excludes.iterator();
                do {
                    if (!iterator.hasNext()) {
                        return false;
                    }
                } while (!AppUtils.matchesPath(str, (String) iterator.next()));
                return true;
            }
            return false;
        }
        return true;
    }
}
