/*
 * A static escaper that turns any string into a single printable line.
 */
package unnamed;

/** Text helpers for names shown in messages. */
public final class Util {
    private Util() {
    }

    /**
     * A name as one visible line: a backslash is doubled, tab and newline become \t and \n, and
     * any other control character becomes \\uXXXX.
     */
    public static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The backslash is doubled first so that the escapes added below cannot be confused
            // with text: a literal backslash followed by n comes out as \\n, never as \n.
            if (c == '\\') {
                out.append("\\\\");
            } else if (c == '\n') {
                out.append("\\n");
            } else if (c == '\t') {
                out.append("\\t");
            } else if (Character.isISOControl(c)) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
