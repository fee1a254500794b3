/*
 * Parses OpenSSH-style config text and provides a mix of collection, range, Android UI, document
 * and process helpers. Config lines are split by parseKeyValue, which uses parseKeyAndValue and
 * skipLeadingWhitespace. parseConfig groups those lines into Host/Match blocks and uses
 * pruneConfigLines to move each block's leading comments ahead of its header. Values are unquoted
 * through getArgValue, which tokenizes with parseArgs and parseArgument. showStrayProcesses scans
 * /proc with readProcessStat to find this user's leftover processes before it runs an unlock task.
 * The only shared state is the constant EMPTY_OBJECTS; every method is static and keeps no data
 * between calls.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.OperationCanceledException;
import android.provider.DocumentsContract;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructTimespec;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/**
 * Holds static helpers only and is never instantiated; the abstract modifier just blocks
 * construction.
 */
public abstract class SshConfigUtils {
    /**
     * Returned by toObjectArray for empty collections; it has no slots, so all callers can share
     * one instance.
     */
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    /**
     * Splits an option string into shell-style words and returns null if any word has an
     * unterminated quote. Example "-p 22 # x": skip nothing, parseArgument gives ("-p", 2), skip
     * the space, gives ("22", 5), skip the space, then '#' ends the scan, so the result is ["-p",
     * "22"].
     */
    public static ArrayList parseArgs(String sshOptionString) {
        ArrayList args = new ArrayList<>();
        int i = 0;
        while (true) {
            if (i < sshOptionString.length() && (sshOptionString.charAt(i) == ' ' || sshOptionString.charAt(i) == '\t')) {
                ++i;
                continue;
            }
            // A '#' counts as a comment only at the start of a word, so "a#b" stays one argument.
            if (i == sshOptionString.length() || sshOptionString.charAt(i) == '#') {
                return args;
            }
            // At this point i is on a non-blank character, so parseArgument consumes at least one
            // character and the loop always advances.
            Pair parsed = parseArgument(sshOptionString, i);
            if (parsed == null) {
                return null;
            }
            String arg = (String) parsed.first;
            // The returned index points at the blank that ended the word, or at the end of the
            // string, so the next pass resumes from there.
            i = ((Number) parsed.second).intValue();
            args.add(arg);
        }
    }

    /**
     * Reads one shell-style argument starting at {@code i}, honouring quotes and backslash escapes.
     * Returns the argument and the index where parsing stopped, or null on an unterminated quote.
     */
    public static Pair parseArgument(String s, int i) {
        StringBuilder builder = new StringBuilder();
        // Holds the opening quote character while inside quotes and is null outside them.
        Character quote = null;
        for (; i < s.length(); i++) {
            char ch = s.charAt(i);
            int next = i + 1;
            Character nextChar;
            if (next >= 0 && next < s.length()) {
                nextChar = s.charAt(next);
            } else {
                // At the last character there is no lookahead, so a trailing backslash is kept as
                // a literal.
                nextChar = null;
            }
            // A backslash escapes a quote or another backslash anywhere, but escapes a space only
            // outside quotes; before any other character it stays literal. Example: a\ b gives "a
            // b", and "x\"y" gives x"y.
            if (ch == '\\' && nextChar != null
                    && (StringUtils.containsChar("'\"\\", nextChar) || quote == null && nextChar.charValue() == ' ')) {
                builder.append(nextChar.charValue());
                // Jumps onto the escaped character; the for-loop's i++ then moves past it.
                i = next;
            } else {
                // An unquoted blank ends the argument, and i is left on that blank for parseArgs.
                if (quote == null && (ch == ' ' || ch == '\t')) {
                    break;
                }
                // Only the character that opened the quote can close it, so the other quote kind
                // is literal inside: "it's" gives it's. Quoted and bare parts join, so a"b c"d
                // gives ab cd.
                if (quote == null && (ch == '"' || ch == '\'')) {
                    quote = ch;
                } else if (quote != null && ch == quote.charValue()) {
                    quote = null;
                } else {
                    builder.append(ch);
                }
            }
        }
        // Reaching the end with an open quote makes the whole argument invalid.
        if (quote != null) {
            return null;
        }
        return new Pair(builder.toString(), i);
    }

    /**
     * Trims the line on both sides if that keeps its parsed option unchanged, otherwise only at the end.
     */
    public static String trimWhitespace(String string) {
        // First finds the first and last non-whitespace indexes in a two-phase scan. It then
        // checks whether dropping the leading whitespace changes what parseKeyValue reads from the
        // line.
        int right = string.length() - 1;
        int left = 0;
        boolean startFound = false;
        while (left <= right) {
            // The scan reads from the left until startFound is set, then reads from the right end.
            char ch = string.charAt(!startFound ? left : right);
            boolean isWhitespace = StringUtils.containsChar(" \t\r\n", ch) || (ch == '\f');
            if (!startFound) {
                if (!isWhitespace) {
                    startFound = true;
                    continue;
                }
                left++;
                continue;
            }
            if (!isWhitespace) {
                break;
            }
            right--;
        }
        // If the line is entirely whitespace, left ends at length and right at length - 1, so this
        // gives an empty string.
        String trimmed = string.subSequence(left, right + 1).toString();
        // Leading whitespace is removed only when the parsed key and value stay equal; both sides
        // being null, as for two blank lines, also counts as equal.
        if (equalsNullable(parseKeyValue(trimmed), parseKeyValue(string))) {
            return trimmed;
        }
        // Fallback path: keeps any leading whitespace and removes only trailing whitespace.
        int end = string.length() - 1;
        if (end >= 0) {
            while (true) {
                int next = end - 1;
                char ch = string.charAt(end);
                if (!StringUtils.containsChar(" \t\r\n", ch) && ch != '\f') {
                    return string.subSequence(0, end + 1).toString();
                }
                if (next < 0) {
                    break;
                }
                end = next;
            }
        }
        return "";
    }

    /**
     * Compares the keyword and the raw value with AppUtils.equalsIgnoreCase; the value is not
     * unquoted here, so RequestTTY "yes" with quotes does not match.
     */
    public static boolean isRequestTty(String currentOption) {
        Pair keyValue = parseKeyValue(currentOption);
        if (keyValue != null && AppUtils.equalsIgnoreCase((String) keyValue.first, "RequestTTY") && AppUtils.equalsIgnoreCase((String) keyValue.second, "yes")) {
            return true;
        }
        return false;
    }

