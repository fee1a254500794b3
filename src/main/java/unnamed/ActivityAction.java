/*
 * Runs a MainActivity operation picked by the byte code fixed at construction. The activity field
 * must be set before execute, because every branch dereferences it. Code 0 passes an empty set to
 * ResumeStore.removeStaleEntries, 1 sets ready and clears waiting, 2 refreshes, and any other code
 * returns the active session names.
 */
package unnamed;

import android.content.Context;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.SessionService;

public final class ActivityAction implements Task {
    public MainActivity activity;
    public final byte action;

    public ActivityAction(byte action) {
        this.action = action;
    }

    @Override
    public final Object execute() {
        byte action = this.action;
        MainActivity mainActivity = this.activity;
        switch (action) {
            case 0: {
                Context applicationContext = mainActivity.getApplicationContext();
                applicationContext.getClass();
                ResumeStore.removeStaleEntries(applicationContext, EmptySet.INSTANCE);
                return Unit.INSTANCE;
            }
            case 1:
                mainActivity.waiting = false;
                mainActivity.ready = true;
                return Unit.INSTANCE;
            case 2:
                mainActivity.refresh();
                return Unit.INSTANCE;
            // Any code other than 0 to 2 lands here. A null service, as before binding, and a null
            // name list both become the empty list, so this branch never returns null.
            default: {
                SessionService sessionService = mainActivity.serviceConnection.service;
                Object activeSessionNames = sessionService != null ? sessionService.getActiveSessionNames() : null;
                return activeSessionNames == null ? EmptyList.INSTANCE : activeSessionNames;
            }
        }
    }
}
