/*
 * An immutable pairing of a kind byte and a source object, both fixed at construction and readable
 * by any caller.
 */
package unnamed;

/**
 * What SshConfigUtils.countGroups counts: kind 0 groups config lines by keyword, any other kind
 * groups pairs by HostActivity.groupKey of their first value.
 */
public final class KeyGrouping {
    public final byte kind;
    public final Object source;

    public KeyGrouping(byte kind, Object source) {
        this.kind = kind;
        this.source = source;
    }
}