    /**
     * A bare "RemoteCommand" line has no separator, and parseKeyValue turns its null value into
     * "", so the line matches.
     */
    public static boolean isRemoteCommandEmpty(String currentOption) {
        Pair keyValue = parseKeyValue(currentOption);
        if (keyValue != null && AppUtils.equalsIgnoreCase((String) keyValue.first, "RemoteCommand") && equalsNullable(keyValue.second, "")) {
            return true;
        }
        return false;
    }

    public static boolean isIdentitiesOnly(String currentOption) {
        Pair keyValue = parseKeyValue(currentOption);
        if (keyValue != null && AppUtils.equalsIgnoreCase((String) keyValue.first, "IdentitiesOnly") && AppUtils.equalsIgnoreCase((String) keyValue.second, "yes")) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the raw pair, this unquotes the value: IdentityFile "a b" gives a b. It is null only
     * for blank, comment or unparseable lines.
     */
    public static String getValue(String currentOption) {
        Pair keyValue = parseKeyValue(currentOption);
        if (keyValue != null) {
            String value = (String) keyValue.second;
            if (value != null) {
                return getArgValue(value);
            }
        }
        return null;
    }

    /**
     * Splits a config line into keyword and value; returns null for blank lines and comments.
     */
    public static Pair parseKeyValue(final String line) {
        // Only trailing whitespace is cut here; leading whitespace is handled by re-parsing the
        // key below.
        int end = line.length() - 1;
        CharSequence trimmedEnd;
        trim: {
            if (end >= 0) {
                while (true) {
                    int next = end - 1;
                    char ch = line.charAt(end);
                    if (!StringUtils.containsChar(" \t\r\n", ch) && ch != '\f') {
                        end++;
                        trimmedEnd = line.subSequence(0, end);
                        break trim;
                    }
                    if (next < 0) {
                        break;
                    }
                    end = next;
                }
            }
            trimmedEnd = "";
        }
        String trimmed = trimmedEnd.toString();
        if (trimmed.length() == 0) return null;
        // parseKeyAndValue returns null when a quoted keyword has no closing quote.
        Pair keyAndValue = parseKeyAndValue(trimmed);
        if (keyAndValue == null) return null;
        // An empty key means the line began with whitespace or '='. The rest of the line is parsed
        // once more: "  Port 22" first gives ("", "Port 22"), then ("Port", "22").
        if (((CharSequence) keyAndValue.first).length() == 0) {
            String emptyKeyValue = (String) keyAndValue.second;
            if (emptyKeyValue == null) return null;
            keyAndValue = parseKeyAndValue(emptyKeyValue);
            if (keyAndValue == null) return null;
        }
        String key = (String) keyAndValue.first;
        // Comment lines come out with a key starting with '#', such as "# x" or "#x", and are
        // reported as null like blank lines.
        if (key.length() == 0 || key.charAt(0) == '#') return null;
        String result = "";
        String value = (String) keyAndValue.second;
        // A keyword with no value gets "" rather than null, so callers can tell a bare keyword
        // from a blank line.
        if (value != null) {
            int length = value.length();
            int index = 0;
            CharSequence stripped;
            while (true) {
                if (index >= length) {
                    stripped = "";
                    break;
                }
                if (!StringUtils.containsChar(" \t\r\n", value.charAt(index))) {
                    stripped = value.subSequence(index, value.length());
                    break;
                }
                index++;
            }
            result = stripped.toString();
        }
        return new Pair(key, result);
    }

    /**
     * The keyword ends at the first whitespace, '"' or '='. With no such character, the whole line
     * is the key and the value is null.
     */
    public static Pair parseKeyAndValue(final String line) {
        int left = 0;
        int right = line.length();
        while (left < right) {
            char ch = line.charAt(left);
            if (StringUtils.containsChar(" \t\r\n", ch) || ch == '\"' || ch == '=')
                break;
            ++left;
        }
        if (left >= right) return new Pair(line, null);
        // A '"' ends the bare part of the keyword, and the quoted text is appended to it: "Host" a
        // gives key Host and value a. A missing closing quote gives null.
        if (line.charAt(left) == '\"') {
            int quote;
            if ((quote = StringUtils.indexOfChar(line, '"', left + 1, 4)) < 0)
                return null;
            return new Pair(line.substring(0, left) + line.substring(left + 1, quote), skipLeadingWhitespace(line, quote + 1));
        }
        // A separator of whitespace followed by '=' is treated as one separator. "Port = 22" stops
        // at the space, the rest is "= 22", the '=' is dropped, and the value is 22.
        String value = skipLeadingWhitespace(line, left + 1);
        // When the keyword already ended at '=', a second '=' is kept: "Port==22" gives the value
        // "=22".
        if (line.charAt(left) != '=' && StringUtils.hasPrefix(value, "=")) {
            value = skipLeadingWhitespace(value, 1);
        }
        return new Pair(line.substring(0, left), value);
    }

    /**
     * start may equal the length, which gives an empty string; a larger start makes substring
     * throw.
     */
    public static String skipLeadingWhitespace(String string, int start) {
        String s = string.substring(start);
        int len = s.length();
        int i = 0;
        CharSequence rest;
        while (true) {
            if (i >= len) {
                rest = "";
                break;
            }
            if (!StringUtils.containsChar(" \t\r\n", s.charAt(i))) {
                rest = s.subSequence(i, s.length());
                break;
            }
            ++i;
        }
        return rest.toString();
    }

    public static List toSingletonList(Object element) {
        return Collections.singletonList(element);
    }

    /**
     * Non-empty input goes through Arrays.asList, which is fixed-size and backed by the varargs
     * array; an empty call gives the shared EmptyList.
     */
    public static List listOf(Object... elements) {
        if (elements.length > 0) {
            return Arrays.asList(elements);
        }
        return EmptyList.INSTANCE;
    }

    public static ArrayList arrayListOf(Object... elements) {
        if (elements.length == 0) {
            return new ArrayList<>();
        }
        // The array is wrapped in ArrayAsCollection so the ArrayList constructor can take it as a
        // Collection.
        ArrayAsCollection collection = new ArrayAsCollection();
        collection.values = elements;
        return new ArrayList<>(collection);
    }

    /**
     * Lists of two or more elements are returned as the same instance; one element becomes a
     * singleton list and none becomes EmptyList.
     */
    public static final List compactList(List list) {
        int size = list.size();
        if (size != 0) {
            if (size != 1) {
                return list;
            }
            return toSingletonList(list.get(0));
        }
        return EmptyList.INSTANCE;
    }

    /**
     * Splits the config text into the lines before the first Host/Match header, the header blocks
     * and the trailing lines after the last block.
     */
    public static SshConfig parseConfig(String text) {
        ArrayList headerLines = new ArrayList<>();
        ArrayList blocks = new ArrayList<>();
        ArrayList blockLines = new ArrayList<>();
        int length = text.length();
        List footer = EmptyList.INSTANCE;
        // Empty text yields no lines at all; otherwise the text goes through
        // StringUtils.removeSuffix and is then split on '\n'.
        Iterator iterator = (length == 0 ? footer : StringUtils.split(StringUtils.removeSuffix(text, "\n"), new char[]{'\n'}, 0)).iterator();
        // Stays null until the first Host or Match line; until then, lines go to headerLines.
        String keyword = null;
        // The comment lines that precede the current block's header and travel with that block.
        List comments = footer;
        String pattern = "";
        String header = "";
        while (iterator.hasNext()) {
            String line = (String) iterator.next();
            Pair keyValue = parseKeyValue(line);
            if (keyValue != null) {
                String key = (String) keyValue.first;
                if (AppUtils.equalsIgnoreCase(key, "Host") || AppUtils.equalsIgnoreCase(key, "Match")) {
                    // Before a new header, the comment lines at the end of the previous block, or
                    // of headerLines, are moved off and become this header's leading comments.
                    // Blank lines are skipped only when a previous block exists.
                    List leading = pruneConfigLines(keyword == null ? headerLines : blockLines, line, keyword != null);
                    if (keyword != null) {
                        // The previous block is closed with its own header, pattern, leading
                        // comments and remaining lines.
                        blocks.add(new HostSpec(comments, keyword, pattern, blockLines, header));
                    }
                    // The pattern is the raw rest of the header line, so "Host a b" gives "a b".
                    pattern = (String) keyValue.second;
                    blockLines = new ArrayList<>();
                    keyword = key;
                    header = line;
                    comments = leading;
                    continue;
                }
            }
            if (keyword == null) {
                headerLines.add(line);
                continue;
            }
            blockLines.add(line);
        }
        // The last block has no following header, so its trailing comments are pulled off here and
        // then split between the block and the footer.
        if (keyword != null) {
            List trailing = pruneConfigLines(blockLines, header, true);
            ListIterator backIterator = trailing.listIterator(trailing.size());
            int firstBlank = -1;
            int lastContent;
            // Scans backwards for the last non-blank claimed line; it stays -1 if there is none.
            while (true) {
                if (!backIterator.hasPrevious()) {
                    lastContent = -1;
                    break;
                }
                if (!StringUtils.isBlank((String) backIterator.previous())) {
                    lastContent = backIterator.nextIndex();
                    break;
                }
            }
            int index = 0;
            // Looks for the first blank line before that last content line.
            for (String line : (List<String>) trailing.subList(0, lastContent + 1)) {
                if (StringUtils.isBlank(line)) {
                    firstBlank = index;
                    break;
                }
                index++;
            }
            String lastLine = (String) IterableUtils.lastOrNull(blockLines);
            int splitAt;
            // If the block itself now ends with a blank line, all claimed lines become footer.
            // Otherwise the lines up to and including the first blank go back into the block.
            // Example ["# a", "", "# b"]: splitAt 2, so "# b" alone is footer. With no blank line,
            // all lines go back into the block.
            if (lastLine != null && StringUtils.isBlank(lastLine)) {
                splitAt = 0;
            } else if (firstBlank >= 0) {
                splitAt = firstBlank + 1;
            } else {
                splitAt = trailing.size();
            }
            blockLines.addAll(trailing.subList(0, splitAt));
            // Footer is a subList view of the claimed list, not a copy.
            footer = trailing.subList(splitAt, trailing.size());
            blocks.add(new HostSpec(comments, keyword, pattern, blockLines, header));
        }
        SshConfig config = new SshConfig();
        config.headerLines = headerLines;
        config.entries = blocks;
        config.trailingLines = footer;
        return config;
    }

    /**
     * The IME flag asks the keyboard not to learn from what is typed.
     */
    public static final EditText createSingleLineEditText(Context context, String text) {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setInputType(524305);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        editText.setText(text);
        return editText;
    }

    /**
     * When no app can handle the intent, the user gets a toast instead of a crash.
     */
    public static final void startPicker(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            String message = activity.getString(R.string.no_picker);
            showToast(activity, message);
        }
    }

