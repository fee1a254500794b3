/*
 * Maps a value to a string piece chosen by the mode byte, mostly for building shell commands with
 * file-descriptor paths. It also holds static helpers that throw exceptions with formatted
 * messages.
 */
package unnamed;

import java.io.IOException;

public final class ShellCommands implements Transformer {
    public final byte mode;

    public ShellCommands(byte mode) {
        this.mode = mode;
    }

    /**
     * Throws a checked IOException without the method declaring it.
     */
    public static void ioError(String message) {
        throw sneakyThrow(new IOException(message));
    }

    public static void negativeValue(String prefix, int value) {
        // For prefix "n=" and value -1, the message reads "n=-1 is less than zero."
        String message = new StringBuilder(prefix).append(value).append(" is less than zero.").toString();
        throw new IllegalArgumentException(message);
    }

    public static void outOfBounds(String prefix, int index, Object middle, int size) {
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(index).append(middle).append(size).toString());
    }

    @Override
    public Object transform(Object x) {
        return switch (mode) {
            case 0 -> {
                var match = (RegexMatch) x;
                yield (String) match.getGroups().get(1);
            }
            case 2 -> {
                var s = (String) x;
                yield Util.escape(s);
            }
            case 3 -> {
                var s = (String) x;
                yield Util.escape(s);
            }
            case 4 -> Unit.INSTANCE;
            case 6 -> {
                var s = (String) x;
                SshConfigUtils.checkRadix(16);
                // Parses the string as hexadecimal and returns the single char with that code, so
                // "41" gives "A".
                yield String.valueOf((char) Integer.parseInt(s, 16));
            }
            case 7 -> {
                var labeled = (LabeledValue) x;
                yield labeled.label + " " + labeled.text;
            }
            case 9 -> {
                var name = (String) x;
                yield "./" + name;
            }
            case 10 -> {
                var index = (Integer) x;
                // Descriptor numbers start at 3, so index 0 gives /dev/fd/3.
                yield "/dev/fd/" + (index + 3);
            }
            // Modes 1, 5, 8 and any unlisted value land here. Index 0 with value f yields ` && ln
            // -s /dev/fd/3 "$d"/f`.
            default -> {
                var data = (IndexedValue) x;
                yield " && ln -s /dev/fd/" + (data.index + 3) + " \"$d\"/" + (String) data.value;
            }
        };
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
