/*
 * Holds plain int constants and two lookups: modifierBit maps the two modifier keys to their bits,
 * and label gives the display text for each code. Key codes run from 1 to 15 without gaps, so 0 is
 * never a key. The modifier bits are distinct powers of two and combine with OR.
 */
package unnamed;

/**
 * Codes of the special keys that TerminalView.sendKey turns into terminal input, and the modifier
 * bits that go with them. The bits follow xterm's modifier parameter, which is 1 plus the bits.
 * The codes fit in a byte, as KeyEntry keeps them.
 */
public final class KeyCode {
    public static final int ESC = 1;
    public static final int TAB = 2;
    public static final int ENTER = 3;
    public static final int BACKSPACE = 4;
    public static final int DELETE = 5;
    public static final int UP = 6;
    public static final int DOWN = 7;
    public static final int LEFT = 8;
    public static final int RIGHT = 9;
    public static final int HOME = 10;
    public static final int END = 11;
    public static final int PAGE_UP = 12;
    public static final int PAGE_DOWN = 13;
    // Modifier keys of the extra-keys row
    public static final int CTRL = 14;
    public static final int ALT = 15;

    /**
     * For example, Shift with Ctrl is 1 | 4 = 5, which is sent as xterm parameter 6.
     */
    public static final int MOD_SHIFT = 1;
    public static final int MOD_ALT = 2;
    public static final int MOD_CTRL = 4;

    private KeyCode() {
    }

    /** The modifier bit a modifier key latches, or 0 for other keys. */
    public static int modifierBit(int code) {
        // CTRL gives 4 and ALT gives 2; every other code, TAB included, gives 0.
        return code == CTRL ? MOD_CTRL : code == ALT ? MOD_ALT : 0;
    }

    /** The key's label in the extra-keys row. */
    public static String label(int code) {
        switch (code) {
            case ESC: return "Esc";
            case TAB: return "Tab";
            case ENTER: return "\u21b5";
            case BACKSPACE: return "\u232b";
            case DELETE: return "Del";
            case UP: return "\u2191";
            case DOWN: return "\u2193";
            case LEFT: return "\u2190";
            case RIGHT: return "\u2192";
            case HOME: return "Home";
            case END: return "End";
            case PAGE_UP: return "PgUp";
            case PAGE_DOWN: return "PgDn";
            case CTRL: return "Ctrl";
            case ALT: return "Alt";
            // Any code outside 1 to 15, including 0, is labeled "?".
            default: return "?";
        }
    }
}
