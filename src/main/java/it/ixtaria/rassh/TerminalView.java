/*
 * Renders a session's TerminalEmulator onto a Canvas, and turns hardware keys, input method text,
 * pastes and touch gestures into UTF-8 bytes written to the session. Every read or change of
 * emulator state happens inside synchronized (emulator), so drawing, resizing and key encoding
 * each see one consistent screen. topRow holds the scroll position; write resets it to 0 so that
 * sending input returns to the live screen, and onDraw clamps it to the current scrollback.
 * Selection ends are kept as raw cell coordinates and are only normalised when drawn, first by
 * updateSelection and then by getSelection. Font size changes and view size changes both end in
 * updateSize, which resizes the emulator directly and hands the pty resize to the session's
 * executor.
 */
package it.ixtaria.rassh;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.OverScroller;
import android.window.OnBackInvokedDispatcher;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.RejectedExecutionException;

import unnamed.BackNavigationCallback;
import unnamed.KeyCode;
import unnamed.Pair;
import unnamed.TerminalRow;
import unnamed.PinchZoomListener;
import unnamed.Regex;
import unnamed.ScreenBuffer;
import unnamed.SshSession;
import unnamed.Task;
import unnamed.TerminalActionCallback;
import unnamed.TerminalEmulator;
import unnamed.TerminalGestureListener;
import unnamed.TerminalInputConnection;
import unnamed.WindowResizeTask;

/**
 * Draws a session's terminal emulator and sends the user's input to the session. Emulator row r is
 * drawn at y = (r + topRow) * lineHeight, so topRow is the number of scrollback lines in view.
 */
public final class TerminalView extends View {
	/** Line breaks that single-line input method text turns into spaces. */
	public static final Regex NEWLINE = new Regex("\\R");

	/**
	 * Opaque ARGB defaults, which onDraw swaps while the emulator is in reverse video.
	 */
	public static final int DEFAULT_FOREGROUND = 0xFFE5E5E5;
	public static final int DEFAULT_BACKGROUND = 0xFF000000;
	/**
	 * Alpha 0x66 makes this a translucent overlay, drawn after the cell background and before the
	 * glyph, so selected text stays readable.
	 */
	public static final int SELECTION_COLOR = 0x6633B5E5;
	/** xterm's 256 colours: 16 ANSI colours, a 6×6×6 cube and 24 greys. */
	public static final int[] PALETTE = new int[256];

	static {
		int[] ansi = {0x000000, 0xcd0000, 0x00cd00, 0xcdcd00, 0x0000ee, 0xcd00cd, 0x00cdcd, 0xe5e5e5,
				0x7f7f7f, 0xff0000, 0x00ff00, 0xffff00, 0x5c5cff, 0xff00ff, 0x00ffff, 0xffffff};
		// The table holds RGB only; OR-ing in 0xFF000000 gives the opaque ARGB that Paint expects.
		for (int i = 0; i < 16; i++) PALETTE[i] = 0xFF000000 | ansi[i];
		for (int i = 0; i < 216; i++) {
			// The index splits into base-6 digits: i = 100 gives r = 2, g = 4, b = 4 and is stored
			// at PALETTE[116].
			int r = i / 36, g = i / 6 % 6, b = i % 6;
			PALETTE[16 + i] = 0xFF000000 | cubeLevel(r) << 16 | cubeLevel(g) << 8 | cubeLevel(b);
		}
		for (int i = 0; i < 24; i++) {
			// The greys step by 10 from 8, so index 232 is level 8 and index 255 is level 238.
			int level = 8 + 10 * i;
			PALETTE[232 + i] = 0xFF000000 | level << 16 | level << 8 | level;
		}
	}

	private static int cubeLevel(int step) {
		// Step 0 is 0 and steps 1 to 5 give 95, 135, 175, 215 and 255.
		return step == 0 ? 0 : 55 + 40 * step;
	}

