/*
 * Binder that gives bound clients a reference to the SessionService passed in at construction.
 */
package unnamed;

import android.os.Binder;

import it.ixtaria.rassh.SessionService;

public final class SessionBinder extends Binder {
    public final SessionService service;

    public SessionBinder(SessionService sessionService) {
        this.service = sessionService;
    }
}
