package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class HostSpec {
    public final List entries;
    public final String keyword;
    public final String source;
    public final ArrayList items;
    public final String key;
    public final String hostname;

    public HostSpec(List entries, String keyword, String source, ArrayList items, String key) {
        // The source must not be null.
        source.getClass();
        this.entries = entries;
        this.keyword = keyword;
        this.source = source;
        this.items = items;
        this.key = key;
        // The hostname stays null unless the keyword is Host in any case and the arguments parse
        // to exactly one plain host name. For example, "Host a b" gives null.
        String n = null;
        if (AppUtils.equalsIgnoreCase(keyword, "Host")) {
            ArrayList v = SshConfigUtils.parseArgs(source);
            if (v != null) {
                String wildcard = v.size() == 1 ? (String)v.get(0) : null;
                if (wildcard != null) {
                  if (SshConfig.isPlainHostName(wildcard)) {
                    n = wildcard;
                  }
                }
            }
        }

        this.hostname = n;
    }
}
