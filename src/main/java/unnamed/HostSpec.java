package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class HostSpec {
    public final List comments;
    public final String keyword;
    public final String arguments;
    public final ArrayList items;
    public final String header;
    public final String hostname;

    public HostSpec(List comments, String keyword, String arguments, ArrayList items, String header) {
        // The arguments must not be null.
        arguments.getClass();
        this.comments = comments;
        this.keyword = keyword;
        this.arguments = arguments;
        this.items = items;
        this.header = header;
        // The hostname stays null unless the keyword is Host in any case and the arguments parse
        // to exactly one plain host name. For example, "Host a b" gives null.
        String n = null;
        if (AppUtils.equalsIgnoreCase(keyword, "Host")) {
            ArrayList v = SshConfigUtils.parseArgs(arguments);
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
