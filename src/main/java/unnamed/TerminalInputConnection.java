/*
 * Feeds keyboard input to a TerminalView. Text that the input method commits or finishes lands in
 * the editable buffer, and sendEditableText at once empties that buffer into the terminal. Deletes
 * act on buffered text while any remains, and otherwise become backspace keys sent to the
 * terminal.
 */
package unnamed;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

import it.ixtaria.rassh.ExtraKeysView;
import it.ixtaria.rassh.TerminalView;

public final class TerminalInputConnection extends BaseInputConnection {
	public final TerminalView terminal;

	public TerminalInputConnection(TerminalView view) {
		super(view, true);
		terminal = view;
	}

	public final void sendEditableText() {
		Editable editable = getEditable();
		if (editable != null) {
			String text = editable.toString();
			// The buffer is cleared before sending, so text is never sent twice.
			editable.clear();
			if (text.length() != 0) {
				// Modifiers come from the extra keys row, or are 0 when there is none.
				ExtraKeysView extraKeys = terminal.getExtraKeys();
				int modifiers;
				if (extraKeys != null) {
					modifiers = extraKeys.getModifiers();
				} else {
					modifiers = 0;
				}
				// multi-line input is pasted as a whole
				if (text.length() > 1 && (StringUtils.containsChar(text, '\n') || StringUtils.containsChar(text, '\r'))) {
					terminal.pasteText(text);
				} else if (text.length() > 1) {
					String spacedText = TerminalView.NEWLINE.replace(text, " ");
					terminal.sendText(spacedText, modifiers);
				} else {
					terminal.sendText(text, modifiers);
				}
			}
		}
	}

	@Override
	public final boolean commitText(CharSequence text, int newCursorPosition) {
		text.getClass();
		// The super call commits into the editable buffer, which is then sent out and emptied.
		super.commitText(text, newCursorPosition);
		sendEditableText();
		return true;
	}

	@Override
	public final boolean deleteSurroundingText(int beforeLength, int afterLength) {
		boolean hasText = false;
		CharSequence contentBuffer = getEditable();
		if (contentBuffer != null) {
			int len = contentBuffer.length();
			hasText = (len > 0);
		}
		if (hasText) {
			return super.deleteSurroundingText(beforeLength, afterLength);
		} else {
			ExtraKeysView extraKeys = terminal.getExtraKeys();
			int modifiers;
			if (extraKeys != null) {
				modifiers = extraKeys.getModifiers();
			} else {
				modifiers = 0;
			}
			for (int index = 0; index < beforeLength; index++) {
				// Modifiers apply to the first backspace only: beforeLength 3 with modifiers m
				// sends one backspace with m and two with 0.
				int currentModifiers = (index == 0) ? modifiers : 0;
				terminal.sendKey(KeyCode.BACKSPACE, currentModifiers);
			}
			return true;
		}
	}

	@Override
	public final boolean finishComposingText() {
		super.finishComposingText();
		sendEditableText();
		return true;
	}
}
