/*
 * Turns GestureDetector callbacks into TerminalView actions: a tap clicks, a drag scrolls, a fling
 * starts the view's scroller, and a long press starts a text selection. The state lives on the
 * terminal. onDown records whether a fling was still running, and later callbacks read that flag,
 * so a tap that only stops a fling does not click. Fling and selection both read the emulator's
 * screen under its lock to tell whether the alternate screen is shown.
 */
package unnamed;

import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import it.ixtaria.rassh.TerminalView;

public final class TerminalGestureListener extends GestureDetector.SimpleOnGestureListener {
	public final TerminalView terminal;

	public TerminalGestureListener(TerminalView view) {
		terminal = view;
	}

	@Override
	public final boolean onDown(MotionEvent event) {
		event.getClass();
		// This is read before stopScroll, so the flag reflects a fling that this touch interrupts.
		terminal.flingWasActive = !terminal.scroller.isFinished();
		// gestureBlocked is reset for each gesture, and onFling refuses to act while it is set.
		terminal.gestureBlocked = false;
		terminal.stopScroll();
		return true;
	}

	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		event.getClass();
		// A tap that stopped a running fling only stops it.
		if (!terminal.flingWasActive) {
			terminal.performClick();
		}
		return true;
	}

	@Override
	public final boolean onDoubleTapEvent(MotionEvent event) {
		event.getClass();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The second tap of a double tap clicks only when its down interrupted a fling and its
			// up lands within touchSlop of that down. With a touchSlop of 8, a 3 px move clicks
			// and a 12 px move does not.
			terminal.doubleTapArmed = terminal.flingWasActive;
			terminal.tapDownX = event.getX();
			terminal.tapDownY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (terminal.doubleTapArmed) {
				float distance = (float) Math.hypot(event.getX() - terminal.tapDownX, event.getY() - terminal.tapDownY);
				if (distance <= terminal.touchSlop) {
					terminal.performClick();
				}
			}
			break;
		}
		return true;
	}

	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		e2.getClass();
		// Only vertical movement scrolls the terminal.
		terminal.scrollBy(distanceY, true);
		return true;
	}

	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		e2.getClass();
		SshSession session = terminal.getSession();
		if (session != null) {
			TerminalEmulator emulator = session.emulator;
			if (emulator != null && !terminal.gestureBlocked) {
				boolean isAltScreenActive;
				synchronized (emulator) {
					// On the alternate screen the fling is not handled, and false is returned.
					isAltScreenActive = (emulator.screen == emulator.altScreen);
				}
				if (!isAltScreenActive) {
					terminal.stopScroll();
					// The scroller flings from y 0 with no y limits, so its position is the
					// distance travelled. flingOffset restarts at 0, and flingDownward records
					// whether velocityY is positive.
					terminal.flingOffset = 0;
					terminal.flingDownward = velocityY > 0.0F;
					terminal.scroller.fling(0, 0, 0, (int) velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
					terminal.postOnAnimation(terminal.flingRunnable);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final void onLongPress(MotionEvent event) {
		event.getClass();
		if (terminal.getSession() != null) {
			terminal.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			ActionMode actionMode = terminal.actionMode;
			// Any current action mode is finished before the new selection starts.
			if (actionMode != null) {
				actionMode.finish();
			}
			// cellAt maps the press to a cell, giving its column first and its row second.
			Pair cell = terminal.cellAt(event);
			int cellX = ((Number) cell.first).intValue();
			int cellY = ((Number) cell.second).intValue();
			SshSession session = terminal.getSession();
			if (session != null) {
				TerminalEmulator emulator = session.emulator;
				if (emulator != null) {
					boolean altScreenShown;
					synchronized (emulator) {
						altScreenShown = (emulator.screen == emulator.altScreen);
					}
					// The selection starts and ends on the pressed cell, and selectionOnAltScreen
					// records which screen it was made on.
					terminal.selectionOnAltScreen = altScreenShown;
					terminal.selectionStartX = cellX;
					terminal.selectionStartY = cellY;
					terminal.selectionEndX = cellX;
					terminal.selectionEndY = cellY;
					terminal.longPressed = true;
					terminal.selectionVisible = true;
					terminal.startSelection(true);
					terminal.invalidate();
				}
			}
		}
	}
}
