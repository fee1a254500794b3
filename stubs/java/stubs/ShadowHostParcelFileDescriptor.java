package stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's descriptor plumbing under android.os.ParcelFileDescriptor. Robolectric
 * replaces the class with temporary files; here the framework's own code runs over real
 * descriptors, and only its libcore seams are filled: reading and setting the number in a
 * FileDescriptor (getFd, adoptFd), giving it up (detachFd) and closing it. createPipe and open
 * reach ShadowHostOs (pipe2, open), so they give a real pipe and real open modes.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowHostParcelFileDescriptor {

    @Implementation
    protected static void setFdInt(FileDescriptor fd, int number) {
        ReflectionHelpers.setField(fd, "fd", number);
    }

    @Implementation
    protected static int getFdInt(FileDescriptor fd) {
        return ShadowHostOs.fdOf(fd);
    }

    /** Detaches the number, so neither a close nor the JDK's cleaner closes it later. */
    @Implementation
    protected int acquireRawFd(FileDescriptor fd) {
        int number = ShadowHostOs.fdOf(fd);
        ReflectionHelpers.callInstanceMethod(fd, "unregisterCleanup");
        ReflectionHelpers.setField(fd, "fd", -1);
        return number;
    }

    @Implementation
    protected static void closeInternal(FileDescriptor fd) {
        try {
            ReflectionHelpers.callInstanceMethod(fd, "close");
        } catch (RuntimeException e) {
            // closeQuietly on the device
        }
    }
}
