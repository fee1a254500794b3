/*
 * Gathers static helpers: the terminal column width of a code point by a table search, thread
 * start, a display form of remote names, list-to-array and comparator chaining. As an abstract
 * class it also fixes what a resume record must expose: its grants as a list and whether they
 * include write access. WIDE is read only by charWidth and never written after class loading.
 */
package unnamed;

import java.util.List;

/**
 * Static helpers for processes, threads and the terminal. It is also the base of the resume
 * records that ResumeStore keeps (UploadRecord, DownloadSource).
 */
public abstract class IoUtils {
    // Ranges of code points that take two terminal columns (East Asian wide and fullwidth, emoji)
    private static final int[] WIDE = {
            0x1100, 0x115F, 0x231A, 0x231B, 0x2329, 0x232A, 0x23E9, 0x23EC, 0x23F0, 0x23F0, 0x23F3, 0x23F3,
            0x25FD, 0x25FE, 0x2614, 0x2615, 0x2648, 0x2653, 0x267F, 0x267F, 0x2693, 0x2693, 0x26A1, 0x26A1,
            0x26AA, 0x26AB, 0x26BD, 0x26BE, 0x26C4, 0x26C5, 0x26CE, 0x26CE, 0x26D4, 0x26D4, 0x26EA, 0x26EA,
            0x26F2, 0x26F3, 0x26F5, 0x26F5, 0x26FA, 0x26FA, 0x26FD, 0x26FD, 0x2705, 0x2705, 0x270A, 0x270B,
            0x2728, 0x2728, 0x274C, 0x274C, 0x274E, 0x274E, 0x2753, 0x2755, 0x2757, 0x2757, 0x2795, 0x2797,
            0x27B0, 0x27B0, 0x27BF, 0x27BF, 0x2B1B, 0x2B1C, 0x2B50, 0x2B50, 0x2B55, 0x2B55, 0x2E80, 0x303E,
            0x3041, 0x33FF, 0x3400, 0x4DBF, 0x4E00, 0x9FFF, 0xA000, 0xA4CF, 0xA960, 0xA97F, 0xAC00, 0xD7A3,
            0xF900, 0xFAFF, 0xFE10, 0xFE19, 0xFE30, 0xFE6F, 0xFF00, 0xFF60, 0xFFE0, 0xFFE6, 0x16FE0, 0x16FE4,
            0x17000, 0x18AFF, 0x1B000, 0x1B2FF, 0x1F004, 0x1F004, 0x1F0CF, 0x1F0CF, 0x1F18E, 0x1F18E,
            0x1F191, 0x1F19A, 0x1F200, 0x1F251, 0x1F300, 0x1F320, 0x1F32D, 0x1F335, 0x1F337, 0x1F37C,
            0x1F37E, 0x1F393, 0x1F3A0, 0x1F3CA, 0x1F3CF, 0x1F3D3, 0x1F3E0, 0x1F3F0, 0x1F3F4, 0x1F3F4,
            0x1F3F8, 0x1F43E, 0x1F440, 0x1F440, 0x1F442, 0x1F4FC, 0x1F4FF, 0x1F53D, 0x1F54B, 0x1F54E,
            0x1F550, 0x1F567, 0x1F57A, 0x1F57A, 0x1F595, 0x1F596, 0x1F5A4, 0x1F5A4, 0x1F5FB, 0x1F64F,
            0x1F680, 0x1F6C5, 0x1F6CC, 0x1F6CC, 0x1F6D0, 0x1F6D2, 0x1F6D5, 0x1F6D7, 0x1F6DC, 0x1F6DF,
            0x1F6EB, 0x1F6EC, 0x1F6F4, 0x1F6FC, 0x1F7E0, 0x1F7EB, 0x1F7F0, 0x1F7F0, 0x1F90C, 0x1F93A,
            0x1F93C, 0x1F945, 0x1F947, 0x1F9FF, 0x1FA70, 0x1FAFF, 0x20000, 0x2FFFD, 0x30000, 0x3FFFD,
    };

    /**
     * Protected, so only subclasses such as the resume records create instances.
     */
    protected IoUtils() {
    }

    /** A resume record's document grants. */
    public abstract List getUris();

    /** Whether the record's grants include write access. */
    public abstract boolean isWrite();

    /** Columns a code point takes on a terminal: 0 for combining and format characters, 1 or 2. */
    public static int charWidth(int codePoint) {
        // Below 0x300 everything but code point 0 is one column: 'A' and 0xE9 both give 1.
        if (codePoint < 0x300) {
            return codePoint == 0 ? 0 : 1;
        }
        int type = Character.getType(codePoint);
        // For example, U+0301 is a non-spacing mark and gives 0 without searching the table.
        if (type == Character.NON_SPACING_MARK || type == Character.ENCLOSING_MARK
                || type == Character.FORMAT || (codePoint >= 0x1160 && codePoint <= 0x11FF)) {
            return 0;
        }
        // Binary search over pairs, where pair i covers WIDE[2i] to WIDE[2i+1] inclusive; the
        // pairs must stay sorted and disjoint. Example: 0x4E00 lies within the pair 0x4E00 to
        // 0x9FFF and gives 2, while 0x0400 is below every pair's start, so the search ends with 1.
        int low = 0;
        // high is the index of the last pair, not of the last array element.
        int high = WIDE.length / 2 - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (codePoint < WIDE[mid * 2]) {
                high = mid - 1;
            } else if (codePoint > WIDE[mid * 2 + 1]) {
                low = mid + 1;
            } else {
                return 2;
            }
        }
        return 1;
    }

    /** Starts a thread with the given name that runs task; mask is Kotlin's default-argument mask. */
    public static Thread startThread(String name, Task task, int mask) {
        // mask is not used. The name is set before start, so the thread carries it from the moment
        // it begins.
        WorkerThread thread = new WorkerThread(task);
        thread.setName(name);
        thread.start();
        return thread;
    }

    /**
     * A remote name or path for display: each byte that was not UTF-8, kept by
     * SftpClient.decodeText as a lone U+DC80..U+DCFF, shows as U+FFFD.
     */
    public static String displayName(String name) {
        // Each input char yields exactly one output char, so the builder is sized to the input
        // length.
        StringBuilder shown = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean escaped = c >= '\udc80' && c < '\udd00' && (i == 0 || !Character.isHighSurrogate(name.charAt(i - 1)));
            shown.append(escaped ? '\ufffd' : c);
        }
        return shown.toString();
    }

    /**
     * The zero-length array lets toArray allocate one of the right size; an empty list gives an
     * empty array.
     */
    public static String[] toArray(List<String> list) {
        return list.toArray(new String[0]);
    }

    /** Orders by first, and by second where first finds a tie. */
    public static ChainedComparator chain(java.util.Comparator first, java.util.Comparator second) {
        ChainedComparator comparator = new ChainedComparator();
        comparator.first = first;
        comparator.second = second;
        return comparator;
    }
}
