/*
 * Static string helpers: prefix, suffix and character tests, replace-all, trimming with
 * SshConfigUtils' whitespace test, splitting on several delimiters, and index searches. Most wrap
 * one String method directly. replaceText, trim, split and indexOfAny do their own scanning over
 * the text.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class StringUtils {
    public static boolean hasSuffix(String str, String with) {
        return str.endsWith(with);
    }

    public static String replaceChars(String str, char oldChar, char newChar) {
        return str.replace(oldChar, newChar);
    }

    /**
     * Replaces every occurrence of oldValue. If there is none, the same string comes back
     * unchanged.
     */
    public static String replaceText(String str, String oldValue, String newValue) {
        int index = str.indexOf(oldValue, 0);
        if (index < 0) {
            return str;
        }

        int oldLength = oldValue.length();
        int newLength = newValue.length();

        // An empty search string still has to advance by one character
        int increment = (oldLength >= 1) ? oldLength : 1;
        // This is only the starting capacity, sized for a single replacement. For example, "a.b.c"
        // with "." replaced by "--" starts at 6 and grows as needed.
        int outputLength = str.length() - oldLength + newLength;

        // The sum wraps negative when it passes Integer.MAX_VALUE.
        if (outputLength < 0) {
            // Fails before the StringBuilder is created with a negative capacity.
            throw new OutOfMemoryError();
        }

        int step = 0;
        StringBuilder sb = new StringBuilder(outputLength);

        // Example: "a.b.c" with "." replaced by "--" appends "a--", then "b--", and then, with no
        // match left, the tail "c", giving "a--b--c".
        do {
            sb.append(str, step, index).append(newValue);
            step = index + oldLength;
            // Stops once a match sits at the end of the string.
            if (index >= str.length()) {
                break;
            }

            // With an empty oldValue, "ab" and "-" give "-a-b-": the matches are at 0, 1 and 2,
            // and the match at 2, the end of the string, ends the loop.
            index = str.indexOf(oldValue, index + increment);
        } while (index > 0);

        // The text after the last match; empty when that match ended the string.
        sb.append(str, step, str.length());
        return sb.toString();
    }

    public static boolean hasPrefix(String str, String prefix) {
        return str.startsWith(prefix);
    }

    public static boolean containsChar(CharSequence text, char ch) {
        return text.toString().indexOf(ch) >= 0;
    }

    /** Drops leading and trailing characters that are whitespace or space characters. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && SshConfigUtils.isWhitespaceOrSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && SshConfigUtils.isWhitespaceOrSpace(text.charAt(end - 1))) {
            end--;
        }
        // Returns a String even for other CharSequence types; all-blank input gives "".
        return text.subSequence(start, end).toString();
    }

    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    /** A blank line, or one whose first non-blank character is '#'. */
    public static boolean isBlankOrComment(String line) {
        // Leading blanks are trimmed before the '#' test, so "  # x" counts as a comment.
        return hasPrefix(trim(line).toString(), "#") || isBlank(line);
    }

    /**
     * Splits at every one of the delimiters, keeping empty parts. With a limit above 0 there are
     * at most limit parts, the last holding the rest of the text; 0 means no limit.
     */
    public static List split(CharSequence text, char[] delimiters, int limit) {
        checkLimit(limit);
        String str = text.toString();
        ArrayList parts = new ArrayList();
        int start = 0;
        int index;
        // Examples with delimiter ',': "a,,b" with limit 0 gives "a", "", "b"; with limit 2 it
        // gives "a", ",b"; limit 1 never splits.
        while ((limit == 0 || parts.size() < limit - 1) && (index = indexOfAny(str, delimiters, start, false)) >= 0) {
            parts.add(str.substring(start, index));
            start = index + 1;
        }
        // The rest is always added, so empty text gives one empty part and a trailing delimiter
        // gives an empty last part.
        parts.add(str.substring(start));
        return parts;
    }

    public static void checkLimit(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Limit must be non-negative, but was " + limit);
        }
    }

    public static int indexOfAny(CharSequence text, char[] chars, int from, boolean ignoreCase) {
        // A negative from starts at 0 and a from past the end gives -1. The first position that
        // matches any of chars wins.
        for (int i = Math.max(from, 0); i < text.length(); i++) {
            char ch = text.charAt(i);
            for (char c : chars) {
                if (SshConfigUtils.charEquals(c, ch, ignoreCase)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** mask is the caller's default-argument mask; the search never ignores case. */
    public static int indexOfChar(String str, char ch, int start, int mask) {
        return str.indexOf(ch, start);
    }

    public static int lastIndexOf(String str, char ch) {
        return str.lastIndexOf(ch);
    }

    public static String removeSuffix(String str, String suffix) {
        return str.endsWith(suffix) ? str.substring(0, str.length() - suffix.length()) : str;
    }

    public static String substringBefore(String str, String delimiter) {
        int index = str.indexOf(delimiter);
        return index < 0 ? str : str.substring(0, index);
    }

    /** The first n characters, or the whole string if it is shorter. */
    public static String take(String str, int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        // Example: take("abc", 5) gives "abc", and take("abc", 0) gives "".
        return str.substring(0, Math.min(n, str.length()));
    }
}
