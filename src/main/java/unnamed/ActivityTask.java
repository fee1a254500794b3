/*
 * Runs a small action chosen by a kind byte. Every kind returns Unit.INSTANCE, and only kind 3
 * does any work: it refreshes the main activity while one is still alive.
 */
package unnamed;

import it.ixtaria.rassh.MainActivity;

import java.lang.ref.Reference;

public final class ActivityTask implements Task {
    public final byte kind;

    public ActivityTask(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object execute() {
        switch (kind) {
            case 0:
                break;

            case 1: {
                break;
            }

            case 2: {
                return Unit.INSTANCE;
            }

            case 3: {
                // The activity is held through a reference that may be null or already cleared.
                // Either case yields no activity, and the update is skipped.
                Reference activityRef = MainActivity.instanceRef;
                MainActivity mainActivity = activityRef != null ? (MainActivity) activityRef.get() : null;

                // A destroyed activity is skipped as well, so update never runs on a screen that
                // has been torn down.
                if (mainActivity != null && !mainActivity.isDestroyed()) {
                    // While a host is being dragged, the update is deferred through
                    // pendingUpdate instead of running now.
                    if (mainActivity.dragPosition >= 0 && mainActivity.dragging) {
                        mainActivity.pendingUpdate = true;
                    } else {
                        mainActivity.update();
                    }
                }
                return Unit.INSTANCE;
            }

            default:
                return Unit.INSTANCE;
        }

        return Unit.INSTANCE;
    }
}
