/*
 * Touch listener for the host list that turns a pressed row into a drag. MainActivity holds the
 * shared state: dragPosition (the row to drag, negative when none), dragging, activePointerId,
 * downY and lastY. A down event clears old state; moves past the touch slop start the drag, and
 * later moves reposition the row and restart the DragScroller; up finishes and cancel aborts.
 * onTouch always returns false, so the list still sees every event.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;

import it.ixtaria.rassh.MainActivity;

public final class DragTouchListener implements View.OnTouchListener {
    public MainActivity activity;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MainActivity mainActivity = this.activity;
        // Fails with a NullPointerException on a null event.
        motionEvent.getClass();
        DragScroller scroller = mainActivity.scroller;
        int actionMasked = motionEvent.getActionMasked();
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked == MotionEvent.ACTION_UP) {
                // Finishes even when the finger never passed the slop and dragging is still false.
                if (mainActivity.dragPosition >= 0) {
                    mainActivity.finishDrag();
                }
            } else if (actionMasked == MotionEvent.ACTION_MOVE) {
                if (mainActivity.dragPosition >= 0) {
                    // -1 when the active pointer is not in this event; the move is then ignored.
                    int pointerIndex = motionEvent.findPointerIndex(mainActivity.activePointerId);
                    if (pointerIndex >= 0) {
                        float y = motionEvent.getY(pointerIndex);
                        mainActivity.lastY = y;
                        // With a slop of 24 pixels and downY 300, a move to y 325 starts the drag.
                        if (!mainActivity.dragging && Math.abs(y - mainActivity.downY) > ViewConfiguration.get(mainActivity).getScaledTouchSlop()) {
                            mainActivity.dragging = true;
                            // The row's popup menu is closed once the drag starts.
                            PopupMenu popupMenu = mainActivity.popupMenu;
                            if (popupMenu != null) {
                                popupMenu.dismiss();
                            }
                            mainActivity.popupMenu = null;
                            PairListAdapter pairListAdapter = mainActivity.adapter;
                            if (pairListAdapter == null) {
                                SshConfigUtils.throwNotInitialized("adapter");
                                throw null;
                            }
                            // Highlights the dragged row.
                            pairListAdapter.selectedPosition = mainActivity.dragPosition;
                            pairListAdapter.notifyDataSetChanged();
                        }
                        if (mainActivity.dragging) {
                            mainActivity.updateDrag();
                            View view2 = mainActivity.list;
                            if (view2 == null) {
                                SshConfigUtils.throwNotInitialized("list");
                                throw null;
                            }
                            // Removing first keeps at most one scroller queued for the next frame.
                            view2.removeCallbacks(scroller);
                            View view3 = mainActivity.list;
                            if (view3 == null) {
                                SshConfigUtils.throwNotInitialized("list");
                                throw null;
                            }
                            view3.postOnAnimation(scroller);
                        }
                    }
                }
            } else if (actionMasked == MotionEvent.ACTION_CANCEL) {
                if (mainActivity.dragPosition >= 0) {
                    mainActivity.cancelDrag();
                }
            } else if (actionMasked != MotionEvent.ACTION_POINTER_DOWN) {
                // Only lifting the active pointer matters; other pointers going up change nothing.
                if (actionMasked == MotionEvent.ACTION_POINTER_UP && motionEvent.getPointerId(motionEvent.getActionIndex()) == mainActivity.activePointerId) {
                    if (mainActivity.dragPosition >= 0) {
                        mainActivity.finishDrag();
                    } else {
                        // Hand tracking over to the other pointer
                        int newIndex = motionEvent.getActionIndex() == 0 ? 1 : 0;
                        mainActivity.activePointerId = motionEvent.getPointerId(newIndex);
                        mainActivity.downY = motionEvent.getY(newIndex);
                    }
                }
            } else if (mainActivity.dragPosition < 0) {
                mainActivity.activePointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                mainActivity.downY = motionEvent.getY(motionEvent.getActionIndex());
            }
        } else {
            // A new gesture always starts with no row chosen; a drag left over from the last
            // gesture is cancelled.
            mainActivity.dragPosition = -1;
            if (mainActivity.dragging) {
                mainActivity.cancelDrag();
            }
            mainActivity.activePointerId = motionEvent.getPointerId(0);
            mainActivity.downY = motionEvent.getY();
        }
        return false;
    }
}
