/*
 * Holds one parsed SSH config block header: its comments, keyword, argument text, items and header
 * line. When the keyword is Host (compared ignoring case) and parseArgs yields exactly one
 * argument that SshConfig accepts as a plain host name, that argument becomes hostname. In every
 * other case, including a parse result of null or several arguments, hostname stays null.
 */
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
        String name = null;
        if (AppUtils.equalsIgnoreCase(keyword, "Host")) {
            ArrayList args = SshConfigUtils.parseArgs(arguments);
            if (args != null) {
                String single = args.size() == 1 ? (String)args.get(0) : null;
                if (single != null) {
                  if (SshConfig.isPlainHostName(single)) {
                    name = single;
                  }
                }
            }
        }

        this.hostname = name;
    }
}
