/*
 * Holds one parsed Host block as nine fields and gives it value semantics: equals compares all
 * nine, hashCode combines them in the same order, and toString prints them all. withOther builds a
 * copy with a new list of other options and shares the remaining fields. VARIABLE_PATTERN is one
 * shared compiled pattern for ${NAME} references.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable parsed host entry. hashCode calls hashCode on every field, so every field must be
 * non-null.
 */
public final class HostSettings {
    public final String name;
    public final String hostName;
    public final String user;
    /**
     * port is text, compared as text, so "22" and "022" count as different entries.
     */
    public final String port;
    public final String identityFile;
    public final List localForwards;
    public final List remoteForwards;
    public final List dynamicForwards;
    public final List other;

    /**
     * Matches "${NAME}" made of letters, digits and underscores, e.g. "${HOME}". It does not match
     * "$HOME".
     */
    public static final Regex VARIABLE_PATTERN = new Regex("\\$\\{[A-Za-z0-9_]+\\}");

    /**
     * Only identityFile and dynamicForwards are null-checked here.
     */
    public HostSettings(String name, String hostName, String user, String port, String identityFile, List localForwards, List remoteForwards, List dynamicForwards, List other) {
        // getClass on a null reference throws NullPointerException, so a null identityFile or
        // dynamicForwards fails at construction; the other seven arguments are stored as given.
        identityFile.getClass();
        dynamicForwards.getClass();
        this.name = name;
        this.hostName = hostName;
        this.user = user;
        this.port = port;
        this.identityFile = identityFile;
        this.localForwards = localForwards;
        this.remoteForwards = remoteForwards;
        this.dynamicForwards = dynamicForwards;
        this.other = other;
    }

    @Override
    public final boolean equals(Object other) {
        // The same object is equal without comparing fields.
        if (this == other) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof HostSettings)) {
            return false;
        }
        HostSettings that = (HostSettings) other;
        // The first four fields are compared with plain equals and the rest null-tolerantly.
        if (!name.equals(that.name) || !hostName.equals(that.hostName) || !user.equals(that.user) || !port.equals(that.port)) {
            return false;
        }
        // Fields are checked in declaration order, and the first difference returns false.
        if (!KotlinUtils.equalsNullable(identityFile, that.identityFile)) {
            return false;
        }
        if (!KotlinUtils.equalsNullable(localForwards, that.localForwards)) {
            return false;
        }
        if (!KotlinUtils.equalsNullable(remoteForwards, that.remoteForwards)) {
            return false;
        }
        return KotlinUtils.equalsNullable(dynamicForwards, that.dynamicForwards) &&
                KotlinUtils.equalsNullable(this.other, that.other);
    }

    @Override
    public final int hashCode() {
        // Each field is folded in with the multiplier 31 in declaration order. Entries equal by
        // equals therefore get equal hashes.
        int result = name.hashCode() * 31;
        // Worked example with hashes name 1, hostName 2, user 3: 1*31 = 31, plus 2 is 33, times 31
        // is 1023, plus 3 is 1026, and so on; int overflow wraps silently, which hashing
        // tolerates.
        result += hostName.hashCode();
        result *= 31;
        result += user.hashCode();
        result *= 31;
        result += port.hashCode();
        result *= 31;
        result += identityFile.hashCode();
        result *= 31;
        result += localForwards.hashCode();
        result *= 31;
        result += remoteForwards.hashCode();
        result *= 31;
        result += dynamicForwards.hashCode();
        result *= 31;
        result += other.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        // Lists print through their own toString, so the output shows each element.
        return "Host(name=" + name +
                ", hostName=" + hostName +
                ", user=" + user +
                ", port=" + port +
                ", identityFile=" + identityFile +
                ", localForwards=" + localForwards +
                ", remoteForwards=" + remoteForwards +
                ", dynamicForwards=" + dynamicForwards +
                ", other=" + other +
                ")";
    }

    /**
     * Returns a copy of host with other replaced by list. The forward lists are the same list
     * objects as in host and are not duplicated.
     */
    public static final HostSettings withOther(HostSettings host, ArrayList list) {
        // Every field but other is read into a local before the null checks.
        String name = host.name;
        String hostName = host.hostName;
        String user = host.user;
        String port = host.port;
        String identityFile = host.identityFile;
        List localForwards = host.localForwards;
        List remoteForwards = host.remoteForwards;
        List dynamicForwards = host.dynamicForwards;
        host.getClass();
        // These checks make a null identityFile or forward list fail here, before construction;
        // the new list is not checked.
        identityFile.getClass();
        localForwards.getClass();
        remoteForwards.getClass();
        dynamicForwards.getClass();
        return new HostSettings(name, hostName, user, port, identityFile, localForwards, remoteForwards, dynamicForwards, list);
    }
}
