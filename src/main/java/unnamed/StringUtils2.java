package unnamed;

public abstract class StringUtils2 extends Base {
    public static boolean hasSuffix(String str, String with) {
        return str.endsWith(with);
    }

    public static String replaceChars(String str, char oldChar, char newChar) {
        String result = str.replace(oldChar, newChar);
        return result;
    }

    /**
     * Replaces every occurrence of oldValue. If there is none, the same string comes back
     * unchanged.
     */
    public static String replaceText(String str, String oldValue, String newValue) {
        int index = StringSearch.indexOf(str, oldValue, 0);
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
            throw new OutOfMemoryError();
        }

        int step = 0;
        StringBuilder sb = new StringBuilder(outputLength);

        do {
            sb.append(str, step, index).append(newValue);
            step = index + oldLength;
            // Stops once a match sits at the end of the string.
            if (index >= str.length()) {
                break;
            }

            index = StringSearch.indexOf(str, oldValue, index + increment);
        } while (index > 0);

        sb.append(str, step, str.length());
        return sb.toString();
    }

    public static boolean hasPrefix(String str, String prefix) {
        return str.startsWith(prefix);
    }
}