    /**
     * Wraps the value in double quotes when it starts with '=' or has whitespace or space
     * characters. Without the quotes, parseKeyAndValue would take a leading '=' as a separator:
     * "Key =x" reads as x.
     */
    public static String quoteIfNeeded(String s) {
        needsQuotes: {
            if (!StringUtils.hasPrefix(s, "=")) {
                for (int i = 0; i < s.length(); i++) {
                    char ch = s.charAt(i);
                    if (isWhitespaceOrSpace(ch) || StringUtils.containsChar("", ch)) {
                        break needsQuotes;
                    }
                }
                return s;
            }
        }
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again: a\ "b becomes "a\\ \"b".
        return "\"" + StringUtils.replaceText(StringUtils.replaceText(s, "\\", "\\\\"), "\"", "\\\"") + "\"";
    }

    /**
     * Reads in 8192-char chunks until read returns -1. The reader is not closed here; callers do
     * that.
     */
    public static final String readFully(Reader reader) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[8192];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            writer.write(buffer, 0, read);
        }
        return writer.toString();
    }

    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }

    /**
     * Returns null if the stat file cannot be read or does not have the expected shape, for
     * example when the process has already exited.
     */
    public static final ProcessStat readProcessStat(int pid) {
        String statText;
        try {
            Reader reader = new InputStreamReader(new FileInputStream(new File("/proc/" + pid + "/stat")), StandardCharsets.UTF_8);
            try {
                statText = SshConfigUtils.readFully(reader);
            } catch (Throwable cause) {
                try {
                    throw cause;
                } catch (Throwable thrown) {
                    SshConfigUtils.closeResource(reader, cause);
                    throw thrown;
                }
            }
            reader.close();
        } catch (IOException e) {
            return null;
        }

        // The process name sits in parentheses and may itself contain spaces or ')', so the first
        // '(' and the last ')' are used.
        int left = StringUtils.indexOfChar(statText, '(', 0, 6);
        int right = StringUtils.lastIndexOf(statText, ')');
        if (left < 0 || right < left) return null;

        // Fields start two characters after ')', past the separating space.
        if (right + 2 > statText.length()) return null;
        String afterName = statText.substring(right + 2);
        List fields = StringUtils.split(afterName, new char[]{' '}, 0);
        try {
            // Counting from the state, indexes 0, 1, 2, 3, 5 and 19 are the standard proc stat
            // fields: state, parent pid, process group, session, terminal foreground group and
            // start time.
            return new ProcessStat(statText.substring(left + 1, right), ((String) fields.get(0)).charAt(0), Integer.parseInt((String) fields.get(1)), Integer.parseInt((String) fields.get(2)), Integer.parseInt((String) fields.get(3)), Integer.parseInt((String) fields.get(5)), Long.parseLong((String) fields.get(19)));
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Removes from the end of {@code lines} the comment lines that belong to the following header
     * and returns them, without leading blank lines.
     */
    public static List pruneConfigLines(ArrayList lines, String header, boolean suppressBlank) {
        // Walks backwards from the end of lines and claims comment lines whose indentation is a
        // prefix of the header. Example: under "Host x", "# a" has empty indentation and is
        // claimed. "    # port" is not, so it stays in the block.
        boolean empty = lines.isEmpty();
        List removed = EmptyList.INSTANCE;
        List trailing;
        found: {
            nothing: {
                if (!empty) {
                    ListIterator listIterator = lines.listIterator(lines.size());
                    while (listIterator.hasPrevious()) {
                        String line = (String) listIterator.previous();
                        // With suppressBlank, blank lines between claimed comments are claimed
                        // too; without it, the first blank line stops the walk.
                        if (suppressBlank && StringUtils.isBlank(line)) continue;
                        String trimmed = StringUtils.trim(line).toString();
                        if (StringUtils.hasPrefix(trimmed, "#")) {
                            int len = line.length();
                            for (int i = 0; i < len; i++) {
                                if (!SshConfigUtils.isWhitespaceOrSpace(line.charAt(i))) {
                                    // line is cut down to its indentation, the text before the
                                    // first non-space character, for the prefix test against the
                                    // header.
                                    line = line.substring(0, i);
                                    break;
                                }
                            }
                            if (header.startsWith(line)) continue;
                        }
                        // The walk stopped on a line that is not claimed. Stepping forward makes
                        // nextIndex the first claimed line, so size counts the claimed tail.
                        listIterator.next();
                        int size = lines.size() - listIterator.nextIndex();
                        if (size == 0) {
                            break nothing;
                        }
                        ArrayList removedTemp = new ArrayList<>(size);
                        trailing = removedTemp;
                        while (listIterator.hasNext()) {
                            removedTemp.add(listIterator.next());
                        }
                        break found;
                    }
                    // Reached when every line was claimed.
                    trailing = IterableUtils.toList(lines);
                    break found;
                }
            }
            trailing = removed;
        }
        // Leading blank lines of the claimed tail are dropped. If the tail is all blank, index is
        // -1, nothing is returned and lines keeps those blanks.
        Iterator iterator = trailing.iterator();
        int index = 0;
        while (true) {
            if (!iterator.hasNext()) {
                index = -1;
                break;
            }
            if (!StringUtils.isBlank((String) iterator.next())) break;
            ++index;
        }
        if (index >= 0) removed = IterableUtils.toList(trailing.subList(index, trailing.size()));
        int n = 0;
        // The claimed lines are the tail of lines, so removing removed.size() lines from the end
        // removes exactly them. Dropped leading blanks stay in place.
        for (int i = removed.size(); n < i; ++n) {
            lines.remove(lines.size() - 1);
        }
        return removed;
    }

    /**
     * Space characters such as the no-break space are not Character.isWhitespace, so both checks
     * are needed.
     */
    public static boolean isWhitespaceOrSpace(char ch) {
        return (Character.isWhitespace(ch) || Character.isSpaceChar(ch));
    }

    /**
     * Example: (3, 2) gives "3;2~" and (3, 0) gives "3~".
     */
    public static String formatIndexRange(int offset, int size) {
        if (size != 0) {
            return offset + ";" + size + "~";
        }
        return offset + "~";
    }

    /**
     * Bounds are checked before order, so (5, 2, 3) reports the index error rather than fromIndex
     * > toIndex.
     */
    public static void checkRangeBounds(int fromIndex, int toIndex, int size) {
        if (fromIndex < 0 || toIndex > size) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
        if (fromIndex > toIndex) {
            throw new IllegalArgumentException("fromIndex: " + fromIndex + " > toIndex: " + toIndex);
        }
    }

    /**
     * Copies the collection into a new array, growing it if the collection yields more elements than its size.
     */
    public static final Object[] toObjectArray(Collection collection) {
        int size = collection.size();
        if (size != 0) {
            Iterator iterator = collection.iterator();
            // A non-zero size with an empty iterator also gives EMPTY_OBJECTS.
            if (iterator.hasNext()) {
                Object[] objectArray = new Object[size];
                int i = 0;
                while (true) {
                    int n = i + 1;
                    objectArray[i] = iterator.next();
                    // The array is full. If the iterator still has elements, it grows by about
                    // half: n = 4 gives (4 * 3 + 1) >>> 1 = 6.
                    if (n >= objectArray.length) {
                        if (!iterator.hasNext()) {
                            return objectArray;
                        }
                        int newSize = n * 3 + 1 >>> 1;
                        // If n * 3 + 1 overflows, newSize is not above n, so the fixed cap is
                        // used; at or past that cap the copy fails with OutOfMemoryError.
                        if (newSize <= n) {
                            newSize = 0x7FFFFFFD;
                            if (n >= 0x7FFFFFFD) {
                                throw new OutOfMemoryError();
                            }
                        }
                        objectArray = Arrays.copyOf(objectArray, newSize);
                    } else if (!iterator.hasNext()) {
                        return Arrays.copyOf(objectArray, n);
                    }
                    i = n;
                }
            }
        }
        return EMPTY_OBJECTS;
    }

    /**
     * Follows the Collection.toArray(T[]) contract. The given array is reused when it is large
     * enough, and a null is written after the last element when there is room. Otherwise a new
     * array of the same component type is made.
     */
    public static final Object[] toTypedArray(Collection collection, Object[] array) {
        int size = collection.size();
        int i = 0;
        if (size == 0) {
            if (array.length > 0) {
                // An empty collection writes null into slot 0 as the end marker.
                array[0] = null;
                return array;
            }
        } else {
            Iterator iterator = collection.iterator();
            if (iterator.hasNext()) {
                Object[] objectArray;
                if (size <= array.length) {
                    objectArray = array;
                } else {
                    objectArray = (Object[]) Array.newInstance(array.getClass().getComponentType(), size);
                }
                while (true) {
                    int n = i + 1;
                    objectArray[i] = iterator.next();
                    if (n >= objectArray.length) {
                        if (!iterator.hasNext()) {
                            return objectArray;
                        }
                        int newSize = n * 3 + 1 >>> 1;
                        if (newSize <= n) {
                            newSize = 0x7FFFFFFD;
                            if (n >= 0x7FFFFFFD) {
                                throw new OutOfMemoryError();
                            }
                        }
                        objectArray = Arrays.copyOf(objectArray, newSize);
                    } else if (!iterator.hasNext()) {
                        // Filling stopped short of the reused array's length, so slot n exists and
                        // gets the null end marker.
                        if (objectArray == array) {
                            array[n] = null;
                            return array;
                        }
                        return Arrays.copyOf(objectArray, n);
                    }
                    i = n;
                }
            }
            // Reached when size was non-zero but the iterator yielded nothing; the array is
            // treated like an empty result.
            if (array.length > 0) {
                array[0] = null;
            }
        }
        return array;
    }

    /**
     * Resolves a color attribute from the context's theme, giving 0 when it is not set. The
     * TypedArray is recycled in finally even if getColor throws.
     */
    public static final int getColorAttr(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Example: coerceIn(15, 0, 10) gives 10 and coerceIn(-3, 0, 10) gives 0; min > max throws
     * before any comparison.
     */
    public static int coerceIn(int value, int minimumValue, int maximumValue) {
        if (minimumValue > maximumValue) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximumValue
                    + " is less than minimum " + minimumValue + ".");
        }
        if (value < minimumValue) {
            return minimumValue;
        }
        if (value > maximumValue) {
            return maximumValue;
        }
        return value;
    }

    public static boolean equalsNullable(Object object1, Object object2) {
        if (object1 == null) {
            return object2 == null;
        }
        return object1.equals(object2);
    }

    /**
     * With a cause present, any close failure is attached to the cause as suppressed rather than
     * thrown, so the first error stays the one reported.
     */
    public static final void closeResource(AutoCloseable resource, Throwable cause) {
        try {
            if (resource != null) {
                if (cause != null) {
                    try {
                        CloseUtils.closeAny(resource);
                        return;
                    } catch (Throwable e) {
                        addSuppressedSafely(cause, e);
                        return;
                    }
                }
                if (resource instanceof AutoCloseable) {
                    resource.close();
                } else {
                    if (!(resource instanceof ExecutorService)) {
                        throw new IllegalArgumentException();
                    }
                    ExecutorService executorService = (ExecutorService) resource;
                    if (executorService != ForkJoinPool.commonPool()) {
                        boolean terminated = executorService.isTerminated();
                        if (!terminated) {
                            executorService.shutdown();
                            boolean interrupted = false;
                            while (!terminated) {
                                try {
                                    terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
                                } catch (InterruptedException e2) {
                                    if (!interrupted) {
                                        executorService.shutdownNow();
                                        interrupted = true;
                                    }
                                }
                            }
                            if (interrupted) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked exceptions unchanged through sneakyThrow, with no wrapping.
            throw sneakyThrow(thrown);
        }
    }

    public static void addSuppressedSafely(Throwable cause, Throwable exception) {
        try {
            // Throwable.addSuppressed rejects self-suppression, so that case is skipped.
            if (cause != exception) {
                Integer apiLevel = PlatformInfo.apiLevel;
                // Below API level 19, the call goes through a reflective method when one is
                // available and is silently skipped otherwise. A null API level takes the direct
                // call.
                if (apiLevel != null && apiLevel.intValue() < 19) {
                    Method method = ThrowableCompat.addSuppressedMethod;
                    if (method != null) {
                        method.invoke(cause, exception);
                        return;
                    }
                } else {
                    cause.addSuppressed(exception);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Cuts every frame up to and including the last frame from className. Example: frames [A, U,
     * U, B] with className U gives lastIntrinsic 2 and leaves [B]. With no match, -1 + 1 = 0 keeps
     * the full trace.
     */
    public static void trimStackTrace(RuntimeException exception, String className) {
        StackTraceElement[] stackTrace = exception.getStackTrace();
        int size = stackTrace.length;
        int lastIntrinsic = -1;
        for (int index = 0; index < size; ++index) {
            if (className.equals(stackTrace[index].getClassName())) {
                lastIntrinsic = index;
            }
        }
        lastIntrinsic++;
        exception.setStackTrace(Arrays.copyOfRange(stackTrace, lastIntrinsic, size));
    }

    /**
     * Zero elements give EmptySet and one gives a singleton. More go into a LinkedHashSet that
     * keeps first-seen order and drops duplicates.
     */
    public static Set toSet(Object... elements) {
        int length = elements.length;
        if (length != 0) {
            int i = 0;
            if (length != 1) {
                LinkedHashSet set = new LinkedHashSet<>(MapUtils.mapCapacity(elements.length));
                int count = elements.length;
                for (; i < count; i++) {
                    set.add(elements[i]);
                }
                return set;
            }
            return Collections.singleton(elements[0]);
        }
        return EmptySet.INSTANCE;
    }

    public static void throwNotInitialized(String name) {
        String message = "lateinit property " + name + " has not been initialized";
        UnknownTransferException exception = new UnknownTransferException(message);
        // The trace is cut so the exception appears to come from the caller, not from this helper.
        trimStackTrace(exception, SshConfigUtils.class.getName());
        throw exception;
    }

    public static final void showMessage(Activity activity, String message) {
        // A destroyed activity can no longer host a dialog, so the message falls back to a toast
        // on the application context.
        if (activity.isDestroyed()) {
            Context applicationContext = activity.getApplicationContext();
            showToast(applicationContext, message);
            return;
        }
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    public static final void showToast(Context ctx, String message) {
        Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Collects the intent's data URI first, then each clip item URI. The first URI whose scheme is
     * not content shows a toast and returns false. With no URIs at all, it returns true.
     */
    public static final boolean hasOnlyContentUris(Activity activity, Intent intent) {
        ClipData clipData = intent.getClipData();
        List<Uri> clipUris;
        if (clipData != null) {
            // Covers clip item indexes 0 through getItemCount() - 1.
            IntProgression indices = intRangeUntil(0, clipData.getItemCount());
            ArrayList<Uri> clipUris2 = new ArrayList<>(IterableUtils.sizeOrDefault(indices));
            clipUris = clipUris2;
            Iterator iterator = indices.iterator();
            while (true) {
                IntRangeIterator rangeIterator = (IntRangeIterator) iterator;
                if (!rangeIterator.more) {
                    break;
                }
                clipUris2.add(clipData.getItemAt(rangeIterator.nextInt()).getUri());
            }
        } else {
            clipUris = null;
        }
        List empty = EmptyList.INSTANCE;
        if (clipUris == null) clipUris = empty;

        Uri dataUri = intent.getData();
        List<Uri> uris = IterableUtils.plus(dataUri != null ? toSingletonList(dataUri) : empty, clipUris);

        if (!uris.isEmpty()) {
            for (Uri uri : uris) {
                if (!equalsNullable(uri.getScheme(), "content")) {
                    String errorMsg = activity.getString(R.string.not_document);
                    showToast(activity, errorMsg);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Example: ('x', 3) gives "3x" and ('x', 0) gives "x"; reversed does not change the result.
     */
    public static String repeatChar(char ch, int count, boolean reversed) {
        if (count != 0) {
            return "" + count + ch;
        }
        if (reversed) {
            return "" + ch;
        }
        return "" + ch;
    }

    /**
     * Example: ('x', 3) gives "3x"; a count of 0 gives just "x".
     */
    public static String repeatedCharString(char ch, int count) {
        if (count != 0) {
            return "" + count + ch;
        }
        return "" + ch;
    }

    public static String codePointToString(int codePoint, int options) {
        int cp = codePoint;
        // With bit 4 set, code points 64 to 126 keep only their low five bits, so 'c' (99) becomes
        // 3. The listed digits and punctuation map to the fixed values below, and anything else is
        // unchanged.
        if ((options & 4) != 0) {
            // Control chars
            if (64 <= cp && cp < 127) cp &= 0x1F;
            else if (cp == 32 || cp == 50) cp = 0;
            else if (cp == 51) cp = 27;
            else if (cp == 52) cp = 28;
            else if (cp == 53) cp = 29;
            else if (cp == 54) cp = 30;
            else if (cp == 55 || cp == 47) cp = 31;
            else if (cp == 56 || cp == 63) cp = 0x7F;
        }
        // Character.toChars gives two chars for code points above the BMP, so the string can have
        // length 2.
        char[] chars = Character.toChars(cp);
        String s = new String(chars);
        if ((options & 2) != 0) {
            return "".concat(s);
        }
        return s;
    }

    public static final boolean charEquals(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // Compares the uppercase forms, then their lowercase forms, to catch characters whose
        // uppercase forms differ but whose lowercase forms match.
        char upperFirst = Character.toUpperCase(first);
        char upperSecond = Character.toUpperCase(second);
        return upperFirst == upperSecond || Character.toLowerCase(upperFirst) == Character.toLowerCase(upperSecond);
    }

    /**
     * The table is at least 1024 entries long, with stops at every multiple of 8 except 0. Width
     * 80 still gives 1024 entries, with stops at 8, 16, 24 and so on.
     */
    public static boolean[] createTabStopTable(int width) {
        int size = Math.max(width, 1024);
        boolean[] stops = new boolean[size];
        for (int i = 0; i < size; i++) {
            stops[i] = (i > 0) && (i % 8 == 0);
        }
        return stops;
    }

    /**
     * Returns the first shell word of the value: "a b" c gives a b. Input with an unterminated
     * quote comes back unchanged, and input with no words gives "".
     */
    public static String getArgValue(String arg) {
        String result = arg;
        ArrayList parsed = parseArgs(result);
        if (parsed != null) {
            String finalArg = (String) IterableUtils.firstOrNull(parsed);
            if (finalArg == null) finalArg = "";
            result = finalArg;
        }
        return result;
    }

    public static final Intent putSessionExtras(Intent intent, SshSession session) {
        return intent.putExtra("it.ixtaria.rassh.SESSION", session.id).putExtra("it.ixtaria.rassh.OPENED", session.createdAt);
    }

    /**
     * Covers 0 through size - 1; an empty collection gives the end -1, which is below the start.
     */
    public static IntProgression indicesOf(Collection collection) {
        return new IntProgression(0, collection.size() - 1, 1);
    }

    /**
     * Returns the last element actually reached by a progression from {@code start} to {@code end} with {@code step}.
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        // Example: start 1, end 10, step 3 gives diff 0, so the result is 10 (1, 4, 7, 10). Start
        // 0 gives diff 1, so the result is 9. Remainders are normalized to be non-negative before
        // subtracting.
        if (step > 0) {
            if (start < end) {
                int endRem = end % step;
                int endMod = endRem < 0 ? endRem + step : endRem;
                int startRem = start % step;
                int diff = (endMod - (startRem < 0 ? startRem + step : startRem)) % step;
                return end - (diff < 0 ? diff + step : diff);
            }
        } else {
            // Negative step: start 10, end 0, step -3 gives startMod 1 and endMod 0, so diff is 1
            // and the result is 1 (10, 7, 4, 1). A zero step throws.
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (start > end) {
                int modulus = -step;
                int startRem = start % modulus;
                int startMod = startRem < 0 ? startRem + modulus : startRem;
                int endRem = end % modulus;
                int diff = (startMod - (endRem < 0 ? endRem + modulus : endRem)) % modulus;
                return (diff < 0 ? diff + modulus : diff) + end;
            }
        }
        // A progression that yields no elements, such as start >= end with a positive step,
        // returns end unchanged.
        return end;
    }

    public static final LinearLayout createVerticalLayout(Context context, View... views) {
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // 20dp of side padding converted to pixels, half of that on top and none at the bottom.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        linearLayout.setPadding(padding, padding / 2, padding, 0);
        for (View view : views) {
            linearLayout.addView(view);
        }
        return linearLayout;
    }

    /**
     * The lifecycle callbacks are registered on the activity and hold the dialog. The dismiss
     * listener gets the activity, those callbacks and the task.
     */
    public static final void attachDismissListener(Activity activity, AlertDialog alertDialog, Task onDismiss) {
        DialogLifecycleCallbacks callbacks = new DialogLifecycleCallbacks();
        callbacks.dialog = alertDialog;
        activity.registerActivityLifecycleCallbacks(callbacks);
        DialogDismissListener listener = new DialogDismissListener();
        listener.activity = activity;
        listener.callbacks = callbacks;
        listener.onDismiss = onDismiss;
        alertDialog.setOnDismissListener(listener);
    }

    /**
     * Kind 0 reads the source as strings keyed by LineKeys.keyOf. Any other kind reads an
     * ArrayList of Pairs keyed by HostActivity.groupKey of the first component. Keys keep
     * first-seen order.
     */
    public static LinkedHashMap countGroups(KeyGrouping grouping) {
        LinkedHashMap counts = new LinkedHashMap<>();
        Iterator iterator;
        switch (grouping.kind) {
            case 0:
                iterator = ((Iterable) grouping.source).iterator();
                break;
            default:
                iterator = ((ArrayList) grouping.source).iterator();
                break;
        }
        while (iterator.hasNext()) {
            Object element = iterator.next();
            Object key;
            switch (grouping.kind) {
                case 0:
                    key = LineKeys.keyOf((String) element);
                    break;
                default:
                    key = HostActivity.groupKey((String) ((Pair) element).first);
                    break;
            }
            Object existing = counts.get(key);
            // containsKey tells an absent key apart from one stored with a null value.
            if (existing == null && !counts.containsKey(key)) {
                existing = new Counter();
            }
            Counter counter = (Counter) existing;
            counter.count++;
            counts.put(key, counter);
        }
        // Each Counter is replaced by its count, so the map's values end up as integers. setValue
        // during iteration is not a structural change.
        for (Map.Entry entry : (Set<Map.Entry>) counts.entrySet()) {
            entry.setValue(((Counter) entry.getValue()).count);
        }
        return counts;
    }

    /**
     * All errors, including a missing provider or denied access, are ignored.
     */
    public static final void deleteDocument(Context context, Uri uri) {
        try {
            DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
        }
    }

    /**
     * True only when the provider's _size column is exactly 0. A null size, no row, a null cursor
     * or any query error gives false.
     */
    public static final boolean isEmptyDocument(Context context, Uri uri) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_size"}, null, null, null);
            if (cursor == null) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        boolean empty;
        try {
            empty = cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) == 0L;
        } catch (Throwable cause) {
            try {
                SshConfigUtils.closeResource(cursor, cause);
                throw cause;
            } catch (Exception e) {
                return false;
            }
        }
        try {
            cursor.close();
            if (empty) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Groups the failure types that statDocument reports as null; any other exception is rethrown.
     */
    public static final boolean isExpectedError(Exception e) {
        return e instanceof IOException || e instanceof SecurityException || e instanceof IllegalArgumentException
                || e instanceof IllegalStateException || e instanceof UnsupportedOperationException
                || e instanceof SQLException || e instanceof OperationCanceledException
                || e instanceof BadParcelableException || e instanceof NetworkOnMainThreadException;
    }

    public static IntProgression intRangeUntil(int from, int until) {
        // Guards until - 1 from overflowing; any progression ending below Integer.MIN_VALUE would
        // be empty anyway.
        if (until <= Integer.MIN_VALUE) {
            return IntProgression.EMPTY;
        }
        return new IntProgression(from, until - 1, 1);
    }

    public static final AlertDialog showProgressDialog(MainActivity activity, int titleId) {
        // Horizontal style with indeterminate mode shows a moving bar with no percentage.
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(titleId).setView(createVerticalLayout(activity, bar)).create();
        // The dialog is built either way but shown only while the activity is alive and not
        // finishing; callers get it back in both cases.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            attachDismissListener(activity, dialog, new NoOpTask((byte) 4));
            return dialog;
        }
        return dialog;
    }

    /**
     * Returns the size and modification time in nanoseconds of a regular file behind the uri, or null.
     */
    public static final Pair statDocument(Context context, Uri uri) {
        // Expected errors, as decided by isExpectedError, give null. Any other failure is rethrown
        // unchanged through sneakyThrow.
        try {
            Exception error;
            failed: {
                AssetFileDescriptor descriptor;
                try {
                    descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
                    if (descriptor == null) {
                        return null;
                    }
                } catch (Exception e) {
                    error = e;
                    break failed;
                }
                Pair stat;
                try {
                    stat = statDescriptor(descriptor);
                } catch (Throwable cause) {
                    try {
                        // Closing with the cause attaches any close error as suppressed; the cause
                        // is then rethrown into the catch below.
                        SshConfigUtils.closeResource(descriptor, cause);
                        throw cause;
                    } catch (Exception e) {
                        error = e;
                        break failed;
                    }
                }
                try {
                    descriptor.close();
                    return stat;
                } catch (Exception e) {
                    error = e;
                }
            }
            if (!isExpectedError(error)) {
                throw error;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static void checkRadix(int radix) {
        // Accepts 2 through 36 inclusive and reports the range in the message when it fails.
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntProgression(2, 36, 1));
        }
    }

    public static final Pair statDescriptor(AssetFileDescriptor descriptor) {
        // Only a descriptor that covers the whole file (offset 0, unknown declared length) is
        // passed to fstat. For a sub-range, the stat would describe the enclosing file.
        if (descriptor.getStartOffset() == 0L && descriptor.getDeclaredLength() == -1L) {
            try {
                StructStat stat = Os.fstat(descriptor.getFileDescriptor());
                if (OsConstants.S_ISREG(stat.st_mode)) {
                    StructTimespec modified = stat.st_mtim;
                    // Time in nanoseconds: 2 s and 5 ns give 2000000005. Non-regular files and
                    // fstat errors give null.
                    return new Pair(stat.st_size, modified.tv_sec * 1000000000L + modified.tv_nsec);
                }
            } catch (ErrnoException e) {
            }
        }
        return null;
    }

    /**
     * Looks for leftover processes of this app and asks whether to end them; runs the task directly if there are none.
     */
    public static final void showStrayProcesses(MainActivity activity, VaultUnlockTask task) {
        int myPid = Os.getpid();
        int myUid = Os.getuid();
        // Entries of /proc; a null listing is treated as empty.
        String[] names = new File("/proc").list();
        if (names == null) {
            names = new String[0];
        }
        ArrayList pids = new ArrayList<>();
        int count = names.length;
        int n = 0;
        while (true) {
            int index = 1;
            if (n >= count) {
                break;
            }
            String name = names[n];
            checkRadix(10);
            int length = name.length();
            Integer pid;
            parsed: {
                invalid: {
                    // Parses the name as a decimal integer, accumulating it as a negative value so
                    // that Integer.MIN_VALUE fits. Names that are not numbers give null and are
                    // skipped.
                    if (length != 0) {
                        char first = name.charAt(0);
                        int limit = -2147483647;
                        boolean negative;
                        // A leading character below '0' must be '+' or '-' followed by digits; a
                        // lone sign or any other character is invalid.
                        if (first < '0') {
                            if (length == 1) {
                                break invalid;
                            }
                            if (first == '+') {
                                negative = false;
                            } else {
                                if (first != '-') {
                                    break invalid;
                                }
                                limit = Integer.MIN_VALUE;
                                negative = true;
                            }
                        } else {
                            index = 0;
                            negative = false;
                        }
                        int result = 0;
                        int limitBeforeMultiply = -59652323;
                        while (true) {
                            if (index >= length) {
                                if (negative) {
                                    pid = result;
                                    break parsed;
                                }
                                // Undoes the negative accumulation for unsigned or '+' input.
                                pid = -result;
                                break parsed;
                            }
                            int digit = Character.digit(name.charAt(index), 10);
                            if (digit < 0) {
                                break;
                            }
                            // Once result passes the preset bound, the exact limit / 10 bound is
                            // computed once and checked, so result * 10 cannot overflow.
                            if (result < limitBeforeMultiply) {
                                if (limitBeforeMultiply != -59652323) {
                                    break;
                                }
                                limitBeforeMultiply = limit / 10;
                                if (result < limitBeforeMultiply) {
                                    break;
                                }
                            }
                            int multiplied = result * 10;
                            // result and digit are both negative, so result * 10 - digit must stay
                            // at or above limit; otherwise the value is out of range.
                            if (multiplied < limit + digit) {
                                break;
                            }
                            result = multiplied - digit;
                            index++;
                        }
                    }
                }
                pid = null;
            }
            if (pid != null) {
                pids.add(pid);
            }
            n++;
        }
        ArrayList ownPids = new ArrayList<>();
        int size = pids.size();
        int pidIndex = 0;
        while (pidIndex < size) {
            Object element = pids.get(pidIndex);
            pidIndex++;
            int pid = ((Number) element).intValue();
            // The app's own process is skipped, and others are kept only if the owner uid of their
            // /proc entry matches ours. A failed stat leaves uid at -1, which never matches.
            if (pid != myPid) {
                int uid = -1;
                try {
                    uid = Os.stat("/proc/" + pid).st_uid;
                } catch (ErrnoException e) {
                }
                if (uid == myUid) {
                    ownPids.add(element);
                }
            }
        }
        ArrayList stats = new ArrayList<>();
        int ownCount = ownPids.size();
        int ownIndex = 0;
        while (ownIndex < ownCount) {
            Object element = ownPids.get(ownIndex);
            ownIndex++;
            int pid = ((Number) element).intValue();
            // Processes that exit before their stat file is read give null and are dropped.
            ProcessStat stat = readProcessStat(pid);
            Pair entry;
            if (stat != null) {
                entry = new Pair(pid, stat);
            } else {
                entry = null;
            }
            if (entry != null) {
                stats.add(entry);
            }
        }
        // Maps pid to stat, so a process's session id can be looked up as the leader's pid.
        Map map = MapUtils.toMap(stats);
        LinkedHashMap strayPids = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            int pid = ((Number) entry.getKey()).intValue();
            ProcessStat stat = (ProcessStat) entry.getValue();
            char state = stat.state;
            int session = stat.session;
            // Zombies are skipped. A process is kept unless its session leader is a live direct
            // child of this app. A non-leader in such a session is kept when its group is not the
            // terminal's foreground group, such as a job started with '&'.
            if (state != 'Z') {
                // Keep processes whose session leader is not a live child of this app, and background groups
                ProcessStat leader = (ProcessStat) map.get(session);
                if (leader == null || leader.ppid != myPid || leader.state == 'Z' || pid != session && stat.pgrp != stat.foregroundPgrp) {
                    strayPids.put(entry.getKey(), entry.getValue());
                }
            }
        }
        ArrayList strays = new ArrayList<>(strayPids.size());
        for (Map.Entry entry : (Set<Map.Entry>) strayPids.entrySet()) {
            int pid = ((Number) entry.getKey()).intValue();
            ProcessStat stat = (ProcessStat) entry.getValue();
            long startTime = stat.startTime;
            String command;
            try {
                // cmdline holds NUL-separated arguments. Trailing NULs are trimmed and the inner
                // ones become spaces, so "sleep\0 9\0" style data reads as "sleep 9".
                String path = new StringBuilder("/proc/").append(pid).append("/cmdline").toString();
                byte[] bytes = AppUtils.readBytes(new File(path));
                String raw = new String(bytes, StandardCharsets.UTF_8);
                char[] separators = {'\0'};
                int end = raw.length() - 1;
                CharSequence trimmed;
                trim: {
                    if (end >= 0) {
                        while (true) {
                            int next = end - 1;
                            char ch = raw.charAt(end);
                            int found = 0;
                            while (true) {
                                if (found >= separators.length) {
                                    found = -1;
                                    break;
                                }
                                if (ch == separators[found]) {
                                    break;
                                }
                                found++;
                            }
                            if (found < 0) {
                                end++;
                                trimmed = raw.subSequence(0, end);
                                break trim;
                            }
                            if (next < 0) {
                                break;
                            }
                            end = next;
                        }
                    }
                    trimmed = "";
                }
                command = StringUtils.replaceChars(trimmed.toString(), '\0', ' ');
            } catch (IOException e) {
                command = "";
            }
            // An empty or unreadable cmdline falls back to the name from the stat file.
            if (StringUtils.isBlank(command)) {
                command = stat.name;
            }
            // Commands longer than 100 characters are cut to 100 and given "..." at the end.
            if (command.length() > 100) {
                command = StringUtils.take(command, 100).concat("...");
            }
            // Each entry keeps the pid together with its start time and display name.
            ProcessId stray = new ProcessId();
            stray.pid = pid;
            stray.startTime = startTime;
            stray.name = command;
            strays.add(stray);
        }
        // With no stray processes, the task runs at once and no dialog appears.
        if (strays.isEmpty()) {
            task.execute();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.strays_title)
                .setMessage(activity.getString(R.string.strays_message, IterableUtils.joinToString(strays, "\n", null, new StrayProcessLine((byte) 7), 30)));
        // The end button's listener gets the stray list, the activity and the task; the keep
        // button's listener gets only the task.
        EndStraysListener endListener = new EndStraysListener((byte) 5);
        endListener.strays = strays;
        endListener.activity = activity;
        endListener.unlockTask = task;
        builder.setPositiveButton(R.string.strays_end, endListener);
        KeepStraysListener keepListener = new KeepStraysListener((byte) 2);
        keepListener.unlockTask = task;
        builder.setNegativeButton(R.string.strays_keep, keepListener).show();
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original Throwable, even a checked one,
     * is thrown with no wrapping. The RuntimeException return type lets callers write "throw
     * sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
