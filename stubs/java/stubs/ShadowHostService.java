package stubs;

import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;

/**
 * Stand-in for the device's handling of Service.stopSelf: the service manager in
 * ShadowHostContextImpl marks the service stopped and destroys it once no client is bound. The
 * foreground notification and the rest stay Robolectric's.
 */
@Implements(Service.class)
public class ShadowHostService extends ShadowService {
    @RealObject
    private Service service;

    @Implementation
    @Override
    protected void stopSelf() {
        stopSelf(-1);
    }

    @Implementation
    @Override
    protected void stopSelf(int startId) {
        super.stopSelf(startId);
        ShadowHostContextImpl.stopSelf(service, startId);
    }
}
