package unnamed;

import android.view.ScaleGestureDetector;

import it.ixtaria.rassh.TerminalView;

/** Pinch-to-zoom on the terminal; the font size is saved when the gesture ends. */
public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    //region Callbacks
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // This flag is set here and never cleared in this listener.
        view.scaling = true;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The scale factor is relative to the previous event, so the steps compound: 14 × 1.1
        // gives 15.4.
        TerminalView.setFontSize(view, view.fontSize * detector.getScaleFactor());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Saved once per gesture rather than on every step. apply() writes in the background.
        view.prefs.edit().putFloat("font_size", view.fontSize).apply();
    }
    //endregion

    //region Fields
    public final TerminalView view;
    //endregion

    //region Initialization
    public PinchZoomListener(final TerminalView view) {
        this.view = view;
    }
    //endregion
}