	/**
	 * While this is null, onDraw paints only the background and every input path returns without
	 * writing.
	 */
	public SshSession session;
	/**
	 * Supplies latched modifiers to onKeyDown; write clears them after any input is sent.
	 */
	public ExtraKeysView extraKeys;
	/**
	 * Run by performClick when the user taps a session that is no longer alive.
	 */
	public Task onCloseRequest;
	public boolean savesSize = true;

	public final SharedPreferences prefs;
	public final Paint paint = new Paint();
	/**
	 * Size in sp, always clamped to 4 to 64 by setFontSize.
	 */
	public float fontSize;
	/**
	 * Pixel width of one column, measured on "M" with the monospace typeface.
	 */
	public float charWidth;
	/**
	 * At least 1, so the divisions in updateSize and cellAt never divide by zero.
	 */
	public int lineHeight;
	/**
	 * Distance in pixels from the top of a row to the text baseline.
	 */
	public float baseline;
	/**
	 * Cleared on every ACTION_DOWN; while set, touch moves do not extend the selection and
	 * scrollBy ignores touch scrolls.
	 */
	public boolean scaling;

	public int topRow;
	/**
	 * Pixels of scrolling that do not yet add up to a whole line, carried over between scrollBy
	 * calls.
	 */
	public float scrollRemainder;
	public final OverScroller scroller;
	public final Runnable flingRunnable;
	/**
	 * The last scroller Y that stepFling saw; each frame scrolls by the distance from it.
	 */
	public int flingOffset;
	/**
	 * stepFling uses only the size of each scroller step, so this flag gives the direction.
	 */
	public boolean flingDownward;
	public boolean flingWasActive;
	/**
	 * Set once a touch uses several pointers or pinches, and then blocks touch scrolling in
	 * scrollBy.
	 */
	public boolean gestureBlocked;
	public boolean doubleTapArmed;
	public float tapDownX;
	public float tapDownY;
	public final int touchSlop;

	/**
	 * Columns and emulator rows of the selection ends (negative rows are scrollback). The start
	 * may come after the end.
	 */
	public int selectionStartX;
	public int selectionStartY;
	public int selectionEndX;
	public int selectionEndY;
	/** Whether the selection was made on the alternate screen rather than the main one. */
	public boolean selectionOnAltScreen;
	public boolean selectionVisible;
	/** Set by a long press; moves of that touch then extend the selection. */
	public boolean longPressed;
	/**
	 * The copy and paste menu for the selection; its content rect is invalidated whenever the
	 * selection or the scroll position moves.
	 */
	public ActionMode actionMode;

	public final GestureDetector gestureDetector;
	public final ScaleGestureDetector scaleDetector;
	public final BackNavigationCallback backCallback;
	public boolean backCallbackRegistered;
	/**
	 * Holds one code point as one or two UTF-16 chars, and is reused for every cell drawRow draws.
	 */
	private final char[] textBuffer = new char[2];

