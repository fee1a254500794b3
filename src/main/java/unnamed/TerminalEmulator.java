/*
 * Emulates a VT-style terminal screen. writeBytes decodes the remote side's UTF-8 output; runs of
 * printable ASCII take a direct fast path, and every other code point goes through
 * processCodePoint, a state machine on escapeState that dispatches ESC, CSI, OSC and string
 * sequences. Printing goes through wrapPendingLine and then writeCodePoint, which keep the
 * deferred-wrap flag pendingWrap and blank any split wide-character pair. Cursor, margins, modes
 * and style live in public fields shared by all methods. Two ScreenBuffers, main and alternate,
 * are swapped by useAlternateScreen, each keeping its own saved cursor, and resize adjusts both.
 * Replies go back through the session's writeInput, and window titles are posted to the session's
 * Handler.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import android.os.Handler;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Parser and screen state all live in these public mutable fields. cursorCol and cursorRow are
 * 0-based, and cursorRow holds an absolute screen row even in origin mode. setCursorPosition adds
 * topMargin on the way in, and the cursor position report subtracts it on the way out.
 */
public final class TerminalEmulator {
public int columns;
public int rows;
/**
 * Points at either mainScreen or altScreen. Every drawing, scrolling and erasing method goes
 * through this field, so the caller must switch it with useAlternateScreen, not by writing
 * mainScreen or altScreen directly.
 */
public ScreenBuffer screen;
public ScreenBuffer mainScreen;
public ScreenBuffer altScreen;
public int cursorCol;
public int cursorRow;
public boolean cursorVisible;
public boolean reverseVideo;
// DECCKM
public boolean applicationCursorKeys;
// Bracketed paste mode (?2004)
public boolean bracketedPaste;
/**
 * Set when a write ends past the last column while autoWrap is on. The cursor then stays on
 * columns - 1, and wrapPendingLine performs the wrap just before the next printable character.
 * Cursor movement, CR, BS, erases and screen switches clear it, so the deferred wrap is dropped
 * once the cursor has moved.
 */
public boolean pendingWrap;
// DECAWM — autowrap on/off
public boolean autoWrap;
// DECOM — origin mode
public boolean originMode;
// IRM — insert/replace mode
public boolean insertMode;
// LNM — newline mode
public boolean automaticNewline;
// DECSTBM scroll region (0-based, bottom exclusive)
public int topMargin;
public int bottomMargin;
// true = tab stop at that column
public boolean[] tabStops;
/**
 * Holds a palette index 0..255, a PackedCell.makeColor value, or 33554432 for the default.
 * Together with backColor and effectFlags it is packed by PackedCell.pack into currentStyle. As
 * restoreCursor unpacks it, bits 0-25 are the foreground, bits 26-51 the background and bits from
 * 52 up the effects.
 */
public int foreColor;
public int backColor;
public int effectFlags;
/**
 * Style stamped on every printed cell. Only SGR, DECALN, restoreCursor and reset rebuild it, so
 * changing foreColor, backColor or effectFlags alone does not affect output until one of those
 * runs.
 */
public long currentStyle;
/**
 * Set by ESC ( 0 and ESC ) 0. shiftedOut, toggled by SO and SI, picks which of the two applies.
 * When the active one is true, printable 0x5F..0x7E are mapped through the 32-entry table in
 * processCodePoint.
 */
public boolean lineDrawingG0;
public boolean lineDrawingG1;
public boolean shiftedOut;
// 0 = ground, 1 = ESC, 2 = ESC intermediate, 3 = CSI, 4 = OSC, 5 = other string
public byte escapeState;
/**
 * Number of entries stored by pushParam into escapeParams and escapeParamSubs. It never passes 32,
 * because pushParam drops extra parameters.
 */
public int escapeParamCount;
public int[] escapeParams;
// parallel array: true = preceded by ':' (sub-parameter), false = ';'
public boolean[] escapeParamSubs;
/**
 * Digits accumulated for the parameter being read, or -1 when none were seen. getParam treats any
 * negative stored value as absent, so "CSI ;5H" yields params [-1, 5] and the empty first
 * parameter falls back to its default.
 */
public int currentParam;
public boolean currentParamSub;
// '?', '>', '<', '='
public int escapePrefix;
/**
 * Set on a malformed CSI. The parser keeps consuming bytes until the final byte, which then
 * performs nothing.
 */
public boolean escapeFailed;
/**
 * Text of the OSC being read. processCodePoint stops appending at 4096 characters, and
 * handleOperatingSystemCommand empties it after each dispatch.
 */
public StringBuilder oscBuffer;
/**
 * True after an ESC inside an OSC or other string. The next byte decides whether it was ST (ESC \)
 * or the start of a new escape.
 */
public boolean oscEscape;
// final index after parameter parsing pass
public int parseEnd;
// last output char for REP
public int lastCodePoint;
// UTF-8 decoder state
public int utf8Codepoint;
/**
 * Continuation bytes still expected for the current UTF-8 sequence. utf8MinValue is the smallest
 * code point the lead byte's length may encode, which lets the decoder reject overlong forms.
 */
public int utf8Remaining;
public int utf8MinValue;
// ESC intermediate byte (0x20-0x2F); 0 = none
public int escapeIntermediate;
// cursor row on the main screen when the alternate screen was entered
public int savedRow;
// restore the saved cursor when leaving the alternate screen (?1049)
public boolean savedCursorPending;
/**
 * Receives terminal replies through writeInput and window titles through title, titleUpdatePending
 * and handler.
 */
public SshSession session;
// --- Screen switching ---

public final void useAlternateScreen(boolean useAlt) {
    ScreenBuffer main = mainScreen;
    if (useAlt && screen == main) {
        savedRow = cursorRow;
    }
    screen = useAlt ? altScreen : main;

    if (!useAlt) {
        savedCursorPending = false;
    }

    // Switching screens cancels a pending wrap
    pendingWrap = false;
}

/**
 * Leaves the alternate screen and copies its non-blank rows onto the main screen.
 */
public final void restoreMainScreen() {
    // Does nothing unless the alternate screen is showing.
    ScreenBuffer alt = altScreen;
    if (screen != alt) return;

    // Read before useAlternateScreen(false), because that call clears savedCursorPending.
    boolean altWasPending = savedCursorPending;

    // Rows of the alternate screen with any non-blank cell
    ArrayList<Object> nonEmptyRows = new ArrayList<>();
    // Scans rows 0..rows-1 of the alternate buffer. A row counts as non-blank when any cell is
    // nonzero, including a -1 trailing half, and the list keeps the row indexes in ascending
    // order.
    Iterator iterator = SshConfigUtils.intRangeUntil(0, rows).iterator();
    while (iterator.hasNext()) {
        Object row = iterator.next();
        int[] codePoints = alt.getRow(((Number) row).intValue()).cells;
        for (int codePoint : codePoints) {
            if (codePoint != 0) {
                nonEmptyRows.add(row);
                break;
            }
        }
    }
    // Switches first so that restoreCursor below reads the main screen's saved cursor, not the
    // alternate one.
    useAlternateScreen(false);

    if (altWasPending) {
        restoreCursor();
    }

    // Return early if alt buffer was blank
    if (nonEmptyRows.isEmpty()) return;

    // Only add newline if cursor isn't already at column 0
    if (cursorCol > 0) {
        // Moving to a fresh line scrolls the whole main screen by one when the cursor is on its
        // last row, instead of leaving the screen.
        if (cursorRow == rows - 1) {
            mainScreen.scrollUp(0, rows, 1, PackedCell.EMPTY, true);
        } else {
            cursorRow++;
        }
    }
    cursorCol = 0;

    // Copy every row from the first to the last non-blank one, one line each
    int contentTop = ((Number) IterableUtils.first(nonEmptyRows)).intValue();
    int contentEnd = ((Number) IterableUtils.last(nonEmptyRows)).intValue();
    for (int i = contentTop; i <= contentEnd; i++) {
        if (i > ((Number) IterableUtils.first(nonEmptyRows)).intValue()) {
            if (cursorRow == rows - 1) {
                mainScreen.scrollUp(0, rows, 1, PackedCell.EMPTY, true);
            } else {
                cursorRow++;
            }
        }
        // Copies cells, styles and the wrapped flag over the shorter of the two row lengths,
        // leaving any extra main cells as they were.
        TerminalRow src = alt.getRow(i);
        TerminalRow dst = mainScreen.getRow(cursorRow);
        int copyLen = Math.min(src.cells.length, dst.cells.length);
        System.arraycopy(src.cells, 0, dst.cells, 0, copyLen);
        System.arraycopy(src.styles, 0, dst.styles, 0, copyLen);
        dst.wrapped = src.wrapped;
    }
}

/**
 * The snapshot is stored on the current screen's buffer, so main and alternate each keep their
 * own. cursorRow is saved as an absolute row.
 */
public final void saveCursor() {
    screen.savedCursor = new ScreenState(cursorCol, cursorRow, currentStyle,
            originMode, lineDrawingG0, lineDrawingG1, shiftedOut, pendingWrap);
}

/**
 * Without a snapshot, restores home position, empty style and all modes off. The column is clamped
 * to the current width. The row is clamped to bottomMargin - 1 when the snapshot had origin mode,
 * else to the last row, so a snapshot taken before a resize or margin change stays on screen.
 */
public final void restoreCursor() {
    ScreenState saved = screen.savedCursor;
    if (saved == null) {
        saved = new ScreenState(0, 0, PackedCell.EMPTY, false, false, false, false, false);
    }
    boolean savedOrigin = saved.originMode;
    cursorCol     = Math.min(saved.col, columns - 1);
    cursorRow     = Math.min(saved.row, (savedOrigin ? bottomMargin : rows) - 1);
    long style    = saved.style;
    currentStyle  = style;
    // Unpack foreground, background and effect flags from the style
    foreColor     = (int) (style & 0x3ffffffL);
    backColor     = (int) (0x3ffffffL & style >>> 26);
    effectFlags   = (int) (style >>> 52);
    originMode    = savedOrigin;
    lineDrawingG0 = saved.lineDrawingG0;
    lineDrawingG1 = saved.lineDrawingG1;
    shiftedOut    = saved.shiftedOut;
    pendingWrap   = saved.pendingWrap;
}

// --- Cursor position helpers ---

public final void setCursorPosition(int col, int row) {
    // In origin mode the row is relative to topMargin and clamped into the region. Example:
    // margins 4..10 and row 20 give coerceIn(24, 4, 9), which is 9.
    cursorCol = KotlinUtils.coerceIn(col, 0, columns - 1);

    if (originMode) {
        cursorRow = KotlinUtils.coerceIn(row + topMargin, topMargin, bottomMargin - 1);
    } else {
        cursorRow = KotlinUtils.coerceIn(row, 0, rows - 1);
    }
    pendingWrap = false;
}

/**
 * Clears columns fromCol up to but not including toCol on the cursor row, with the current
 * background. Both edges are fixed first so that no wide character is left with only one half.
 */
public final void clearLineRange(int fromCol, int toCol) {
    pendingWrap = false;

    if (fromCol >= toCol) {
        return;
    }

    TerminalRow line = screen.getRow(cursorRow);
    fixWideCharPair(line, fromCol);
    fixWideCharPair(line, toCol);
    line.fillRange(fromCol, toCol, encodeCurrentStyle());
}

/**
 * Fills every column with the given style and clears the wrapped flag, so the row no longer joins
 * the next one in getSelectedText.
 */
public final void clearRow(int row, long style) {
    TerminalRow line = screen.getRow(row);
    line.fillRange(0, columns, style);
    line.wrapped = false;
}

// --- Writing ---

/**
 * Writes a code point to the current row and advances the cursor.
 * Does not handle wrapping — callers must call {@link #wrapPendingLine} first.
 */
public final void writeCodePoint(int codePoint, int cellWidth, int repeatCount) {
    // The caller must make sure cellCount cells fit from cursorCol. processCodePoint passes a
    // count of 1 after wrapPendingLine has moved any wide character off the last column, and REP
    // limits the count to the cells left on the line.
    int cellCount = repeatCount * cellWidth;
    TerminalRow line = screen.getRow(cursorRow);
    if (insertMode) {
        insertSpaces(line, cellCount);
    }

    // Blank any wide pair the write would split
    fixWideCharPair(line, cursorCol);
    fixWideCharPair(line, cursorCol + cellCount);

    int[] codePoints = line.cells;
    long[] styles = line.styles;
    // A width-2 character fills the leading cell with the code point and the trailing cell with
    // -1. Both cells get the same style.
    for (int col = cursorCol; col < cursorCol + cellCount; col += cellWidth) {
        codePoints[col] = codePoint;
        styles[col] = currentStyle;
        if (cellWidth == 2) {
            // Trailing half of a wide character
            codePoints[col + 1] = -1;
            styles[col + 1] = currentStyle;
        }
    }

    cursorCol += cellCount;

    // Example: 80 columns, cursor at 79, width 1. The character lands in column 79 and cursorCol
    // becomes 80, then is clamped back to 79 with pendingWrap set to autoWrap. The next printable
    // character wraps first.
    if (cursorCol >= columns) {
        cursorCol = columns - 1;
        pendingWrap = autoWrap;
    }
}

/**
 * Applies a pending autowrap if {@link #pendingWrap} is set.
 * Returns {@code true} if the character can be written, {@code false} if it
 * should be dropped because it is too wide and autowrap is off.
 */
public final boolean wrapPendingLine(int cellWidth) {
    // The deferred wrap is carried out here. The row is marked as continued, the cursor goes to
    // column 0, and lineFeed moves down one row or scrolls the region.
    if (pendingWrap && autoWrap) {
        TerminalRow line = screen.getRow(cursorRow);
        // wrapped marks a row that continues on the next one. getSelectedText joins such rows
        // without a newline, and clearRow and the erase paths reset it.
        line.wrapped = true;
        cursorCol = 0;
        lineFeed();
    }
    pendingWrap = false;

    // A wide character cannot start in the last column. With autowrap on, that cell is blanked and
    // the character moves to the next line. With autowrap off the character is dropped.
    if (cellWidth == 2 && cursorCol == columns - 1) {
        if (!autoWrap) {
            return false;
        }
        // Wide char at last column — blank it and wrap
        TerminalRow line = screen.getRow(cursorRow);
        fixWideCharPair(line, cursorCol);
        line.fillRange(cursorCol, columns, encodeCurrentStyle());
        screen.getRow(cursorRow).wrapped = true;
        cursorCol = 0;
        lineFeed();
    }

    return true;
}

/**
 * Consumes length bytes of host output. UTF-8 state carries over between calls, so a sequence
 * split across two calls still decodes.
 */
public final void writeBytes(byte[] data, int length) {
    int i = 0;
    while (i < length) {
        // The fast path applies only between characters, outside any escape sequence, with insert
        // mode off and no line-drawing set active.
        boolean inFastPath = utf8Remaining == 0 && escapeState == 0;
        if (inFastPath) {
            int maxPrintableAscii = 0x7f;
            int minPrintableAscii = 0x20;
            if (data[i] >= minPrintableAscii && data[i] < maxPrintableAscii && !insertMode) {
                boolean inLineDrawingMode = shiftedOut ? lineDrawingG1 : lineDrawingG0;
                if (!inLineDrawingMode) {
                    int runStart = i;
                    i++;
                    // Gathers the run of bytes 0x20..0x7E so it can be written in row-sized chunks
                    // without going through processCodePoint.
                    while (i < length && data[i] >= minPrintableAscii && data[i] < maxPrintableAscii) {
                        i++;
                    }

                    // Write the run, chunking at line wraps as needed
                    int offset = runStart;
                    while (offset < i) {
                        int width = 1;
                        // With width 1 this call always returns true. It applies any pending wrap
                        // from the previous chunk or from earlier output.
                        wrapPendingLine(width);
                        TerminalRow line = screen.getRow(cursorRow);
                        int available = columns - cursorCol;
                        // Example: 80 columns, cursor at 75, and a run of 10 bytes. The first
                        // chunk writes 5 bytes, leaving the cursor on 79 with pendingWrap set. The
                        // next pass wraps and writes the remaining 5 from column 0.
                        int writeCount = Math.min(i - offset, available);

                        // Blank any wide pair the write would split
                        fixWideCharPair(line, cursorCol);
                        fixWideCharPair(line, cursorCol + writeCount);

                        int[] codePoints = line.cells;
                        long[] styles = line.styles;
                        for (int j = 0; j < writeCount; j++) {
                            codePoints[cursorCol + j] = data[offset + j];
                            styles[cursorCol + j] = currentStyle;
                        }

                        offset += writeCount;
                        cursorCol += writeCount;

                        if (cursorCol >= columns) {
                            cursorCol = columns - 1;
                            pendingWrap = autoWrap;
                        }
                    }
                    // The fast path never calls processCodePoint, so it sets the REP source to the
                    // run's last byte itself.
                    lastCodePoint = data[i - 1];
                    continue;
                }
            }
        }
        int b = data[i++] & 0xFF;

        int codePoint;
        // UTF-8 decode
        if (utf8Remaining > 0) {
            if ((b & 0xC0) == 0x80) {
                utf8Codepoint = (utf8Codepoint << 6) | (b & 0x3F);
                utf8Remaining--;
                if (utf8Remaining == 0) {
                    if (utf8Codepoint < utf8MinValue
                            || utf8Codepoint > 0x10FFFF
                            || (utf8Codepoint >= 0xD800 && utf8Codepoint < 0xE000)) {
                        codePoint = 0xFFFD;
                    } else {
                        codePoint = utf8Codepoint;
                    }
                    processCodePoint(codePoint);
                }
                continue;
            } else {
                // A non-continuation byte cuts the sequence short. One U+FFFD replaces the broken
                // sequence, and b is then decoded as a fresh lead byte.
                utf8Remaining = 0;
                processCodePoint(0xFFFD);
                // Fall through to decode b as a new sequence start
            }
        }

        // Lead bytes 0x80..0xBF and 0xF8..0xFF match none of the masks and each become U+FFFD.
        if (b < 0x80) {
            codePoint = b;
            processCodePoint(codePoint);
        } else if ((b & 0xE0) == 0xC0) {
            utf8Codepoint = b & 0x1F;
            utf8Remaining = 1;
            utf8MinValue = 0x80;
        } else if ((b & 0xF0) == 0xE0) {
            utf8Codepoint = b & 0x0F;
            utf8Remaining = 2;
            utf8MinValue = 0x800;
        } else if ((b & 0xF8) == 0xF0) {
            utf8Codepoint = b & 0x07;
            utf8Remaining = 3;
            utf8MinValue = 0x10000;
        } else {
            codePoint = 0xFFFD;
            processCodePoint(codePoint);
        }
    }
}

// --- Scrollback selection ---

public final String getSelectedText(int startRow, int startCol, int endRow, int endCol) {
    StringBuilder result = new StringBuilder();
    // Row numbers below 0 are passed through to getRow; startRow is clamped to
    // -screen.scrollback.count and endRow to the last screen row. endCol is inclusive, and
    // startCol is inclusive on the first row.
    int firstRow = Math.max(startRow, -screen.scrollback.count);
    int lastRow = Math.min(endRow, rows - 1);
    for (int row = firstRow; row <= lastRow; row++) {
        TerminalRow line = screen.getRow(row);
        int colStart;
        // A start column on a -1 trailing half moves back one cell, so the whole wide character is
        // included.
        if (row != startRow || 1 > startCol || startCol >= line.cells.length || line.cells[startCol] != -1) {
            colStart = row == startRow ? startCol : 0;
        } else {
            // startCol points at trailing half of w-char; include from leading half
            colStart = startCol - 1;
        }
        // Inner rows and the last row are read in full up to their length. Only the first row is
        // cut at startCol and only the end row at endCol + 1.
        int colEnd = row == endRow ? endCol + 1 : line.cells.length;
        boolean continued = row != endRow && line.wrapped;

        StringBuilder sb = new StringBuilder();
        int end = Math.min(colEnd, line.cells.length);
        // Wrapped lines continue on the next row: drop their trailing empty cells
        if (continued) {
            while (end > colStart && line.cells[end - 1] == 0) {
                end--;
            }
        }
        // -1 trailing halves add nothing because the leading cell already appended the code point.
        // Blank 0 cells inside the range become spaces.
        for (int col = colStart; col < end; col++) {
            int codePoint = line.cells[col];
            if (codePoint == -1) {
                continue;
            }
            if (codePoint == 0) {
                sb.append(' ');
                continue;
            }
            sb.appendCodePoint(codePoint);
        }
        // Trim trailing spaces of lines that end with a hard break
        if (!continued) {
            int trimLen = sb.length();
            while (trimLen > 0 && sb.charAt(trimLen - 1) == ' ') {
                trimLen--;
            }
            sb.setLength(trimLen);
        }
        result.append(sb);
        // Rows joined by wrapping get no newline between them. Example: "ab" wrapped onto "cd"
        // yields "abcd", while two hard-broken rows yield "ab\ncd".
        if (row != endRow && !continued) {
            result.append('\n');
        }
    }
    return result.toString();
}

// --- Escape dispatch ---

public final void handleEscape(int b) {
    // Returns to ground first. Any final byte below that does not pick a new state ends the
    // sequence, including unknown ones.
    escapeState = 0;

    if (b >= 0x20 && b <= 0x2F) {
        // Intermediate byte (e.g. '(' = G0 charset designation, '#' = DECALN prefix)
        escapeIntermediate = b;
        escapeState = 2;
        return;
    }

    // Clears all CSI parameter state, so leftovers from an earlier sequence cannot leak into this
    // one.
    if (b == '[') {
        // CSI: Control Sequence Introducer
        escapeParamCount = 0;
        currentParam = -1;
        currentParamSub = false;
        escapePrefix = 0;
        escapeFailed = false;
        escapeIntermediate = 0;
        escapeState = 3;
        return;
    }

    if (b == ']') {
        // OSC: Operating System Command
        oscBuffer.setLength(0);
        oscEscape = false;
        escapeState = 4;
        return;
    }

    // These strings are consumed without action in state 5 until ST.
    if (b == 'P' || b == 'X' || b == '^' || b == '_') {
        // Device Control String, Start of String, Privacy Message, Application Program Command
        oscEscape = false;
        escapeState = 5;
        return;
    }

    if (b == '7') {
        // DECSC
        saveCursor();
        return;
    } else if (b == '8') {
        // DECRC
        restoreCursor();
        return;
    } else if (b == 'D') {
        // IND
        lineFeed();
        return;
    } else if (b == 'E') {
        // NEL
        cursorCol = 0;
        lineFeed();
        return;
    } else if (b == 'M') {
        // RI
        pendingWrap = false;
        // RI scrolls the region down only when the cursor is exactly on topMargin. Elsewhere it
        // moves up a row, stopping at row 0.
        if (cursorRow == topMargin) {
            screen.scrollDown(topMargin, bottomMargin, 1, encodeCurrentStyle());
        } else if (cursorRow > 0) {
            cursorRow--;
        }
        return;
    } else if (b == 'H') {
        // HTS
        tabStops[cursorCol] = true;
        return;
    } else if (b == 'c') {
        // RIS: Full Reset
        reset();
        automaticNewline = false;
        reverseVideo = false;
        bracketedPaste = false;
        ScreenBuffer main = mainScreen;
        screen = main;
        savedCursorPending = false;
        main.savedCursor = null;
        ScreenBuffer alt = altScreen;
        alt.savedCursor = null;
        main.scrollback.clear();
        for (int i = 0; i < rows; i++) {
            clearRow(i, PackedCell.EMPTY);
            alt.getRow(i).fillRange(0, columns, PackedCell.EMPTY);
            alt.getRow(i).wrapped = false;
        }
        tabStops = KotlinUtils.createTabStopTable(columns);
        cursorCol = 0;
        cursorRow = 0;
        lastCodePoint = 0;
    }
}

// --- Extended color parsing (38/48/58) ---

/**
 * Parses extended color parameters from SGR.
 * Handles both semicolon-separated and colon sub-parameter forms.
 *
 * @param index position of the 38/48/58 parameter
 * @return encoded color, or -1 if malformed
 */
public final int parseExtendedColor(int index) {
    // Reads the 38, 48 or 58 parameter and its color operands, and always sets parseEnd to the
    // last index it consumed so the SGR loop can resume after it.
    int[] params = escapeParams;
    boolean[] subs = escapeParamSubs;
    int next = index + 1;
    if (next >= escapeParamCount) {
        parseEnd = index;
        return -1;
    }

    // If the next param is a colon sub-parameter, we're in sub-parameter mode.
    // Walk forward to find how many sub-parameters follow.
    if (subs[next]) {
        // afterEnd stops at the first parameter that was not introduced by ':'. subCount counts
        // the sub-parameters after the 38, 48 or 58 itself.
        int afterEnd = next;
        while (afterEnd < escapeParamCount && subs[afterEnd]) {
            afterEnd++;
        }
        int subCount = afterEnd - index - 1;
        int color = -1;
        if (params[next] == 5 && subCount >= 2) {
            int cidx = params[index + 2];
            if (cidx >= 0 && cidx < 256) {
                color = cidx;
            }
        } else if (params[next] == 2 && subCount >= 4) {
            // An optional color space id may precede the RGB values
            int rIdx = (subCount >= 5) ? (index + 3) : (index + 2);
            color = PackedCell.makeColor(params[rIdx], params[rIdx + 1], params[rIdx + 2]);
        }
        parseEnd = afterEnd - 1;
        return color;
    }

    // Semicolon-separated: sub-mode=5 for indexed, sub-mode=2 for true color
    int mode = params[next];

    if (mode == 2) {
        int end = next + 3;
        if (end < escapeParamCount) {
            int color = PackedCell.makeColor(params[next + 1], params[next + 2], params[end]);
            parseEnd = end;
            return color;
        }
        parseEnd = escapeParamCount - 1;
        return -1;
    } else if (mode == 5) {
        int colorIndexPos = index + 2;
        if (colorIndexPos < escapeParamCount) {
            int cidx = params[colorIndexPos];
            int color = (cidx >= 0 && cidx < 256) ? cidx : -1;
            parseEnd = colorIndexPos;
            return color;
        }
        parseEnd = escapeParamCount - 1;
        return -1;
    }
    // An unknown mode consumes only the mode parameter itself.
    parseEnd = next;
    return -1;
}

// --- Operating System Command handling ---

public final void handleOperatingSystemCommand() {
    String content = oscBuffer.toString();
    oscBuffer.setLength(0);
    // Only OSC 0 and 2, which set the window title, are acted on. Other types and text without a
    // ';' are discarded after the buffer is cleared.
    int semicolon = StringUtils.indexOfChar(content, ';', 0, 6);
    if (semicolon >= 0) {
        String oscType = content.substring(0, semicolon);
        if (oscType.equals("0") || oscType.equals("2")) {
            // Window title, limited to 256 characters
            String safeTitle = StringUtils.take(content.substring(semicolon + 1), 256);
            Character lastChar;
            if (safeTitle.length() == 0) {
                lastChar = null;
            } else {
                lastChar = safeTitle.charAt(safeTitle.length() - 1);
            }
            // Don't keep a high surrogate cut off from its pair
            if (lastChar != null && Character.isHighSurrogate(lastChar)) {
                int keep = safeTitle.length() - 1;
                safeTitle = StringUtils.take(safeTitle, keep < 0 ? 0 : keep);
            }
            session.title = safeTitle;
            // A post happens only when titleUpdatePending flips from false to true. Titles
            // arriving while a post is outstanding just overwrite session.title and are not posted
            // again.
            if (session.titleUpdatePending.compareAndSet(false, true)) {
                Handler handler = session.handler;
                SessionCallback callback = new SessionCallback((byte) 3);
                callback.session = session;
                // Orders the stores to the callback's fields before the Handler post hands the
                // callback to another thread.
                VarHandle.storeStoreFence();
                handler.post(callback);
            }
        }
    }
}

// --- Process a single code point ---

public final void processCodePoint(int b) {
    StringBuilder osc = oscBuffer;
    byte state = escapeState;

    // Printable means 0x20 and above, except DEL. This covers every decoded code point above 0x7F
    // as well.
    if (state == 0 && b >= 0x20 && b != 0x7F) {
        // Printable character in ground state
        int ch;
        boolean gl = shiftedOut ? lineDrawingG1 : lineDrawingG0;
        // In line-drawing mode, 0x5F..0x7E index the 32-character table at b - 0x5F. All other
        // code points print as themselves.
        if (gl && b >= 0x5F && b < 0x7F) {
            ch = "\u00A0\u25C6\u2592\u2409\u240C\u240D\u240A\u00B0\u00B1\u2424\u240B\u2518\u2510\u250C\u2514\u253C\u23BA\u23BB\u2500\u23BC\u23BD\u251C\u2524\u2534\u252C\u2502\u2264\u2265\u03C0\u2260\u00A3\u00B7".charAt(b - 0x5F);
        } else {
            ch = b;
        }
        int w = IoUtils.charWidth(ch);
        lastCodePoint = b;
        // Zero-width code points, and characters wider than the whole screen, are not written.
        // They then fall through, and the tail of this method clears lastCodePoint.
        if (w != 0 && w <= columns && wrapPendingLine(w)) {
            writeCodePoint(ch, w, 1);
            return;
        }
    } else if (b >= 0x20 && b != 0x7F) {
        switch (state) {
            case 1 -> handleEscape(b);
            case 2 -> {
                // ESC with intermediate byte: wait for the final byte
                if (b >= 0x30) {
                    escapeState = 0;
                    int inter = escapeIntermediate;
                    if (inter == '#') {
                        if (b == '8') {
                            // DECALN: fill the screen with 'E'
                            originMode = false;
                            effectFlags = 0;
                            currentStyle = PackedCell.pack(foreColor, backColor, 0);
                            for (int row = 0; row < rows; row++) {
                                TerminalRow line = screen.getRow(row);
                                Arrays.fill(line.cells, 0, line.cells.length, 'E');
                                Arrays.fill(line.styles, 0, line.styles.length, PackedCell.EMPTY);
                                line.wrapped = false;
                            }
                            topMargin = 0;
                            bottomMargin = rows;
                            setCursorPosition(0, 0);
                        }
                    } else if (inter == '(') {
                        // G0 designation
                        lineDrawingG0 = b == '0';
                    } else if (inter == ')') {
                        // G1 designation
                        lineDrawingG1 = b == '0';
                    }
                }
            }
            case 3 -> {
                int inter = escapeIntermediate;
                // Once an intermediate byte has been seen, further digits, separators or prefix
                // bytes make the sequence invalid.
                if (inter != 0 && b >= '0' && b < '@') {
                    escapeFailed = true;
                } else if (b >= '0' && b <= '9') {
                    // Example: "123" accumulates 1, then 12, then 123. The value is capped at
                    // 65535, so long digit strings cannot overflow.
                    currentParam = Math.min(b - '0' + Math.max(currentParam, 0) * 10, 65535);
                } else if (b == ';' || b == ':') {
                    pushParam();
                    // The next parameter is a sub-parameter after ':'
                    currentParamSub = b == ':';
                } else if (b >= '<' && b < '@') {
                    // A prefix ('<', '=', '>' or '?') is accepted only as the first byte after
                    // CSI.
                    if (escapePrefix == 0 && escapeParamCount == 0 && currentParam < 0) {
                        escapePrefix = b;
                    } else {
                        escapeFailed = true;
                    }
                } else if (b >= 0x20 && b < 0x30) {
                    if (inter == 0) {
                        escapeIntermediate = b;
                    } else {
                        escapeFailed = true;
                    }
                } else if (b >= '@' && b < 0x7F) {
                    // Pushes the last parameter even when it is empty, so "CSI m" has one
                    // parameter, -1, which SGR treats as 0.
                    pushParam();
                    escapeState = 0;
                    if (!escapeFailed) {
                        int[] params = escapeParams;
                        int pfx = escapePrefix;
                        if (pfx == '?') {
                            // DEC private mode set/reset
                            if (escapeIntermediate == 0) {
                                if (b == 'h') {
                                    // Each parameter is applied in order, so "CSI ?1049;25h" first
                                    // enters the alternate screen and then shows the cursor.
                                    for (int i = 0; i < escapeParamCount; i++) setPrivateMode(params[i], true);
                                } else if (b == 'l') {
                                    for (int i = 0; i < escapeParamCount; i++) setPrivateMode(params[i], false);
                                }
                            }
                        } else if (pfx == '>') {
                            // Secondary DA: CSI > c
                            if (b == 'c' && escapeIntermediate == 0) {
                                sendResponse("\u001b[>0;0;0c");
                            }
                        } else if (pfx == 0) {
                            if (escapeIntermediate != 0) {
                                // CSI with intermediate byte
                                if (escapeIntermediate == '!' && b == 'p') { // DECSTR: soft terminal reset
                                    reset();
                                }
                            } else switch (b) {
                                // Insert blanks
                                case '@' -> insertSpaces(screen.getRow(cursorRow), getParamOrOne(0));
                                // Cursor up
                                case 'A' -> {
                                    int n = getParamOrOne(0);
                                    int row = cursorRow;
                                    // Example: topMargin 5, cursor on row 7, n 10: max(5, -3)
                                    // stops at 5. A cursor above the region, say row 3, can move
                                    // up to row 0.
                                    cursorRow = Math.max(row < topMargin ? 0 : topMargin, row - n);
                                    pendingWrap = false;
                                }
                                // Cursor down
                                case 'B', 'e' -> {
                                    int n = getParamOrOne(0);
                                    int row = cursorRow;
                                    // Stops at bottomMargin - 1 inside or above the region, and at
                                    // the last screen row when the cursor is already below it.
                                    cursorRow = Math.min((row >= bottomMargin ? rows : bottomMargin) - 1, row + n);
                                    pendingWrap = false;
                                }
                                // Cursor forward
                                case 'C', 'a' -> {
                                    cursorCol = KotlinUtils.coerceIn(getParamOrOne(0) + cursorCol, 0, columns - 1);
                                    pendingWrap = false;
                                }
                                // Cursor back
                                case 'D' -> {
                                    cursorCol = KotlinUtils.coerceIn(cursorCol - getParamOrOne(0), 0, columns - 1);
                                    pendingWrap = false;
                                }
                                // Cursor next line
                                case 'E' -> {
                                    int n = getParamOrOne(0);
                                    int row = cursorRow;
                                    cursorRow = Math.min((row >= bottomMargin ? rows : bottomMargin) - 1, row + n);
                                    pendingWrap = false;
                                    cursorCol = 0;
                                }
                                // Cursor previous line
                                case 'F' -> {
                                    int n = getParamOrOne(0);
                                    int row = cursorRow;
                                    cursorRow = Math.max(row < topMargin ? 0 : topMargin, row - n);
                                    pendingWrap = false;
                                    cursorCol = 0;
                                }
                                // Cursor horizontal absolute, HPA alias
                                case 'G', '`' -> {
                                    cursorCol = KotlinUtils.coerceIn(getParamOrOne(0) - 1, 0, columns - 1);
                                    pendingWrap = false;
                                }
                                // CUP, HVP
                                case 'H', 'f' -> setCursorPosition(getParamOrOne(1) - 1, getParamOrOne(0) - 1);
                                // Forward tab
                                case 'I' -> tabForward(getParamOrOne(0));
                                case 'J' -> eraseInDisplay(getParam(0, 0));
                                case 'K' -> eraseInLine(getParam(0, 0));
                                // Insert lines
                                case 'L' -> {
                                    if (topMargin <= cursorRow && cursorRow < bottomMargin) {
                                        screen.scrollDown(cursorRow, bottomMargin, getParamOrOne(0), encodeCurrentStyle());
                                        cursorCol = 0;
                                        pendingWrap = false;
                                    }
                                }
                                // Delete lines
                                case 'M' -> {
                                    if (topMargin <= cursorRow && cursorRow < bottomMargin) {
                                        // The last flag is true only when the cursor is on row 0.
                                        // lineFeed, SU and restoreMainScreen pass the same flag
                                        // for scrolls that start at the top row.
                                        screen.scrollUp(cursorRow, bottomMargin, getParamOrOne(0), encodeCurrentStyle(), cursorRow == 0);
                                        cursorCol = 0;
                                        pendingWrap = false;
                                    }
                                }
                                // Delete characters
                                case 'P' -> {
                                    // Example: 10 columns, cursor 3, n 2. Cells 5..9 shift to
                                    // 3..7, and cells 8..9 are cleared with the current
                                    // background.
                                    int n = getParamOrOne(0);
                                    TerminalRow line = screen.getRow(cursorRow);
                                    int remaining = columns - cursorCol;
                                    n = Math.min(n, remaining);
                                    fixWideCharPair(line, cursorCol);
                                    fixWideCharPair(line, cursorCol + n);
                                    System.arraycopy(line.cells, cursorCol + n, line.cells, cursorCol, columns - cursorCol - n);
                                    System.arraycopy(line.styles, cursorCol + n, line.styles, cursorCol, columns - cursorCol - n);
                                    line.fillRange(columns - n, columns, encodeCurrentStyle());
                                    line.wrapped = false;
                                    pendingWrap = false;
                                }
                                // Scroll up
                                case 'S' -> {
                                    // SU scrolls the whole region regardless of where the cursor
                                    // is, and leaves the cursor in place.
                                    screen.scrollUp(topMargin, bottomMargin, getParamOrOne(0), encodeCurrentStyle(), topMargin == 0);
                                }
                                // Scroll down; only the single-parameter form
                                case 'T' -> {
                                    if (escapeParamCount <= 1) {
                                        screen.scrollDown(topMargin, bottomMargin, getParamOrOne(0), encodeCurrentStyle());
                                    }
                                }
                                // Erase characters
                                case 'X' -> {
                                    int col = cursorCol;
                                    // Erases from the cursor up to n cells, never past the last
                                    // column, without moving the cursor.
                                    clearLineRange(col, Math.min(columns, getParamOrOne(0) + col));
                                    screen.getRow(cursorRow).wrapped = false;
                                }
                                // Cursor back tab
                                case 'Z' -> {
                                    int n = Math.min(getParamOrOne(0), columns);
                                    for (int i = 0; i < n; i++) {
                                        int st;
                                        // Scans left to the previous tab stop, or to column 0.
                                        // From column 0, st starts at -1 and is clamped back to 0.
                                        for (st = cursorCol - 1; st > 0 && !tabStops[st]; st--) ;
                                        cursorCol = Math.max(st, 0);
                                    }
                                }
                                // REP — repeat previous char
                                case 'b' -> {
                                    if (lastCodePoint != 0) {
                                        // The count is capped at one screenful.
                                        int count = Math.min(getParamOrOne(0), columns * rows);
                                        int realCode = lastCodePoint;
                                        boolean gl = shiftedOut ? lineDrawingG1 : lineDrawingG0;
                                        if (gl && realCode >= 0x5F && realCode < 0x7F) {
                                            realCode = "\u00A0\u25C6\u2592\u2409\u240C\u240D\u240A\u00B0\u00B1\u2424\u240B\u2518\u2510\u250C\u2514\u253C\u23BA\u23BB\u2500\u23BC\u23BD\u251C\u2524\u2534\u252C\u2502\u2264\u2265\u03C0\u2260\u00A3\u00B7".charAt(realCode - 0x5F);
                                        }
                                        int w = IoUtils.charWidth(realCode);
                                        if (w != 0 && w <= columns) {
                                            // Without autowrap the rest of the repeat is dropped at the last column
                                            do {
                                                if (count <= 0 || !wrapPendingLine(w)) {
                                                    break;
                                                }
                                                // Example: 80 columns, cursor 78, wide character,
                                                // count 5. The first pass writes 1 pair at 78..79
                                                // and sets pendingWrap. The next pass wraps and
                                                // writes 4 pairs from column 0.
                                                int fill = Math.min(count, (columns - cursorCol) / w);
                                                writeCodePoint(realCode, w, fill);
                                                count -= fill;
                                            } while (autoWrap || cursorCol != columns - 1);
                                        }
                                    }
                                }
                                // Device Attributes
                                case 'c' -> {
                                    if (getParam(0, 0) == 0) sendResponse("\u001b[?62;22c");
                                }
                                // VPA — vertical position absolute
                                case 'd' -> setCursorPosition(cursorCol, getParamOrOne(0) - 1);
                                // Tab clear
                                case 'g' -> {
                                    switch (getParam(0, 0)) {
                                        case 0 -> tabStops[cursorCol] = false;
                                        case 3 -> Arrays.fill(tabStops, 0, tabStops.length, false);
                                    }
                                }
                                // Mode set/reset
                                case 'h', 'l' -> {
                                    for (int i = 0; i < escapeParamCount; i++) {
                                        switch (params[i]) {
                                            // IRM
                                            case 4 -> insertMode = (b == 'h');
                                            // LNM
                                            case 20 -> automaticNewline = (b == 'h');
                                        }
                                    }
                                }
                                // SGR
                                case 'm' -> {
                                    boolean[] subs = escapeParamSubs;
                                    int i = 0;
                                    while (i < escapeParamCount) {
                                        // A missing parameter (-1) counts as 0, which resets all
                                        // attributes.
                                        int param = Math.max(params[i], 0);
                                        switch (param) {
                                            case 0 -> {
                                                foreColor = 33554432;
                                                backColor = 33554432;
                                                effectFlags = 0;
                                            }
                                            case 1 -> effectFlags |= 1;
                                            case 2 -> effectFlags |= 2;
                                            case 3 -> effectFlags |= 4;
                                            case 4 -> {
                                                // Check for colon sub-parameter: 4:0 = no underline, 4:1 = underline
                                                int next = i + 1;
                                                if (next < escapeParamCount && subs[next]) {
                                                    effectFlags = (params[next] == 0)
                                                            ? effectFlags & ~8
                                                            : effectFlags | 8;
                                                    i = next;
                                                } else {
                                                    effectFlags |= 8;
                                                }
                                            }
                                            case 5, 6 -> effectFlags |= 0x10;
                                            case 7 -> effectFlags |= 0x20;
                                            case 8 -> effectFlags |= 0x40;
                                            case 9 -> effectFlags |= 0x80;
                                            case 21 -> effectFlags |= 8;
                                            case 22 -> effectFlags &= ~3;
                                            case 23 -> effectFlags &= ~4;
                                            case 24 -> effectFlags &= ~8;
                                            case 25 -> effectFlags &= ~0x10;
                                            case 27 -> effectFlags &= ~0x20;
                                            case 28 -> effectFlags &= ~0x40;
                                            case 29 -> effectFlags &= ~0x80;
                                            // Example: 31 selects index 1, and 91 selects index 9,
                                            // one of the bright colors 8..15.
                                            case 30, 31, 32, 33, 34, 35, 36, 37, 90, 91, 92, 93, 94, 95, 96, 97 -> foreColor = param < 90 ? param - 30 : param - 90 + 8;
                                            case 38 -> {
                                                // Resumes at parseEnd, and the do-while below steps
                                                // past it. A malformed color still consumes its
                                                // operands.
                                                int color = parseExtendedColor(i);
                                                if (color >= 0) foreColor = color;
                                                i = parseEnd;
                                            }
                                            case 39 -> foreColor = 33554432;
                                            case 40, 41, 42, 43, 44, 45, 46, 47, 100, 101, 102, 103, 104, 105, 106, 107 -> backColor = param < 100 ? param - 40 : param - 100 + 8;
                                            case 48 -> {
                                                int color = parseExtendedColor(i);
                                                if (color >= 0) backColor = color;
                                                i = parseEnd;
                                            }
                                            case 49 -> backColor = 33554432;
                                            // SGR 58: underline color (ignored for rendering), consume sub-params
                                            case 58 -> {
                                                parseExtendedColor(i);
                                                i = parseEnd;
                                            }
                                        }
                                        // Skip colon sub-parameters belonging to this parameter
                                        do {
                                            i++;
                                        } while (i < escapeParamCount && subs[i]);
                                    }
                                    currentStyle = PackedCell.pack(foreColor, backColor, effectFlags);
                                }
                                // Device status report
                                case 'n' -> {
                                    int n = getParam(0, 0);
                                    if (n == 5) {
                                        sendResponse("\u001b[0n"); // device OK
                                    } else if (n == 6) {
                                        // Reports 1-based values, relative to topMargin in origin
                                        // mode. Example: cursorRow 9 with topMargin 4 reports row
                                        // 6.
                                        int row = originMode ? cursorRow - topMargin : cursorRow;
                                        sendResponse("\u001b[" + (row + 1) + ";" + (cursorCol + 1) + "R");
                                    }
                                }
                                // DECSTBM — scroll region
                                case 'r' -> {
                                    // Example: "CSI 5;10r" gives topMargin 4 and bottomMargin 10.
                                    // A region under two rows, such as "CSI 5;5r", is ignored.
                                    // Accepting a region homes the cursor, relative to the region
                                    // in origin mode.
                                    int top = getParamOrOne(0) - 1;
                                    int bottomParam = getParam(1, rows);
                                    int bottom = Math.min(bottomParam == 0 ? rows : bottomParam, rows);
                                    if (top < bottom - 1) {
                                        topMargin = top;
                                        bottomMargin = bottom;
                                        setCursorPosition(0, 0);
                                    }
                                }
                                // DECSC — save cursor
                                case 's' -> saveCursor();
                                // DECRC — restore cursor
                                case 'u' -> restoreCursor();
                                default -> {
                                }
                            }
                        }
                    }
                }
            }
            case 4 -> {
                // ST dispatches the OSC. Any other byte after the ESC is passed to handleEscape as
                // the byte after ESC, so "ESC [" starts a CSI and the pending OSC text is not
                // dispatched.
                if (oscEscape) {
                    oscEscape = false;
                    escapeState = 0;
                    if (b == '\\') { // ST
                        handleOperatingSystemCommand();
                    } else {
                        // ESC followed by non-backslash: reprocess the ESC
                        handleEscape(b);
                    }
                } else if (osc.length() < 4096) {
                    osc.appendCodePoint(b);
                }
            }
            case 5 -> {
                if (oscEscape) {
                    oscEscape = false;
                    escapeState = 0;
                    // ST simply ends the string, whose content is never stored.
                    if (b != '\\') {
                        // ESC followed by non-backslash: reprocess the ESC
                        handleEscape(b);
                    }
                }
            }
            default -> {
            }
        }
    } else if (state != 4 && state != 5) {
        // Control characters
        switch (b) {
            case 0x08 -> { // BS
                pendingWrap = false;
                if (cursorCol > 0) {
                    cursorCol--;
                }
            }
            case 0x09 -> tabForward(1); // HT
            case 0x0A, 0x0B, 0x0C -> { // LF, VT, FF
                lineFeed();
                // With LNM set, a line feed also returns the cursor to column 0.
                if (automaticNewline) cursorCol = 0;
            }
            case 0x0D -> { // CR
                cursorCol = 0;
                pendingWrap = false;
            }
            case 0x0E -> shiftedOut = true; // SO — locking shift (G1 into GL)
            case 0x0F -> shiftedOut = false; // SI — locking shift (G0 into GL)
            case 0x18, 0x1A -> escapeState = 0; // CAN, SUB abort a sequence
            case 0x1B -> { // ESC
                escapeIntermediate = 0;
                escapeState = 1;
            }
            default -> {
            }
        }
    } else if (b == 0x07) {
        // BEL terminates an OSC string
        if (state == 4) {
            handleOperatingSystemCommand();
            escapeState = 0;
        }
    } else if (b == 0x18 || b == 0x1A) {
        escapeState = 0;
    } else if (b == 0x1B) {
        // The other control bytes inside these strings are dropped. ESC only sets this flag, and
        // the next byte decides in state 4 or 5.
        oscEscape = true;
    }

    // Outside of a sequence REP has nothing to repeat any more
    if (escapeState == 0) {
        lastCodePoint = 0;
    }
}

/**
 * Parses DEC private modes set/reset (CSI ? Ps h/l).
 */
public final void setPrivateMode(int mode, boolean enable) {
    switch (mode) {
        // DECCKM — Cursor keys mode
        case 1 -> applicationCursorKeys = enable;
        // DECSCNM — reverse video
        case 5 -> reverseVideo = enable;
        // DECOM — origin mode
        case 6 -> { originMode = enable; setCursorPosition(0, 0); }
        // DECAWM — autowrap
        case 7 -> autoWrap = enable;
        // Cursor visibility
        case 25 -> cursorVisible = enable;
        // Alt screen
        case 47 -> useAlternateScreen(enable);
        // Alt screen, cleared when leaving it
        case 1047 -> {
            // The alternate screen is erased only on leaving it, and only when it was showing.
            if (!enable && screen == altScreen) {
                eraseInDisplay(2);
            }
            useAlternateScreen(enable);
        }
        case 1048 -> { if (enable) saveCursor(); else restoreCursor(); }
        // Save cursor and alt screen
        case 1049 -> {
            // saveCursor runs before the switch, so the snapshot is stored on the main buffer. On
            // disable, the switch runs first, so restoreCursor reads that same main snapshot.
            if (enable) {
                saveCursor();
                useAlternateScreen(true);
                savedCursorPending = true;
                eraseInDisplay(2);
            } else {
                useAlternateScreen(false);
                restoreCursor();
            }
        }
        // Bracketed paste
        case 2004 -> bracketedPaste = enable;
    }
}

// --- Cursor movement and editing operations ---

public final void tabForward(int count) {
    // Each step moves to the next tab stop after the cursor, or to the last column when none is
    // left. The count is capped at the column count.
    int n = Math.min(count, columns);
    for (int i = 0; i < n; i++) {
        int col = cursorCol;
        do {
            col++;
        } while (col < columns - 1 && !tabStops[col]);
        cursorCol = Math.min(col, columns - 1);
    }
}

public final void lineFeed() {
    pendingWrap = false;

    // Only the bottom margin row scrolls the region. A cursor below the region moves down until
    // the last screen row and then stays without scrolling.
    if (cursorRow == bottomMargin - 1) {
        screen.scrollUp(topMargin, bottomMargin, 1, encodeCurrentStyle(), topMargin == 0);
    } else if (cursorRow < rows - 1) {
        cursorRow++;
    }
}

public final void insertSpaces(TerminalRow line, int n) {
    // Clamp to remaining space on line (like clearLineRange)
    int remaining = columns - cursorCol;
    n = Math.min(n, remaining);
    // Handle wide char boundaries: shift will split; clean up boundaries
    fixWideCharPair(line, cursorCol);
    // columns - n is the first cell pushed off the end. If it is a trailing half, its leading half
    // would otherwise land alone in the last column.
    fixWideCharPair(line, columns - n);
    System.arraycopy(line.cells, cursorCol, line.cells, cursorCol + n, columns - cursorCol - n);
    System.arraycopy(line.styles, cursorCol, line.styles, cursorCol + n, columns - cursorCol - n);
    line.fillRange(cursorCol, cursorCol + n, encodeCurrentStyle());
    pendingWrap = false;
}

/**
 * Blanks both halves of a wide character whose trailing half is at {@code col}.
 */
public final void fixWideCharPair(TerminalRow line, int col) {
    // Column 0 cannot hold a trailing half, and columns or beyond is past the line, so both are
    // skipped. Passing the end of a range checks the pair that straddles it.
    if (1 <= col && col < columns) {
        int[] cells = line.cells;
        if (cells[col] == -1) {
            cells[col - 1] = 0;
            cells[col] = 0;
        }
    }
}

// --- Erasing ---

public final void eraseInDisplay(int mode) {
    int row;
    long style = encodeCurrentStyle();

    switch (mode) {
        case 0 -> {
            eraseInLine(0);
            // Mode 0 erases from the cursor, inclusive, to the end of the screen. Mode 1 erases
            // from the start of the screen through the cursor. Mode 2 erases every row, and mode 3
            // only empties the main scrollback.
            for (row = cursorRow + 1; row < rows; row++) {
                clearRow(row, style);
            }
        }
        case 1 -> {
            for (row = 0; row < cursorRow; row++) {
                clearRow(row, style);
            }
            eraseInLine(1);
        }
        case 2 -> {
            for (row = 0; row < rows; row++) {
                clearRow(row, style);
            }
            pendingWrap = false;
        }
        case 3 -> mainScreen.scrollback.clear();
    }
}

public final void eraseInLine(int mode) {
    switch (mode) {
        // Modes 0 and 2 also clear the row's wrapped flag, so the row stops joining the next one
        // in selections.
        case 0 -> { clearLineRange(cursorCol, columns); screen.getRow(cursorRow).wrapped = false; }
        // Inclusive of the cursor column, and the row keeps its wrapped flag.
        case 1 -> clearLineRange(0, cursorCol + 1);
        case 2 -> { clearLineRange(0, columns); screen.getRow(cursorRow).wrapped = false; }
    }
}

public final void sendResponse(String text) {
    session.writeInput(text.getBytes(StandardCharsets.UTF_8));
}

/**
 * Style for erased cells: default foreground, current background, no effects.
 */
public final long encodeCurrentStyle() {
    // Erased cells keep the background, so a colored erase fills with that color, while foreground
    // and effects reset.
    return PackedCell.pack(33554432, backColor, 0);
}

// --- Parameter helpers ---

public final int getParam(int index, int fallback) {
    // Absent means past the stored count or an empty parameter stored as -1. An explicit 0 is
    // returned as 0.
    if (index < escapeParamCount && escapeParams[index] >= 0) return escapeParams[index];
    return fallback;
}

public final int getParamOrOne(int index) {
    // Both an absent parameter and an explicit 0 become 1, so "CSI 0A" still moves up one row.
    return Math.max(1, getParam(index, 1));
}

public final void pushParam() {
    // Parameters beyond the 32nd are dropped
    if (escapeParamCount < 32) {
        escapeParams[escapeParamCount] = currentParam;
        escapeParamSubs[escapeParamCount] = currentParamSub;
        escapeParamCount++;
    }
    currentParam = -1;
    currentParamSub = false;
}

// --- Resizing ---

public static void clampSavedCursor(ScreenBuffer buffer, int row, int newColumns, int newRows) {
    // Replaces the buffer's snapshot with one whose row is the given row clamped into 0..newRows-1
    // and whose column fits the new width. The snapshot's pendingWrap is cleared.
    ScreenState saved = buffer.savedCursor;
    if (saved == null) return;
    int clampedCol = Math.min(saved.col, newColumns - 1);
    buffer.savedCursor = new ScreenState(clampedCol, KotlinUtils.coerceIn(row, 0, newRows - 1), saved.style,
            saved.originMode, saved.lineDrawingG0, saved.lineDrawingG1, saved.shiftedOut, false);
}

/**
 * Resizes both screens; the inactive one keeps its own cursor row.
 */
public final void resize(int newColumns, int newRows) {
    ScreenBuffer alt = altScreen;
    ScreenBuffer main = mainScreen;
    // Sizes below 1x1, or sizes equal to the current ones, change nothing.
    if (newColumns >= 1 && newRows >= 1 && (newColumns != columns || newRows != rows)) {
        ScreenBuffer current = screen;
        ScreenBuffer other = current == main ? alt : main;
        int oldRow = cursorRow;
        // The active buffer returns where the cursor row ended up. The saved cursor is shifted by
        // the same amount: old row 20 becoming 15 moves a saved row of 18 to 13.
        int newRow = cursorRow = current.resize(newColumns, newRows, oldRow);
        ScreenState saved = current.savedCursor;
        if (saved != null) {
            clampSavedCursor(current, saved.row + newRow - oldRow, newColumns, newRows);
        }
        if (other == main) {
            // The inactive main buffer is resized around savedRow, its saved cursor is shifted by
            // the same delta, and savedRow is updated for the next resize.
            int mainRow = main.resize(newColumns, newRows, savedRow);
            ScreenState mainSaved = main.savedCursor;
            if (mainSaved != null) {
                clampSavedCursor(main, mainSaved.row - (savedRow - mainRow), newColumns, newRows);
            }
            savedRow = mainRow;
        } else {
            ScreenState altSaved = alt.savedCursor;
            // rows still holds the old row count here, because it is updated only below.
            int altRow = alt.resize(newColumns, newRows, altSaved != null ? altSaved.row : rows - 1);
            if (alt.savedCursor != null) {
                clampSavedCursor(alt, altRow, newColumns, newRows);
            }
        }
        // The tab stop table only grows. Existing stops are kept, and the new columns get the
        // table's default stops.
        if (newColumns > tabStops.length) {
            boolean[] grown = KotlinUtils.createTabStopTable(newColumns);
            System.arraycopy(tabStops, 0, grown, 0, tabStops.length);
            tabStops = grown;
        }
        columns = newColumns;
        rows = newRows;
        // The scroll region is reset to the whole new screen.
        cursorCol = Math.min(cursorCol, newColumns - 1);
        topMargin = 0;
        bottomMargin = newRows;
        pendingWrap = false;
    }
}

/**
 * Soft reset. It restores default style and modes and the full-screen region, and drops the
 * current screen's saved cursor, but does not move the cursor, clear the screens or touch tab
 * stops.
 */
public final void reset() {
    foreColor = 33554432;
    backColor = 33554432;
    effectFlags = 0;
    currentStyle = PackedCell.EMPTY;
    cursorVisible = true;
    applicationCursorKeys = false;
    autoWrap = true;
    originMode = false;
    lineDrawingG0 = false;
    lineDrawingG1 = false;
    shiftedOut = false;
    insertMode = false;
    topMargin = 0;
    bottomMargin = rows;
    screen.savedCursor = null;
    pendingWrap = false;
}

}
