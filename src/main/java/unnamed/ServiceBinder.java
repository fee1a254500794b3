/*
 * Binds to SessionService with BIND_AUTO_CREATE, so the service is created if it isn't running.
 * context and callback must be set before bind. On connection the binder's service is kept in
 * service and passed to callback.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import it.ixtaria.rassh.SessionService;

/** Binds an activity to SessionService and hands the service to callback once connected. */
public final class ServiceBinder implements ServiceConnection {
    public Context context;
    public Transformer callback;
    public SessionService service;

    public final void bind() {
        context.bindService(new Intent(context, SessionService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast only works for a SessionBinder.
        SessionService service = ((SessionBinder) binder).service;
        this.service = service;
        callback.transform(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // callback is not told about the loss; service stays null until the next connection.
        service = null;
    }
}
