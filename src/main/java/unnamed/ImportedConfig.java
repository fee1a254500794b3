package unnamed;

import java.util.List;

/**
 * The config a merging import would write (text), with what SshConfigHelper.runConfigCheck
 * checks it by: the hosts (items), the present config (source) and the hosts already failing
 * (extra).
 */
public final class ImportedConfig {
    public final String text;
    public final List items;
    public final String source;
    public final List extra;

    public ImportedConfig(String text, List items, String source, List extra) {
        this.text = text;
        this.items = items;
        this.source = source;
        this.extra = extra;
    }
}
