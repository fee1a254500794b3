package unnamed;

import java.util.List;

public class HostEntry extends AppUtils {
    public final String name;
    public final List forwards;
    public final List identityFiles;
    public final int port;

    public final long createdAt;
    public final long updatedAt;
    public final long lastUsedAt;
    public final String group;

    /**
     * A null name or identityFiles throws NullPointerException. forwards and group are stored as
     * given, so either may be null.
     */
    public HostEntry(String name, List forwards, List identityFiles, int port, long createdAt, long updatedAt, long lastUsedAt, String group) {
        name.getClass();
        identityFiles.getClass();
        this.name = name;
        this.forwards = forwards;
        this.identityFiles = identityFiles;
        this.port = port;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.lastUsedAt = lastUsedAt;
        this.group = group;
    }

    @Override
    public final List getForwards() {
        return forwards;
    }

    /**
     * Always false for this type.
     */
    @Override
    public final boolean isSelected() {
        return false;
    }
}
