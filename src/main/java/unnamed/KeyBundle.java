package unnamed;

import java.util.List;

/**
 * The config a merging restore writes (text), with what SshConfigHelper.runConfigCheck checks
 * it by: the hosts (items), the present config (source) and the hosts already failing (extra).
 */
public class KeyBundle {
    public final String text;
    public final List items;
    public final String source;
    public final List extra;

    public KeyBundle(String text, List items, String source, List extra) {
        this.text = text;
        this.items = items;
        this.source = source;
        this.extra = extra;
    }
}
