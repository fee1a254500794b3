/*
 * Keeps an ssh config file as three parts, headerLines, the HostSpec blocks in entries, and
 * trailingLines, which toString writes back in that order. parseEntry reads one block's items into
 * HostSettings, and buildOptions turns HostSettings back into indented option lines, so a block's
 * items are rewritten whole on each update. The instance methods look blocks up by hostname and
 * list, add, rename, reorder and remove them by editing entries in place. sanitizeEntry makes a
 * block end in a blank or comment line when another block or trailing lines come after it. Lookups
 * compare hostname exactly with equalsNullable, while matchesHostAlias ignores case.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class SshConfig {
    /**
     * Matches a '-' at the start of a string or right after '@', '[' or ':', e.g. the hyphen in
     * "-oX" or in "user@-x".
     */
    public static final Regex HOST_OPTION_PATTERN = new Regex("(^|[@\\[:])-");
    /**
     * Matches "." or ".." standing as a whole segment, preceded by the start, '@' or '[' and
     * followed by the end, '@', ']' or ':', e.g. "user@.." or "[..]".
     */
    public static final Regex DOTS_PATTERN = new Regex("(^|[@\\[])\\.\\.?($|[@\\]:])");

    /**
     * Lines before the first block; toString writes them first, and updateHost may append a blank
     * line to them.
     */
    public ArrayList headerLines;
    /**
     * HostSpec blocks in file order; the methods here replace a block with a new HostSpec instead
     * of changing it, and move or remove blocks in place.
     */
    public ArrayList entries;
    /**
     * Lines after the last block; while this is non-empty, moveHostEntry and removeHost sanitize
     * the last block so it ends in a blank or comment line.
     */
    public List trailingLines;

    /**
     * Passes only hosts that isValidHost accepts and that hold no '[' or ']': "web01" passes, and
     * "[::1]" fails on the brackets alone.
     */
    public static final boolean isPlainHostName(String host) {
        if (isValidHost(host)) {
            for (int i = 0; i < host.length(); i++) {
                char c = host.charAt(i);
                if (c == '[' || c == ']') {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True as soon as one item's keyword, as split by parseKeyValue, is IgnoreUnknown or Include
     * in any case; moveHostEntry uses it to refuse moves.
     */
    public static final boolean hasIncludeDirective(HostSpec hostSpec) {
        List list = hostSpec.items;
        if (!list.isEmpty()) {
            int size = list.size();
            int i = 0;
            while (i < size) {
                Object obj = list.get(i);
                i++;
                Pair keyValue = SshConfigUtils.parseKeyValue((String) obj);
                String key = keyValue != null ? (String) keyValue.first : null;
                if (AppUtils.equalsIgnoreCase(key, "IgnoreUnknown") || AppUtils.equalsIgnoreCase(key, "Include")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rejects exactly "." and "..", and any host with a character that isWhitespaceOrSpace accepts
     * or one of / # * ? ! ^ ~; "web*" fails and "a.b" passes.
     */
    public static boolean isValidHost(String host) {
        if (host.equals(".") || host.equals("..")) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (SshConfigUtils.isWhitespaceOrSpace(c) || StringUtils.containsChar("/#*?!^~", c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilds a block's header line for a new host name while keeping the leading indentation,
     * the keyword as spelled in the file, and any text after the first argument. With no header,
     * or one that parseKeyValue cannot split, it falls back to the keyword, a space and host.
     */
    public static String buildHostLine(HostSpec hostSpec, String host) {
        String line = hostSpec.header;
        String keyword = hostSpec.keyword;
        if (line == null) {
            StringBuilder sb = new StringBuilder(keyword);
            sb.append(" ");
            sb.append(host);
            return sb.toString();
        }
        Pair keyValue = SshConfigUtils.parseKeyValue(line);
        if (keyValue == null) {
            StringBuilder sb2 = new StringBuilder(keyword);
            sb2.append(" ");
            sb2.append(host);
            return sb2.toString();
        }
        String spelledKeyword = (String) keyValue.first;
        String value = (String) keyValue.second;
        int length = value.length();
        int i = 0;
        // Finds the first character of value that is neither space nor tab; i is -1 when value is
        // only blanks, and then no suffix is kept.
        while (true) {
            if (i >= length) {
                i = -1;
                break;
            }
            char c = value.charAt(i);
            if (c != ' ' && c != '\t') {
                break;
            }
            i++;
        }
        // Keep whatever followed the old host argument (e.g. a trailing comment)
        String suffix = "";
        if (i >= 0) {
            // The second part of parseArgument's result is used as the index just past the first
            // argument, and everything from there on becomes suffix.
            Pair argument = SshConfigUtils.parseArgument(value, i);
            String rest = argument != null ? value.substring(((Number) argument.second).intValue()) : null;
            if (rest != null) {
                suffix = rest;
            }
        }
        // Keep the original leading indentation
        int length2 = line.length();
        int i2 = 0;
        // Cuts line down to its leading whitespace; a header made only of whitespace is kept
        // whole, since the loop ends without cutting.
        while (true) {
            if (i2 >= length2) {
                break;
            }
            if (!SshConfigUtils.isWhitespaceOrSpace(line.charAt(i2))) {
                line = line.substring(0, i2);
                break;
            }
            i2++;
        }
        // E.g. a header "  host old" split into keyword "host" and value "old" gives "  host new"
        // for host "new", with an empty suffix.
        StringBuilder sb3 = new StringBuilder(line);
        sb3.append(spelledKeyword);
        sb3.append(" ");
        sb3.append(host);
        sb3.append(suffix);
        return sb3.toString();
    }

    /**
     * Writes a block's items: HostName, User, Port and IdentityFile first, each passed through
     * quoteIfNeeded and left out when empty. Then every forward is written as given, then the
     * other lines, then one blank line.
     */
    public static ArrayList buildOptions(HostSettings host) {
        ArrayList lines = new ArrayList();
        addOption(lines, "HostName", SshConfigUtils.quoteIfNeeded(host.hostName));
        addOption(lines, "User", SshConfigUtils.quoteIfNeeded(host.user));
        addOption(lines, "Port", SshConfigUtils.quoteIfNeeded(host.port));
        addOption(lines, "IdentityFile", SshConfigUtils.quoteIfNeeded(host.identityFile));
        Iterator it = host.localForwards.iterator();
        while (it.hasNext()) {
            addOption(lines, "LocalForward", (String) it.next());
        }
        Iterator it2 = host.remoteForwards.iterator();
        while (it2.hasNext()) {
            addOption(lines, "RemoteForward", (String) it2.next());
        }
        Iterator it3 = host.dynamicForwards.iterator();
        while (it3.hasNext()) {
            addOption(lines, "DynamicForward", (String) it3.next());
        }
        // Other lines are trimmed and blank results dropped, so line.charAt(0) below always has a
        // character.
        Iterable list = host.other;
        ArrayList trimmed = new ArrayList(IterableUtils.sizeOrDefault(list));
        Iterator it4 = list.iterator();
        while (it4.hasNext()) {
            trimmed.add(SshConfigUtils.trimWhitespace((String) it4.next()));
        }
        ArrayList nonEmpty = new ArrayList();
        int size = trimmed.size();
        int i2 = 0;
        while (i2 < size) {
            Object next = trimmed.get(i2);
            i2++;
            if (((String) next).length() > 0) {
                nonEmpty.add(next);
            }
        }
        int size2 = nonEmpty.size();
        int i3 = 0;
        while (i3 < size2) {
            Object next2 = nonEmpty.get(i3);
            i3++;
            String line = (String) next2;
            // Indent the line if doing so does not change how it parses
            if (!SshConfigUtils.isWhitespaceOrSpace(line.charAt(0)) && SshConfigUtils.equalsNullable(SshConfigUtils.parseKeyValue("    ".concat(line)), SshConfigUtils.parseKeyValue(line))) {
                line = "    ".concat(line);
            }
            lines.add(line);
        }
        // This closing blank line means sanitizeEntry leaves a rebuilt block alone.
        lines.add("");
        return lines;
    }

    /**
     * Adds "    keyword value" only for a non-empty value; a value starting with '=' is written
     * after "= ", so User "=x" becomes "    User = =x".
     */
    public static final void addOption(ArrayList lines, String keyword, String value) {
        if (value.length() > 0) {
            lines.add("    " + keyword + " " + (value.startsWith("=") ? "= ".concat(value) : value));
        }
    }

    /**
     * Reads a block's items in order. The first HostName, User, Port, and IdentityFile or
     * IdentityFile2 line each set their field through getArgValue, and forward lines keep their
     * raw value. Every other line that is not blank or a comment goes to other, trimmed. Fields
     * never seen become empty strings.
     */
    public static HostSettings parseEntry(HostSpec hostSpec) {
        String hostName = null;
        ArrayList localForwards = new ArrayList();
        ArrayList remoteForwards = new ArrayList();
        ArrayList dynamicForwards = new ArrayList();
        ArrayList other = new ArrayList();
        List list = hostSpec.items;
        int size = list.size();
        String user = null;
        String port = null;
        String identityFile = null;
        int i = 0;
        while (i < size) {
            Object obj = list.get(i);
            i++;
            String line = (String) obj;
            Pair keyValue = SshConfigUtils.parseKeyValue(line);
            // A line that parseKeyValue cannot split gets an empty key, so it can only land in
            // other.
            if (keyValue == null) {
                keyValue = new Pair("", "");
            }
            String key = (String) keyValue.first;
            String value = (String) keyValue.second;
            if (AppUtils.equalsIgnoreCase(key, "HostName") && hostName == null) {
                hostName = SshConfigUtils.getArgValue(value);
            } else if (AppUtils.equalsIgnoreCase(key, "User") && user == null) {
                user = SshConfigUtils.getArgValue(value);
            } else if (AppUtils.equalsIgnoreCase(key, "Port") && port == null) {
                port = SshConfigUtils.getArgValue(value);
            } else if ((!AppUtils.equalsIgnoreCase(key, "IdentityFile") && !AppUtils.equalsIgnoreCase(key, "IdentityFile2")) || identityFile != null) {
                if (AppUtils.equalsIgnoreCase(key, "LocalForward")) {
                    localForwards.add(value);
                } else if (AppUtils.equalsIgnoreCase(key, "RemoteForward")) {
                    remoteForwards.add(value);
                } else if (AppUtils.equalsIgnoreCase(key, "DynamicForward")) {
                    dynamicForwards.add(value);
                } else if (!StringUtils.isBlankOrComment(line)) {
                    other.add(SshConfigUtils.trimWhitespace(line));
                }
            } else {
                identityFile = SshConfigUtils.getArgValue(value);
            }
        }
        // A block with no hostname yields a HostSettings with an empty name.
        String name = hostSpec.hostname;
        if (name == null) {
            name = "";
        }
        if (hostName == null) {
            hostName = "";
        }
        if (user == null) {
            user = "";
        }
        if (port == null) {
            port = "";
        }
        return new HostSettings(name, hostName, user, port, identityFile == null ? "" : identityFile, localForwards, remoteForwards, dynamicForwards, other);
    }

    /**
     * Appends an empty line to the block at i unless its last item is already blank or a comment.
     * A block with no items gets one too.
     */
    public final void sanitizeEntry(int i) {
        ArrayList blocks = this.entries;
        HostSpec hostSpec = (HostSpec) blocks.get(i);
        String last = (String) IterableUtils.lastOrNull(hostSpec.items);
        if (last != null && StringUtils.isBlankOrComment(last)) {
            return;
        }
        // The block is replaced by a new HostSpec with the same parts and one more item, an empty
        // line.
        blocks.set(i, new HostSpec(hostSpec.comments, hostSpec.keyword, hostSpec.arguments, IterableUtils.plusElement(hostSpec.items, ""), hostSpec.header));
    }

    /**
     * Parses the first block whose name equals host exactly, case included, or returns null when
     * none does. A null host throws NullPointerException.
     */
    public final HostSettings findHost(String host) {
        host.getClass();
        Object found = null;
        for (Object obj : this.entries) {
            if (SshConfigUtils.equalsNullable(((HostSpec) obj).hostname, host)) {
                found = obj;
                break;
            }
        }
        HostSpec hostSpec = (HostSpec) found;
        if (hostSpec != null) {
            return parseEntry(hostSpec);
        }
        return null;
    }

    /**
     * Returns one HostSettings per distinct hostname, taken from its first block, in file order;
     * blocks with a null hostname are left out. Blocks web, db, web give web (from the first
     * block) and db.
     */
    public final ArrayList getAllHosts() {
        ArrayList blocks = this.entries;
        ArrayList named = new ArrayList();
        int size = blocks.size();
        int i = 0;
        int i2 = 0;
        while (i2 < size) {
            Object next = blocks.get(i2);
            i2++;
            if (((HostSpec) next).hostname != null) {
                named.add(next);
            }
        }
        HashSet hashSet = new HashSet();
        ArrayList firsts = new ArrayList();
        int size2 = named.size();
        int i3 = 0;
        while (i3 < size2) {
            Object next2 = named.get(i3);
            i3++;
            if (hashSet.add(((HostSpec) next2).hostname)) {
                firsts.add(next2);
            }
        }
        ArrayList hosts = new ArrayList(firsts.size());
        int size3 = firsts.size();
        // i is still 0 here and now walks firsts.
        while (i < size3) {
            Object obj = firsts.get(i);
            i++;
            hosts.add(parseEntry((HostSpec) obj));
        }
        return hosts;
    }

    /**
     * Gathers the arguments of every block whose keyword is Host in any case, then keeps those
     * that contain '*' or '?' and do not start with '!'; compactList gives the result. Arguments
     * "*.lan", "!*.bad" and "web" keep only "*.lan".
     */
    public final List getWildcardPatterns() {
        ArrayList blocks = this.entries;
        ArrayList hostBlocks = new ArrayList();
        int size = blocks.size();
        int i = 0;
        int i2 = 0;
        while (i2 < size) {
            Object next = blocks.get(i2);
            i2++;
            if (AppUtils.equalsIgnoreCase(((HostSpec) next).keyword, "Host")) {
                hostBlocks.add(next);
            }
        }
        ArrayList args = new ArrayList();
        int size2 = hostBlocks.size();
        int i3 = 0;
        while (i3 < size2) {
            Object next2 = hostBlocks.get(i3);
            i3++;
            Iterable parsed = SshConfigUtils.parseArgs(((HostSpec) next2).arguments);
            // A null from parseArgs counts as no arguments.
            if (parsed == null) {
                parsed = EmptyList.INSTANCE;
            }
            IterableUtils.addAllTo(parsed, args);
        }
        ArrayList patterns = new ArrayList();
        int size3 = args.size();
        while (i < size3) {
            Object next3 = args.get(i);
            i++;
            String arg = (String) next3;
            if (!StringUtils.hasPrefix(arg, "!") && (StringUtils.containsChar(arg, '*') || StringUtils.containsChar(arg, '?'))) {
                patterns.add(next3);
            }
        }
        return SshConfigUtils.compactList(patterns);
    }

    /**
     * True when some Host line lists alias as an argument, compared ignoring case. Blocks for host
     * skippedHost are skipped; a null skippedHost skips none.
     */
    public final boolean matchesHostAlias(String alias, String skippedHost) {
        ArrayList arrayList = this.entries;
        if (!arrayList.isEmpty()) {
            int size = arrayList.size();
            int i = 0;
            while (i < size) {
                Object next = arrayList.get(i);
                i++;
                HostSpec hostSpec = (HostSpec) next;
                if ((skippedHost == null || !SshConfigUtils.equalsNullable(hostSpec.hostname, skippedHost)) && AppUtils.equalsIgnoreCase(hostSpec.keyword, "Host")) {
                    Collection parsed = SshConfigUtils.parseArgs(hostSpec.arguments);
                    if (parsed == null) {
                        parsed = EmptyList.INSTANCE;
                    }
                    if (!parsed.isEmpty()) {
                        Iterator it = parsed.iterator();
                        while (it.hasNext()) {
                            String arg = (String) it.next();
                            if (arg == null ? false : arg.equalsIgnoreCase(alias)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Moves the first block of host to position slot among each host's first block, clamping slot into
     * range. Returns true when host has no block. Returns false when the moved block, or any block
     * passed over, has Include or IgnoreUnknown.
     */
    public final boolean moveHostEntry(String host, int slot) {
        Integer zero = 0;
        ArrayList blocks = this.entries;
        // named holds the entries index of every block with a hostname, and firsts keeps the first
        // such index per hostname. A slot is therefore a position in firsts, and the value stored
        // there is an index in entries.
        IntProgression indices = SshConfigUtils.indicesOf(blocks);
        ArrayList named = new ArrayList();
        Iterator it = indices.iterator();
        while (true) {
            IntRangeIterator intRangeIterator = (IntRangeIterator) it;
            if (!intRangeIterator.more) {
                break;
            }
            Object next = intRangeIterator.next();
            if (((HostSpec) blocks.get(((Number) next).intValue())).hostname != null) {
                named.add(next);
            }
        }
        HashSet hashSet = new HashSet();
        ArrayList firsts = new ArrayList();
        int size = named.size();
        int i2 = 0;
        while (i2 < size) {
            Object next2 = named.get(i2);
            i2++;
            if (hashSet.add(((HostSpec) blocks.get(((Number) next2).intValue())).hostname)) {
                firsts.add(next2);
            }
        }
        int size2 = firsts.size();
        int i3 = 0;
        Object found = null;
        while (true) {
            if (i3 >= size2) {
                break;
            }
            Object next4 = firsts.get(i3);
            i3++;
            if (SshConfigUtils.equalsNullable(((HostSpec) blocks.get(((Number) next4).intValue())).hostname, host)) {
                found = next4;
                break;
            }
        }
        Integer fromIndex = (Integer) found;
        if (fromIndex == null) {
            return true;
        }
        int from = fromIndex.intValue();
        IntProgression slots = SshConfigUtils.indicesOf(firsts);
        int lastSlot = slots.last;
        if (slots.isEmpty()) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: " + slots + ".");
        }
        // Clamps slot into 0..lastSlot: with firsts [0, 2, 5], slot 9 becomes 2 and slot -1
        // becomes 0.
        if (slot < zero.intValue()) {
            slot = zero.intValue();
        } else if (slot > Integer.valueOf(lastSlot).intValue()) {
            slot = Integer.valueOf(lastSlot).intValue();
        }
        int to = ((Number) firsts.get(slot)).intValue();
        // passed covers the blocks the moved block crosses; with from 0 and to 5 it runs from 1 up
        // to 5.
        IntProgression passed = from < to ? new IntProgression(from + 1, to, 1) : SshConfigUtils.intRangeUntil(to, from);
        if (hasIncludeDirective((HostSpec) blocks.get(from))) {
            return false;
        }
        // Refuse to move across non-host blocks, duplicates of the same host or includes
        if (!(((Object) passed instanceof Collection) && ((Collection) (Object) passed).isEmpty())) {
            Iterator it2 = passed.iterator();
            while (true) {
                IntRangeIterator intRangeIterator2 = (IntRangeIterator) it2;
                if (!intRangeIterator2.more) {
                    break;
                }
                int index = intRangeIterator2.nextInt();
                String name = ((HostSpec) blocks.get(index)).hostname;
                // With firsts [0, 2, 5], moving the block at 0 to slot 2 checks entries 1 to 5, so
                // an unnamed block at 1 or a second block for host at 3 stops the move.
                if (name == null || name.equalsIgnoreCase(host) || hasIncludeDirective((HostSpec) blocks.get(index))) {
                    return false;
                }
            }
        }
        HostSpec lastBlock = (HostSpec) IterableUtils.lastOrNull(blocks);
        // Removing first shifts later indices down, so a forward move lands after the block that
        // was at to: A, B, C with from 0 and to 2 becomes B, C, A. A backward move lands before
        // that block.
        blocks.add(to, blocks.remove(from));
        // If the block that was last no longer is, sanitizeEntry makes it end in a blank or
        // comment line before the block now after it.
        int lastIndex = blocks.lastIndexOf(lastBlock);
        if (lastIndex != blocks.size() - 1) {
            sanitizeEntry(lastIndex);
        }
        // When trailing lines are present, the new last block is sanitized as well.
        if (!this.trailingLines.isEmpty()) {
            sanitizeEntry(blocks.size() - 1);
            return true;
        }
        return true;
    }

    /**
     * oldName is the host's current name, or null for a new host. On rename the header line is
     * rebuilt, and later blocks of the old name are renamed too, keeping their items.
     */
    public final void updateHost(String oldName, HostSettings host) {
        int index;
        ArrayList blocks = this.entries;
        String name = host.name;
        int firstOther = -1;
        // index is the first block whose hostname equals oldName exactly, or -1 when oldName is
        // null or unmatched, in which case a new block is added.
        if (oldName != null) {
            Iterator it = blocks.iterator();
            int i2 = 0;
            while (true) {
                if (!it.hasNext()) {
                    index = -1;
                    break;
                } else {
                    Object next = it.next();
                    if (SshConfigUtils.equalsNullable(((HostSpec) next).hostname, oldName)) {
                        index = i2;
                        break;
                    }
                    i2++;
                }
            }
        } else {
            index = -1;
        }
        if (index < 0) {
            // New hosts go before the first non-host block
            Iterator it2 = blocks.iterator();
            int i3 = 0;
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                if (((HostSpec) it2.next()).hostname == null) {
                    firstOther = i3;
                    break;
                }
                i3++;
            }
            int insertAt = firstOther;
            if (insertAt < 0) {
                insertAt = blocks.size();
            }
            // When the new block goes first and headerLines starts with a line that is neither
            // blank nor a comment, an empty line is appended to headerLines.
            if (insertAt == 0) {
                String firstLine = (String) IterableUtils.firstOrNull(this.headerLines);
                if (firstLine != null && !StringUtils.isBlankOrComment(firstLine)) {
                    this.headerLines = IterableUtils.plusElement(this.headerLines, "");
                }
            }
            // A null header makes toString write "Host " plus the name; the items come from
            // buildOptions.
            blocks.add(insertAt, new HostSpec(EmptyList.INSTANCE, "Host", name, buildOptions(host), null));
            return;
        }
        // The header is kept when the name is unchanged and rebuilt by buildHostLine otherwise.
        // The block's keyword becomes "Host" and its items are rebuilt from host, while its
        // comments stay.
        String header = name.equals(oldName) ? ((HostSpec) blocks.get(index)).header : buildHostLine((HostSpec) blocks.get(index), name);
        HostSpec hostSpec = (HostSpec) blocks.get(index);
        blocks.set(index, new HostSpec(hostSpec.comments, "Host", name, buildOptions(host), header));
        if (!name.equals(oldName)) {
            int size2 = blocks.size();
            // Later blocks of the old name keep their keyword and items, and only their hostname
            // and header change; e.g. renaming web to web2 also relabels a second web block.
            for (int i4 = index + 1; i4 < size2; i4++) {
                HostSpec hostSpec2 = (HostSpec) blocks.get(i4);
                if (SshConfigUtils.equalsNullable(hostSpec2.hostname, oldName)) {
                    blocks.set(i4, new HostSpec(hostSpec2.comments, hostSpec2.keyword, name, hostSpec2.items, buildHostLine(hostSpec2, name)));
                }
            }
        }
    }

    /**
     * Removes every block of host, compacting the list in place while keeping order, then
     * drops the leftover tail.
     */
    public final void removeHost(String host) {
        ArrayList blocks = this.entries;
        int size = blocks.size() - 1;
        int i = 0;
        // i2 reads every block and i3 is the next write slot, and a block is copied down only
        // after earlier blocks were dropped. For A, B, A, C with A removed, B and C move to 0 and
        // 1, and i ends at 2.
        if (size >= 0) {
            int i2 = 0;
            int i3 = 0;
            while (true) {
                Object obj = blocks.get(i2);
                if (!SshConfigUtils.equalsNullable(((HostSpec) obj).hostname, host)) {
                    if (i3 != i2) {
                        blocks.set(i3, obj);
                    }
                    i3++;
                }
                if (i2 == size) {
                    break;
                } else {
                    i2++;
                }
            }
            i = i3;
        }
        if (i < blocks.size()) {
            // Deletes from the end back to i, e.g. index 3 and then index 2 in the example above.
            int size2 = blocks.size() - 1;
            if (i <= size2) {
                while (true) {
                    blocks.remove(size2);
                    if (size2 == i) {
                        break;
                    } else {
                        size2--;
                    }
                }
            }
        }
        // Sanitizing is needed only when trailing lines follow the blocks and at least one block
        // is left.
        if (this.trailingLines.isEmpty() || blocks.isEmpty()) {
            return;
        }
        sanitizeEntry(blocks.size() - 1);
    }

    /**
     * Every line is followed by '\n'. A block writes its comments lines first, then its header
     * (header, or keyword and arguments when header is null), then its items.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        List list = this.headerLines;
        int size = list.size();
        int i = 0;
        while (i < size) {
            Object obj = list.get(i);
            i++;
            sb.append((String) obj);
            sb.append('\n');
        }
        List<HostSpec> list2 = this.entries;
        int size2 = list2.size();
        int i2 = 0;
        while (i2 < size2) {
            Object obj2 = list2.get(i2);
            i2++;
            HostSpec hostSpec = (HostSpec) obj2;
            Iterator it = hostSpec.comments.iterator();
            while (it.hasNext()) {
                sb.append((String) it.next());
                sb.append('\n');
            }
            String str = hostSpec.header;
            if (str == null) {
                StringBuilder sb2 = new StringBuilder(hostSpec.keyword);
                sb2.append(" ");
                sb2.append(hostSpec.arguments);
                str = sb2.toString();
            }
            sb.append(str);
            sb.append('\n');
            List list3 = hostSpec.items;
            int size3 = list3.size();
            int i3 = 0;
            while (i3 < size3) {
                Object obj3 = list3.get(i3);
                i3++;
                sb.append((String) obj3);
                sb.append('\n');
            }
        }
        Iterator it2 = this.trailingLines.iterator();
        while (it2.hasNext()) {
            sb.append((String) it2.next());
            sb.append('\n');
        }
        return sb.toString();
    }
}
