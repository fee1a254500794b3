package it.ixtaria.rassh;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ExtraKey;
import unnamed.ExtraKeyClickListener;
import unnamed.ExtraKeyTouchListener;
import unnamed.KeyCode;
import unnamed.KeyEntry;

/**
 * The row of extra keys under the terminal. Ctrl and Alt latch until the next key or typed text;
 * the other keys go to the terminal at once and repeat while held.
 */
public final class ExtraKeysView extends LinearLayout {
	public static final int[] KEYS = {KeyCode.ESC, KeyCode.CTRL, KeyCode.ALT, KeyCode.TAB, KeyCode.HOME,
			KeyCode.END, KeyCode.LEFT, KeyCode.DOWN, KeyCode.UP, KeyCode.RIGHT};

	public TerminalView terminal;
	/** The key view being pressed; only its release ends the press. */
	public View activeView;
	public int modifiers;
	public int repeatCode;
	public int repeatModifiers;
	public final Runnable repeater = this::repeatKey;

	public ExtraKeysView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
				getResources().getDisplayMetrics());
		for (int code : KEYS) {
			ExtraKey key = new KeyEntry(code);
			TextView view = new TextView(context);
			view.setText(KeyCode.label(code));
			view.setGravity(Gravity.CENTER);
			view.setPadding(0, padding, 0, padding);
			view.setTextColor(0xFFFFFFFF);
			view.setSingleLine(true);
			StateListDrawable background = new StateListDrawable();
			background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(0xFF5A5A5A));
			background.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(0xFF2E7D32));
			background.addState(new int[0], new ColorDrawable(0xFF202020));
			view.setBackground(background);
			ExtraKeyTouchListener touchListener = new ExtraKeyTouchListener();
			touchListener.extraKeys = this;
			touchListener.key = key;
			view.setOnTouchListener(touchListener);
			ExtraKeyClickListener clickListener = new ExtraKeyClickListener();
			clickListener.extraKeys = this;
			clickListener.key = key;
			clickListener.textView = view;
			view.setOnClickListener(clickListener);
			addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
	}

	public void setTerminal(TerminalView terminal) {
		this.terminal = terminal;
	}

	public int getModifiers() {
		return modifiers;
	}

	/** Called once a key or text has used the latched modifiers. */
	public void clearModifiers() {
		if (modifiers == 0) return;
		modifiers = 0;
		for (int i = 0; i < getChildCount(); i++) getChildAt(i).setActivated(false);
	}

	/** A press: a modifier toggles its latch, any other key is sent and repeats until release. */
	public void handleKey(ExtraKey key, View keyView) {
		activeView = keyView;
		int code = ((KeyEntry) key).code;
		int bit = KeyCode.modifierBit(code);
		if (bit != 0) {
			modifiers ^= bit;
			keyView.setActivated((modifiers & bit) != 0);
			return;
		}
		if (terminal == null) return;
		repeatCode = code;
		repeatModifiers = modifiers;
		terminal.sendKey(code, repeatModifiers);
		removeCallbacks(repeater);
		postDelayed(repeater, 400);
	}

	public void release() {
		removeCallbacks(repeater);
		activeView = null;
	}

	private void repeatKey() {
		if (activeView == null || terminal == null) return;
		terminal.sendKey(repeatCode, repeatModifiers);
		postDelayed(repeater, 50);
	}
}
