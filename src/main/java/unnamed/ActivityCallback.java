/*
 * Runs one of three callbacks into MainActivity, chosen by the id fixed at construction; the
 * activity field must be set before transform is called. Id 0 handles the end of a scan, id 1
 * reads a bundled license text, and any other id registers the activity with a session service.
 * Any throwable from a branch, checked or not, leaves transform unchanged through sneakyThrow.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.SessionService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ActivityCallback implements Transformer {
    private final byte id;
    public MainActivity activity;

    public ActivityCallback(byte id) {
        this.id = id;
    }

    @Override
    public final Object transform(Object obj) {
        try {
            switch (this.id) {
                case 0:
                    boolean scanComplete = (Boolean) obj;
                    MainActivity mainActivity = this.activity;
                    // The pending flag is cleared before the completeness check, so it is reset
                    // whether or not the scan finished.
                    mainActivity.scanPending = false;
                    // Only an incomplete scan rebuilds knownFiles from a listing of the key
                    // folder.
                    if (!scanComplete) {
                        VaultPaths paths = mainActivity.paths;
                        if (paths == null) {
                            // If this call returns, the throw null that follows still ends the
                            // branch with a NullPointerException.
                            KotlinUtils.throwNotInitialized("paths");
                            throw null;
                        }
                        mainActivity.knownFiles = IterableUtils.toSet(KeyFiles.listNames(paths.keyDir));
                    }
                    return Unit.INSTANCE;
                case 1:
                    String name = (String) obj;
                    // The name is resolved under the licenses/ asset folder; a missing asset makes
                    // open throw an IOException, which sneakyThrow passes on.
                    InputStream open = this.activity.getAssets().open("licenses/" + name);
                    open.getClass();
                    InputStreamReader inputStreamReader = new InputStreamReader(open, StandardCharsets.UTF_8);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192);
                    String text;
                    try {
                        text = KotlinUtils.readFully(bufferedReader);
                    } catch (Throwable th) {
                        try {
                            throw th;
                        } finally {
                            SshConfigUtils.closeResource(bufferedReader, th);
                        }
                    }
                    bufferedReader.close();
                    return text;
                default:
                    SessionService service = (SessionService) obj;
                    service.getClass();
                    MainActivity listener = this.activity;
                    // The activity is registered first and then refreshed once.
                    service.listeners.add(listener);
                    listener.refresh();
                    return Unit.INSTANCE;
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The cast to the inferred type parameter lets a checked exception escape without a throws
     * clause; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
