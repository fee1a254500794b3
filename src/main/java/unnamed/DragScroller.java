/*
 * Self-reposting animation step started by DragTouchListener; it stops once the finger leaves the
 * edge zones or dragging ends.
 */
package unnamed;

import android.widget.ListView;

import it.ixtaria.rassh.MainActivity;

/**
 * Scrolls the host list while a dragged row is held near its top or bottom edge, and keeps the
 * dragged row under the finger as the rows pass.
 */
public final class DragScroller implements Runnable {
    public final MainActivity activity;

    public DragScroller(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        ListView list = activity.list;
        if (!activity.dragging || list == null) {
            return;
        }
        int height = list.getHeight();
        // For an 800 pixel list the edge zones are 100 pixels deep and each frame scrolls 20
        // pixels; step is at least 1.
        int edge = height / 8;
        int step = Math.max(1, height / 40);
        if (activity.lastY < edge) {
            list.scrollListBy(-step);
        } else if (activity.lastY > height - edge) {
            list.scrollListBy(step);
        } else {
            return;
        }
        activity.updateDrag();
        // Reposts itself for the next frame after updateDrag has moved the row.
        list.postOnAnimation(this);
    }
}
