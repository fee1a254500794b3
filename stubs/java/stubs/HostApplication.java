package stubs;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for what a device sets up before the app's code runs, named as the application in
 * src/test/resources/robolectric.properties, so each test and the start get it: the APK's native
 * libraries folder (nativeLibraryDir) with Debian's ssh programs under the names the app looks for
 * (libssh.so, libssh-add.so, libssh-agent.so, libssh-keygen.so), the "AndroidKeyStore" provider
 * with no keys, the documents provider over a fresh folder, no biometric prompt waiting, and the
 * manifest's permissions granted (install-time ones, and POST_NOTIFICATIONS as a user who allowed it).
 */
public class HostApplication extends Application {
    /** Program names and where Debian keeps them. */
    private static final String[] PROGRAMS = {"ssh", "ssh-add", "ssh-agent", "ssh-keygen"};

    @Override
    public void onCreate() {
        super.onCreate();
        String libDir = nativeLibraries().getPath();
        getApplicationInfo().nativeLibraryDir = libDir;
        ApplicationInfo listed = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).applicationInfo;
        if (listed != null) listed.nativeLibraryDir = libDir;
        // Install grants the manifest's normal permissions; the user has allowed POST_NOTIFICATIONS.
        shadowOf(this).grantPermissions(shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).requestedPermissions);
        AndroidKeyStoreProvider.install();
        FolderDocumentsProvider.install();
        ShadowHostBiometricPrompt.reset();
        // The manifest's android:enableOnBackInvokedCallback="true", which Debian's aapt (framework
        // API 29) cannot write: the app's back callbacks need it.
        org.robolectric.shadows.ShadowApplication.setEnableOnBackInvokedCallback(true);
    }

    private static File nativeLibraries() {
        Path dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("nativelib");
        try {
            for (String name : PROGRAMS) {
                Path link = dir.resolve("lib" + name + ".so");
                if (!Files.isSymbolicLink(link)) Files.createSymbolicLink(link, Path.of("/usr/bin", name));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return dir.toFile();
    }
}
