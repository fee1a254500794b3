package unnamed;

import java.util.Set;

/** A name and a path with a set of selected names. */
public final class PathSelection {
    //region Fields
    public Set<String> selectedNames;
    /**
     * All fields start null until a caller assigns them.
     */
    public String name;
    public String path;
    //endregion
}
