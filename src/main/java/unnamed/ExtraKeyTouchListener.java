/*
 * Drives one extra key by touch. ACTION_DOWN marks the view pressed, gives keyboard-tap haptic
 * feedback and calls handleKey. UP or CANCEL unpresses the view and releases the extra keys view
 * only when this view is its activeView. Every event is consumed by returning true.
 */
package unnamed;

import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import it.ixtaria.rassh.ExtraKeysView;

public final class ExtraKeyTouchListener implements View.OnTouchListener {
    public ExtraKeysView extraKeys;
    public ExtraKey key;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                view.setPressed(false);
                if (extraKeys.activeView == view) {
                    extraKeys.release();
                }
            }
            return true;
        }
        view.setPressed(true);
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        extraKeys.handleKey(key, view);
        return true;
    }
}