	public TerminalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		// One preferences file shared by all terminal views, holding font_size and the last
		// columns and rows.
		prefs = context.getSharedPreferences("terminal", Context.MODE_PRIVATE);
		scroller = new OverScroller(context);
		flingRunnable = this::stepFling;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		gestureDetector = new GestureDetector(context, new TerminalGestureListener(this));
		scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener(this));
		backCallback = new BackNavigationCallback((byte) 2);
		backCallback.target = this;
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.MONOSPACE);
		// Comes last because it needs paint and prefs ready. Its updateSize call returns at once
		// here, since the view has no size before layout.
		setFontSize(this, prefs.getFloat("font_size", 14f));
	}

	//region Session and size
	public SshSession getSession() {
		return session;
	}

	public void setSession(SshSession session) {
		// A fling, an open action mode and selection coordinates all belong to the previous
		// emulator, so they are dropped before the switch.
		stopScroll();
		if (actionMode != null) actionMode.finish();
		clearSelection();
		topRow = 0;
		scrollRemainder = 0;
		this.session = session;
		// Applies this view's columns and rows to the new session's emulator and pty.
		updateSize();
		invalidate();
	}

	public ExtraKeysView getExtraKeys() {
		return extraKeys;
	}

	public void setExtraKeys(ExtraKeysView extraKeys) {
		this.extraKeys = extraKeys;
	}

	public void setOnCloseRequest(Task onCloseRequest) {
		this.onCloseRequest = onCloseRequest;
	}

	public void setSavesSize(boolean savesSize) {
		this.savesSize = savesSize;
	}

	/** Applies this view's size to the session again, since another view may have resized it. */
	public void resume() {
		updateSize();
		invalidate();
	}

	public static void setFontSize(TerminalView view, float size) {
		// For example, a stored 100 becomes 64 and 2 becomes 4.
		view.fontSize = Math.max(4f, Math.min(64f, size));
		Paint paint = view.paint;
		// Converts sp to pixels through the display metrics, so the text follows the system font
		// scale.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, view.fontSize,
				view.getResources().getDisplayMetrics()));
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0f);
		view.charWidth = paint.measureText("M");
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Ascent is negative, so ascent -30.2 and descent 7.9 span 38.1 px and give a line height
		// of 39.
		view.lineHeight = Math.max(1, (int) Math.ceil(metrics.descent - metrics.ascent));
		// With that ascent, text is drawn 30.2 px below the row top.
		view.baseline = -metrics.ascent;
		view.updateSize();
		view.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Also re-fits columns and rows whenever layout gives the view a new size.
		super.onSizeChanged(w, h, oldw, oldh);
		updateSize();
	}

	/**
	 * Fits the columns and rows to the view, resizes the emulator and the pty, and saves the size
	 * for new sessions unless setSavesSize(false) was called.
	 */
	public void updateSize() {
		int width = getWidth();
		int height = getHeight();
		// Returns until the view is laid out and the font metrics are set.
		if (width <= 0 || height <= 0 || charWidth <= 0) return;
		// Truncates partial cells: width 1080 with charWidth 19.6 gives 55 columns, and height
		// 1800 with lineHeight 39 gives 46 rows.
		int columns = Math.max(1, (int) (width / charWidth));
		int rows = Math.max(1, height / lineHeight);
		// Writes only when the size differs, so repeated layout passes do not rewrite prefs. The
		// default of -1 makes the first fit always save.
		if (savesSize && (prefs.getInt("columns", -1) != columns || prefs.getInt("rows", -1) != rows))
			prefs.edit().putInt("columns", columns).putInt("rows", rows).apply();
		SshSession session = this.session;
		if (session == null) return;
		TerminalEmulator emulator = session.emulator;
		// Resized under the same lock that onDraw and the key encoders hold, so none of them sees
		// a half-resized screen.
		synchronized (emulator) {
			emulator.resize(columns, rows);
		}
		// The pty window change runs as a task on the session's executor instead of in this
		// method.
		WindowResizeTask task = new WindowResizeTask();
		task.session = session;
		task.columns = columns;
		task.rows = rows;
		try {
			session.executor.execute(task);
		} catch (RejectedExecutionException ignored) {
			// The session has ended and its pty is closed.
		}
		invalidate();
	}
	//endregion

	//region Drawing
	@Override
	protected void onDraw(Canvas canvas) {
		SshSession session = this.session;
		// A local copy, so the session field can be replaced while drawing without affecting this
		// frame.
		TerminalEmulator emulator = session != null ? session.emulator : null;
		if (emulator == null) {
			canvas.drawColor(DEFAULT_BACKGROUND);
			return;
		}
		synchronized (emulator) {
			// Reverse video swaps only the default colours; cells with explicit colours keep them.
			int defaultFg = emulator.reverseVideo ? DEFAULT_BACKGROUND : DEFAULT_FOREGROUND;
			int defaultBg = emulator.reverseVideo ? DEFAULT_FOREGROUND : DEFAULT_BACKGROUND;
			canvas.drawColor(defaultBg);
			ScreenBuffer screen = emulator.screen;
			// Keeps topRow within the current scrollback: topRow 50 with only 20 history lines
			// draws from 20.
			topRow = Math.max(0, Math.min(topRow, screen.scrollback.count));
			int[] selection = null;
			// A selection is drawn only while the emulator shows the same kind of screen, main or
			// alternate, that it was made on.
			if (selectionVisible && (emulator.screen == emulator.altScreen) == selectionOnAltScreen) {
				// Clamps the ends first, because a resize or a shrinking history can leave them
				// outside the screen.
				updateSelection(emulator);
				selection = getSelection();
			}
			int height = getHeight();
			// Screen line y shows emulator row y - topRow: with topRow 3, the first three lines
			// are scrollback rows -3 to -1. Drawing stops at the emulator's row count or at the
			// bottom of the view.
			for (int y = 0; y < emulator.rows && y * lineHeight < height; y++) {
				int row = y - topRow;
				TerminalRow line = screen.getRow(row);
				drawRow(canvas, emulator, line, row, y * lineHeight, selection, defaultFg, defaultBg);
			}
		}
	}

	private void drawRow(Canvas canvas, TerminalEmulator emulator, TerminalRow line, int row, float top,
			int[] selection, int defaultFg, int defaultBg) {
		int[] cells = line.cells;
		long[] styles = line.styles;
		// Cells past the emulator's current column count are never drawn, even if the row's array
		// is longer.
		int count = Math.min(cells.length, emulator.columns);
		// The cursor is drawn by swapping the foreground and background of its cell.
		boolean cursorRow = emulator.cursorVisible && row == emulator.cursorRow;
		for (int col = 0; col < count; col++) {
			int codePoint = cells[col];
			// -1 is the right half of a wide character, drawn with its left half.
			if (codePoint == -1) continue;
			int width = col + 1 < count && cells[col + 1] == -1 ? 2 : 1;
			long style = styles[col];
			// Style layout: bits 0 to 25 are the foreground, bits 26 to 51 the background, and
			// bits 52 and up the flags.
			int flags = (int) (style >>> 52);
			int fg = color((int) (style & 0x3ffffffL), defaultFg);
			int bg = color((int) (style >>> 26 & 0x3ffffffL), defaultBg);
			boolean inverse = (flags & 0x20) != 0;
			// Inverse and cursor cancel each other out, so a cursor on an inverse cell shows
			// normal colours.
			if (inverse != (cursorRow && col == emulator.cursorCol)) {
				int swap = fg;
				fg = bg;
				bg = swap;
			}
			float left = col * charWidth;
			float right = left + width * charWidth;
			// The canvas is already filled with the default background, so only other colours need
			// a rectangle.
			if (bg != defaultBg) {
				paint.setColor(bg);
				canvas.drawRect(left, top, right, top + lineHeight, paint);
			}
			if (selection != null && isSelected(selection, col, row)) {
				paint.setColor(SELECTION_COLOR);
				canvas.drawRect(left, top, right, top + lineHeight, paint);
			}
			// Spaces and control code points have no glyph. Flag 0x40 draws the cell's background
			// only.
			if (codePoint <= ' ' || (flags & 0x40) != 0) continue;
			// Dim text is drawn at half opacity.
			paint.setColor((flags & 2) != 0 ? fg & 0x00FFFFFF | 0x80000000 : fg);
			paint.setFakeBoldText((flags & 1) != 0);
			// Flag 4 slants the glyph by a skew of -0.25.
			paint.setTextSkewX((flags & 4) != 0 ? -0.25f : 0f);
			paint.setUnderlineText((flags & 8) != 0);
			paint.setStrikeThruText((flags & 0x80) != 0);
			// Writes one char, or two for a code point outside the BMP.
			int length = Character.toChars(codePoint, textBuffer, 0);
			canvas.drawText(textBuffer, 0, length, left, top + baseline, paint);
		}
		// The paint is shared, so the style flags are reset for the next row and for setFontSize's
		// measurements.
		paint.setFakeBoldText(false);
		paint.setTextSkewX(0f);
		paint.setUnderlineText(false);
		paint.setStrikeThruText(false);
	}

	/** 0x2000000 is the default colour, 0x1000000|RGB a true colour, 0-255 a palette index. */
	private static int color(int value, int defaultColor) {
		// For example, 0x10080FF returns 0xFF0080FF, and 5 returns PALETTE[5].
		if (value == 0x2000000) return defaultColor;
		if ((value & 0x1000000) != 0) return 0xFF000000 | value & 0xFFFFFF;
		return PALETTE[value & 0xFF];
	}

	private static boolean isSelected(int[] selection, int col, int row) {
		// Compares (row, col) in reading order against both ends, so the rows between the ends are
		// selected across their full width: with start (5, -1) and end (2, 1), every cell of row 0
		// is selected.
		return (row > selection[1] || row == selection[1] && col >= selection[0])
				&& (row < selection[3] || row == selection[3] && col <= selection[2]);
	}
	//endregion

	//region Input
	@Override
	public boolean onCheckIsTextEditor() {
		// Returning true lets an input method attach to this view.
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		// Asks input methods for plain characters without suggestions, so typed text reaches
		// TerminalInputConnection as it is.
		outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		// Keeps input methods from covering the terminal with a full-screen text field.
		outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		return new TerminalInputConnection(this);
	}

	public void showKeyboard() {
		// Focus comes first, since the input method is shown for the focused view.
		requestFocus();
		InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
		if (manager != null) manager.showSoftInput(this, 0);
	}

	public void hideKeyboard() {
		InputMethodManager manager = getContext().getSystemService(InputMethodManager.class);
		if (manager != null) manager.hideSoftInputFromWindow(getWindowToken(), 0);
	}

	/** While the input method shows, Back hides it through BackNavigationCallback. */
	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets) {
		// Keeps the Back callback registered exactly while the input method is visible.
		setBackCallback(insets.isVisible(WindowInsets.Type.ime()));
		return super.onApplyWindowInsets(insets);
	}

	private void setBackCallback(boolean register) {
		OnBackInvokedDispatcher dispatcher = findOnBackInvokedDispatcher();
		// Does nothing when the state is unchanged, so repeated insets never register the callback
		// twice.
		if (dispatcher == null || register == backCallbackRegistered) return;
		if (register)
			dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, backCallback);
		else
			dispatcher.unregisterOnBackInvokedCallback(backCallback);
		backCallbackRegistered = register;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters from the dispatcher and cancels any pending fling frame before the view
		// leaves its window.
		setBackCallback(false);
		stopScroll();
		super.onDetachedFromWindow();
	}

	/** Hardware keys, and the Enter and Delete keys that input methods send as key events. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys that map to 0 here are handled below as characters.
		int code = switch (keyCode) {
			case KeyEvent.KEYCODE_ESCAPE -> KeyCode.ESC;
			case KeyEvent.KEYCODE_TAB -> KeyCode.TAB;
			case KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> KeyCode.ENTER;
			case KeyEvent.KEYCODE_DEL -> KeyCode.BACKSPACE;
			case KeyEvent.KEYCODE_FORWARD_DEL -> KeyCode.DELETE;
			case KeyEvent.KEYCODE_DPAD_UP -> KeyCode.UP;
			case KeyEvent.KEYCODE_DPAD_DOWN -> KeyCode.DOWN;
			case KeyEvent.KEYCODE_DPAD_LEFT -> KeyCode.LEFT;
			case KeyEvent.KEYCODE_DPAD_RIGHT -> KeyCode.RIGHT;
			case KeyEvent.KEYCODE_MOVE_HOME -> KeyCode.HOME;
			case KeyEvent.KEYCODE_MOVE_END -> KeyCode.END;
			case KeyEvent.KEYCODE_PAGE_UP -> KeyCode.PAGE_UP;
			case KeyEvent.KEYCODE_PAGE_DOWN -> KeyCode.PAGE_DOWN;
			default -> 0;
		};
		// Back always goes to the default handling, so it can still leave the screen.
		if (session == null || keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		// Latched extra-key modifiers combine with the hardware meta state.
		int modifiers = extraKeys != null ? extraKeys.getModifiers() : 0;
		if (event.isShiftPressed()) modifiers |= KeyCode.MOD_SHIFT;
		if (event.isAltPressed()) modifiers |= KeyCode.MOD_ALT;
		if (event.isCtrlPressed()) modifiers |= KeyCode.MOD_CTRL;
		if (code != 0) {
			sendKey(code, modifiers);
			return true;
		}
		// Strips Ctrl and Alt but keeps Shift, so Ctrl+Shift+a yields 'A'. sendText then applies
		// Ctrl and Alt itself.
		int character = event.getUnicodeChar(event.getMetaState()
				& ~(KeyEvent.META_CTRL_MASK | KeyEvent.META_ALT_MASK));
		// Dead keys and keys without a character fall through to the default handling.
		if (character <= 0 || (character & KeyCharacterMap.COMBINING_ACCENT) != 0)
			return super.onKeyDown(keyCode, event);
		// Shift is dropped because the character already includes it.
		sendText(new String(Character.toChars(character)), modifiers & ~KeyCode.MOD_SHIFT);
		return true;
	}

	/** Text typed by the user: '\n' becomes Enter, Ctrl makes control characters, Alt adds ESC. */
	public void sendText(String text, int modifiers) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); ) {
			int c = text.codePointAt(i);
			i += Character.charCount(c);
			// Enter sends CR, so a typed newline is sent as CR too.
			if (c == '\n') c = '\r';
			// For example, Ctrl with 'c' sends 3.
			if ((modifiers & KeyCode.MOD_CTRL) != 0) c = controlCharacter(c);
			// Alt prefixes ESC to every code point, not just to the first one.
			if ((modifiers & KeyCode.MOD_ALT) != 0) out.append('\u001b');
			out.appendCodePoint(c);
		}
		write(out.toString());
	}

	private static int controlCharacter(int c) {
		// Letters map to 1 to 26: 'c' gives 3.
		if (c >= 'a' && c <= 'z') return c - 'a' + 1;
		// '@' through '_' map to 0 to 31: '[' gives 27.
		if (c >= '@' && c <= '_') return c - '@';
		if (c == ' ') return 0;
		// Ctrl+'?' gives DEL, 0x7f.
		if (c == '?') return 0x7f;
		// Other characters are sent unchanged.
		return c;
	}

	/** Special keys as xterm sends them; the arrows follow the application cursor mode. */
	public void sendKey(int keyCode, int modifiers) {
		SshSession session = this.session;
		if (session == null) return;
		boolean applicationCursor;
		// Reads the mode under the emulator lock, since the emulator can change it while output is
		// processed.
		synchronized (session.emulator) {
			applicationCursor = session.emulator.applicationCursorKeys;
		}
		String escape = (modifiers & KeyCode.MOD_ALT) != 0 ? "\u001b" : "";
		String sequence = switch (keyCode) {
			case KeyCode.ESC -> escape + "\u001b";
			// Shift+Tab sends the back-tab sequence and ignores Alt.
			case KeyCode.TAB -> (modifiers & KeyCode.MOD_SHIFT) != 0 ? "\u001b[Z" : escape + "\t";
			case KeyCode.ENTER -> escape + "\r";
			// Ctrl+Backspace sends BS; plain Backspace sends DEL.
			case KeyCode.BACKSPACE -> escape + ((modifiers & KeyCode.MOD_CTRL) != 0 ? "\b" : "\u007f");
			case KeyCode.UP -> cursorKey('A', modifiers, applicationCursor);
			case KeyCode.DOWN -> cursorKey('B', modifiers, applicationCursor);
			case KeyCode.RIGHT -> cursorKey('C', modifiers, applicationCursor);
			case KeyCode.LEFT -> cursorKey('D', modifiers, applicationCursor);
			case KeyCode.HOME -> cursorKey('H', modifiers, applicationCursor);
			case KeyCode.END -> cursorKey('F', modifiers, applicationCursor);
			case KeyCode.DELETE -> tildeKey(3, modifiers);
			case KeyCode.PAGE_UP -> tildeKey(5, modifiers);
			case KeyCode.PAGE_DOWN -> tildeKey(6, modifiers);
			default -> null;
		};
		if (sequence != null) write(sequence);
	}

	private static String cursorKey(char key, int modifiers, boolean applicationCursor) {
		// With any modifier, application cursor mode is ignored and the mask m is sent as m + 1: a
		// mask of 5 makes Up send ESC [1;6A. Alt travels in this number, not as an ESC prefix.
		if (modifiers != 0) return "\u001b[1;" + (modifiers + 1) + key;
		return (applicationCursor ? "\u001bO" : "\u001b[") + key;
	}

	private static String tildeKey(int number, int modifiers) {
		// Delete with mask 0 sends ESC [3~; with mask 4 it sends ESC [3;5~.
		return "\u001b[" + number + (modifiers != 0 ? ";" + (modifiers + 1) : "") + "~";
	}

	public void paste() {
		ClipboardManager clipboard = getContext().getSystemService(ClipboardManager.class);
		ClipData clip = clipboard != null ? clipboard.getPrimaryClip() : null;
		if (clip == null || clip.getItemCount() == 0) return;
		// Only the first clip item is used, converted to text whatever its type.
		CharSequence text = clip.getItemAt(0).coerceToText(getContext());
		if (text != null && text.length() > 0) pasteText(text.toString());
	}

	/** Pasted text has its line ends sent as Enter, bracketed when the program asked for it. */
	public void pasteText(String text) {
		SshSession session = this.session;
		if (session == null) return;
		boolean bracketed;
		synchronized (session.emulator) {
			bracketed = session.emulator.bracketedPaste;
		}
		// CRLF is collapsed before bare LF is converted, so "a\r\nb\n" becomes "a\rb\r" rather
		// than sending two CRs for one line end.
		String body = text.replace("\r\n", "\r").replace('\n', '\r');
		// The markers let a program that enabled bracketed paste tell pasted text from typed text.
		write(bracketed ? "\u001b[200~" + body + "\u001b[201~" : body);
	}

	/** Sends input to the session, scrolls to the bottom and uses up the latched extra modifiers. */
	private void write(String text) {
		SshSession session = this.session;
		if (session == null) return;
		// Any write uses up the latched modifiers, pastes included.
		if (extraKeys != null) extraKeys.clearModifiers();
		// Jumps back to the live screen, so the effect of the input is visible.
		if (topRow != 0) {
			topRow = 0;
			invalidate();
		}
		session.writeInput(text.getBytes(StandardCharsets.UTF_8));
	}
	//endregion

	//region Touch, scrolling and selection
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// Each new gesture starts with scaling cleared.
		if (action == MotionEvent.ACTION_DOWN) scaling = false;
		// The scale detector sees every event first, so scaling is current for the checks below.
		scaleDetector.onTouchEvent(event);
		if (scaling || event.getPointerCount() > 1) gestureBlocked = true;
		if (longPressed) {
			if (action == MotionEvent.ACTION_MOVE && !scaling) {
				// While the long-pressing finger moves, only the selection end follows it; the
				// start stays at the pressed cell.
				Pair cell = cellAt(event);
				selectionEndX = ((Number) cell.first).intValue();
				selectionEndY = ((Number) cell.second).intValue();
				if (actionMode != null) actionMode.invalidateContentRect();
				invalidate();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				longPressed = false;
			}
		}
		// The gesture detector sees events after selection handling. Returning true keeps the rest
		// of the touch stream coming to this view.
		gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean performClick() {
		// The super call keeps the default click handling, such as accessibility events.
		super.performClick();
		SshSession session = this.session;
		// A tap on a session that has ended asks to close it.
		if (session != null && !session.alive && onCloseRequest != null) {
			onCloseRequest.execute();
		} else {
			showKeyboard();
		}
		return true;
	}

	/** The cell under the event: column, and emulator row (negative rows are scrollback). */
	public Pair cellAt(MotionEvent event) {
		// The column is clamped into the view, but the row is not. updateSelection clamps rows
		// later against the emulator.
		int columns = Math.max(1, (int) (getWidth() / charWidth));
		int col = Math.max(0, Math.min(columns - 1, (int) (event.getX() / charWidth)));
		// floor keeps Y above the view negative: y = 117, lineHeight 39 and topRow 2 give row 1.
		int row = (int) Math.floor(event.getY() / lineHeight) - topRow;
		return new Pair(col, row);
	}

	/**
	 * Scrolls through the history by dy pixels; positive dy moves towards the newest lines.
	 * fromTouch is false for a fling, which stops when it reaches either end.
	 */
	public void scrollBy(float dy, boolean fromTouch) {
		SshSession session = this.session;
		if (session == null || (fromTouch && gestureBlocked)) return;
		int history;
		synchronized (session.emulator) {
			// The history length is read under the lock, since output can add lines at any time.
			history = session.emulator.screen.scrollback.count;
		}
		// Positive dy lowers topRow, which moves the view towards the newest lines.
		scrollRemainder -= dy;
		// Truncation keeps the sign: with lineHeight 39, a remainder of -50 scrolls one line and
		// leaves -11.
		int rows = (int) (scrollRemainder / lineHeight);
		if (rows == 0) return;
		scrollRemainder -= rows * lineHeight;
		int newTop = Math.max(0, Math.min(history, topRow + rows));
		// At either end the leftover pixels are dropped, so a reversed drag responds at once, and
		// a fling stops.
		if (newTop != topRow + rows) {
			scrollRemainder = 0;
			if (!fromTouch) stopScroll();
		}
		if (newTop != topRow) {
			topRow = newTop;
			// The action mode's content rect moves with the scrolled text.
			if (actionMode != null) actionMode.invalidateContentRect();
			invalidate();
		}
	}

	private void stepFling() {
		// Returns without rescheduling once the scroller has finished.
		if (!scroller.computeScrollOffset()) return;
		int y = scroller.getCurrY();
		// Only the size of each step is taken, because flingDownward holds the direction.
		int delta = Math.abs(y - flingOffset);
		flingOffset = y;
		// A downward fling brings older lines into view.
		scrollBy(flingDownward ? -delta : delta, false);
		// Schedules the next frame until the scroller finishes.
		if (!scroller.isFinished()) postOnAnimation(flingRunnable);
	}

	public void stopScroll() {
		// Stops the scroller and drops any queued frame, so no further fling step runs.
		scroller.forceFinished(true);
		removeCallbacks(flingRunnable);
	}

	public void startSelection(boolean floating) {
		// A floating menu appears beside the selection; the primary kind uses the action bar.
		actionMode = startActionMode(new TerminalActionCallback(this),
				floating ? ActionMode.TYPE_FLOATING : ActionMode.TYPE_PRIMARY);
	}

	/** Keeps both selection ends inside the emulator's current screen and history. */
	public void updateSelection(TerminalEmulator emulator) {
		// Rows range from the oldest scrollback line, at minus the history length, to the last
		// screen row.
		int firstRow = -emulator.screen.scrollback.count;
		int lastRow = emulator.rows - 1;
		int lastCol = emulator.columns - 1;
		selectionStartX = Math.max(0, Math.min(lastCol, selectionStartX));
		selectionEndX = Math.max(0, Math.min(lastCol, selectionEndX));
		selectionStartY = Math.max(firstRow, Math.min(lastRow, selectionStartY));
		selectionEndY = Math.max(firstRow, Math.min(lastRow, selectionEndY));
	}

	/** {startCol, startRow, endCol, endRow}, start before end, both ends included. */
	public int[] getSelection() {
		// Swaps the ends when the drag went upwards or leftwards: start (10, 2) and end (4, 0)
		// return {4, 0, 10, 2}.
		if (selectionEndY < selectionStartY || selectionEndY == selectionStartY && selectionEndX < selectionStartX)
			return new int[] {selectionEndX, selectionEndY, selectionStartX, selectionStartY};
		return new int[] {selectionStartX, selectionStartY, selectionEndX, selectionEndY};
	}

	public void clearSelection() {
		selectionVisible = false;
		// Also ends any long press, so later moves of that touch no longer extend the selection.
		longPressed = false;
		invalidate();
	}
	//endregion
}
