/*
 * Pads the view with the union of three inset types and returns the insets unconsumed.
 */
package unnamed;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/**
 * Pads a screen's root view so that its content stays clear of the system bars, the display cutout
 * and the input method. The insets go on to the children, so the terminal view still sees whether
 * the input method is showing.
 */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        // The union takes the largest value on each side: a 48-pixel navigation bar and an
        // 800-pixel keyboard give a bottom padding of 800.
        Insets padding = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
                | WindowInsets.Type.ime());
        view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
        return insets;
    }
}
