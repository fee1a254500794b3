package stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the device's service manager, which Robolectric's ContextImpl lacks: for a service
 * the app's manifest declares, startService (and so startForegroundService) and bindService create
 * the service on the main thread (onCreate once), call onStartCommand for each start and onBind
 * once, then hand the binder to the connection; when it is neither started (stopService, or
 * stopSelf through ShadowHostService) nor bound any more, it gets onDestroy. Other intents, and the
 * records Robolectric keeps of started and unbound services, stay Robolectric's.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowHostContextImpl extends ShadowContextImpl {
    /** A running service: the service, whether it is started, its last start id, its clients. */
    private static final class Running {
        ServiceController<? extends Service> controller;
        boolean started;
        int lastStartId;
        IBinder binder;
        boolean onBindCalled;
        final Set<ServiceConnection> connections = new HashSet<>();
    }

    /** Touched on the main thread only; belongs to one application, so to one test. */
    private static final Map<ComponentName, Running> RUNNING = new HashMap<>();
    private static Application owner;

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName recorded = super.startService(intent);
        ComponentName component = resolve(intent);
        if (component == null) return recorded;
        Intent copy = new Intent(intent);
        post(() -> {
            Running running = running(component, copy);
            running.started = true;
            // The value onStartCommand returns is ignored, so START_STICKY or START_NOT_STICKY
            // changes nothing here.
            running.controller.get().onStartCommand(copy, 0, ++running.lastStartId);
        });
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        super.stopService(intent);
        ComponentName component = resolve(intent);
        if (component == null) return false;
        post(() -> {
            Running running = records().get(component);
            if (running != null) {
                running.started = false;
                destroyIfUnused(component);
            }
        });
        // Returns true for any intent that names a manifest service, even one that is not running,
        // whereas the device's stopService returns false when no matching service runs.
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = resolve(intent);
        if (component == null) return super.bindService(intent, connection, flags);
        Intent copy = new Intent(intent);
        // The flags are ignored, so binding always creates the service, unlike the device, which
        // creates it for a binding only when BIND_AUTO_CREATE is set.
        post(() -> {
            Running running = running(component, copy);
            running.connections.add(connection);
            if (!running.onBindCalled) {
                running.binder = running.controller.get().onBind(copy);
                running.onBindCalled = true;
            }
            if (running.binder != null) connection.onServiceConnected(component, running.binder);
            else connection.onNullBinding(component);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        super.unbindService(connection);
        post(() -> {
            for (Map.Entry<ComponentName, Running> entry : records().entrySet()) {
                if (entry.getValue().connections.remove(connection)) {
                    // When the last client unbinds, onUnbind is never called, whereas the device
                    // calls it before any onDestroy.
                    destroyIfUnused(entry.getKey());
                    return;
                }
            }
        });
    }

    /** Service.stopSelf(startId) as the device handles it; -1 stops whatever the last start was. */
    static void stopSelf(Service service, int startId) {
        post(() -> {
            for (Map.Entry<ComponentName, Running> entry : records().entrySet()) {
                Running running = entry.getValue();
                if (running.controller.get() == service && (startId < 0 || startId == running.lastStartId)) {
                    running.started = false;
                    destroyIfUnused(entry.getKey());
                    return;
                }
            }
        });
    }

    /** The manifest's service that the intent names, or null when it names none of this app's. */
    private static ComponentName resolve(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static Map<ComponentName, Running> records() {
        if (owner != RuntimeEnvironment.getApplication()) {
            RUNNING.clear();
            owner = RuntimeEnvironment.getApplication();
        }
        return RUNNING;
    }

    /** The running service, created (attach and onCreate) if it is not running yet. */
    private static Running running(ComponentName component, Intent intent) {
        Running running = records().get(component);
        if (running == null) {
            running = new Running();
            try {
                Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                running.controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            records().put(component, running);
        }
        return running;
    }

    private static void destroyIfUnused(ComponentName component) {
        Running running = records().get(component);
        if (running.started || !running.connections.isEmpty()) return;
        records().remove(component);
        running.controller.destroy();
    }

    /** The device calls services and connections on the main thread, after the caller returns. */
    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
