/*
 * Holds one callback whose behaviour is picked by the kind byte, with four untyped slots carrying
 * the captured values each kind casts back. As a copy step it deletes a list of SFTP entries one
 * by one, reporting the total first and asking the predicate before each entry. Kind 0 searches
 * hosts for the first one whose resolved config dump returns non-zero and is then accepted. Kind 1
 * reacts to a file operation's outcome by reloading the directory or reporting the failure. Any
 * other kind opens vault key descriptors for a secret, starts a session with them and then closes
 * them.
 */
package unnamed;

import android.os.ParcelFileDescriptor;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;
import it.ixtaria.rassh.SessionService;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BulkAction implements Transformer, FileCopyStep {
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public final byte kind;

    public BulkAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public void copyFiles(Transformer predicate, Task backgroundTask, Transformer copyCallback) throws IOException {
        // The slots must have been filled with a directory string, an entry list, an SFTP client
        // and an error collector before this is called.
        ArrayList entries = (ArrayList) this.second;
        SftpClient client = (SftpClient) this.third;
        String directory = (String) this.first;
        PacketReader copyErrors = (PacketReader) this.fourth;
        // The callback gets the full entry count up front, even if the loop later stops early.
        copyCallback.transform((long) entries.size());
        Iterator iterator = entries.iterator();
        int index = 0;
        while (iterator.hasNext()) {
            int nextIndex = index + 1;
            SftpEntry sftpEntry = (SftpEntry) iterator.next();
            // The predicate gets the zero-based index of the entry about to be deleted. A false
            // result ends the loop and leaves that entry and all later ones in place.
            if (!(Boolean) predicate.transform((long) index)) {
                break;
            }
            try {
                // Lets the exception be caught although the callee does not declare it
                if (false) {
                    throw (SftpException) null;
                }
                FilesActivity.deleteEntry(client, sftpEntry, directory);
            } catch (SftpException e) {
                // A failed deletion does not stop the loop. The error is recorded and the next
                // entry is tried.
                String error = IoUtils.displayName(sftpEntry.name) + ": " + e.getMessage();
                ArrayList messages = (ArrayList) copyErrors.buffer;
                // At most 20 messages are kept. With 25 failures the first 20 are stored and
                // position rises by 5, so the overflow count is still known.
                if (messages.size() < 20) {
                    messages.add(error);
                } else {
                    copyErrors.position++;
                }
            }
            // The index advances only after the entry has been handled, so the predicate always
            // sees the position of the entry it guards.
            index = nextIndex;
        }
    }

    @Override
    public Object transform(Object o) {
        try {
            byte kind = this.kind;
            Unit unit = Unit.INSTANCE;
            Pair pair = null;
            // Serves as the loop index for the descriptor-closing loop in the default kind, which
            // starts from 0.
            int i = 0;
            switch (kind) {
                case 0:
                    {
                        Iterable hosts = (List) this.second;
                        VaultPaths paths = (VaultPaths) this.fourth;
                        List known = (List) this.third;
                        String config = (String) this.first;
                        File file = (File) o;
                        // Fails at once with a NullPointerException when the file is null.
                        file.getClass();
                        for (String host : (Iterable<String>) hosts) {
                            Pair result = SshConfigHelper.dumpResolvedConfig(paths, file, host);
                            String output = (String) result.first;
                            Pair match;
                            check: {
                                // Only a non-zero status from the dump makes a host a candidate. A
                                // zero status leaves match null, and the search moves to the next
                                // host.
                                if (((Number) result.second).intValue() != 0) {
                                    // A host that is not in the known list must also pass a second
                                    // run. ConfigTask kind 0 dumps that host's config against a
                                    // temporary copy of config, and any non-zero status there
                                    // rejects the host.
                                    if (!known.contains(host)) {
                                        host.getClass();
                                        ConfigTask configTask = new ConfigTask((byte) 0);
                                        configTask.first = paths;
                                        configTask.second = host;
                                        // Orders the stores to the task's fields before the task
                                        // is handed on, so another thread never sees it half
                                        // filled.
                                        VarHandle.storeStoreFence();
                                        if (((Number) ((Pair) SshConfigHelper.writeTempConfigAndRun(paths, config, configTask)).second).intValue() != 0) {
                                            match = null;
                                            break check;
                                        }
                                    }
                                    // The pair keeps the output of the first dump, not of the
                                    // temporary-config run.
                                    match = new Pair(host, output);
                                } else {
                                    match = null;
                                }
                            }
                            if (match != null) {
                                pair = match;
                                break;
                            }
                        }
                        // Null when no host qualifies, including when the host list is empty.
                        return pair;
                    }
                case 1:
                    {
                        FilesActivity activity = (FilesActivity) this.second;
                        String directory = (String) this.first;
                        SftpEntry entry = (SftpEntry) this.third;
                        String name = (String) this.fourth;
                        // A Failure is the failed outcome; any other value is success.
                        Object result = o;
                        // On success the listing of directory is reloaded. The entry and name
                        // slots are read but not used here.
                        if (!(result instanceof Failure)) {
                            FilesActivity.listDirectory(activity, directory, false, 6);
                        } else {
                            activity.failed(((Failure) result).cause);
                        }
                        return unit;
                    }
                default:
                    {
                        MainActivity activity = (MainActivity) this.third;
                        List keys = (List) this.second;
                        SessionService service = (SessionService) this.fourth;
                        Launch launch = (Launch) this.first;
                        List args = launch.args;
                        byte[] secret = (byte[]) o;
                        secret.getClass();
                        // If the activity is finishing or destroyed, nothing is started and unit
                        // is returned.
                        if (!activity.isDestroyed() && !activity.isFinishing()) {
                            ArrayList descriptors;
                            try {
                                Vault vault = activity.vault;
                                if (vault == null) {
                                    SshConfigUtils.throwNotInitialized("vault");
                                    throw null;
                                }
                                // Descriptors opened here belong to this method and are closed in
                                // the finally block below.
                                descriptors = VaultFiles.openKeyDescriptors(vault, secret, keys);
                            } catch (IOException e) {
                                // When the vault cannot be read, the user is shown the error. The
                                // session is still started with the launch's own program and
                                // arguments and an empty descriptor list.
                                String string = activity.getString(R.string.vault_error, e.getMessage());
                                string.getClass();
                                SshConfigUtils.showMessage(activity, string);
                                activity.startSession(service, launch, launch.program, args, EmptyList.INSTANCE);
                                return unit;
                            }
                            // The session runs /system/bin/sh with arguments built from paths, the
                            // keys and args. When args start with "ssh", the first element is
                            // replaced by ssh plus two -o options. For example ["ssh","host"]
                            // becomes
                            // ["ssh","-o","PermitLocalCommand=yes","-o","LocalCommand=…","host"].
                            try {
                                VaultPaths paths = activity.paths;
                                if (paths == null) {
                                    SshConfigUtils.throwNotInitialized("paths");
                                    throw null;
                                }
                                // For ssh, have the agent's identities removed once connected
                                activity.startSession(service, launch, "/system/bin/sh",
                                        VaultFiles.buildArgs(paths,
                                        SshConfigUtils.equalsNullable(IterableUtils.firstOrNull(args), "ssh")
                                        ? IterableUtils.plus(SshConfigUtils.listOf(new String[]{"ssh", "-o", "PermitLocalCommand=yes", "-o",
                                        "LocalCommand=SSH_AUTH_SOCK=\"$RASSH_AGENT\" ssh-add -D >/dev/null 2>&1"}),
                                        IterableUtils.drop(args, 1)) : args, keys), descriptors);
                            } finally {
                                // Closes every opened descriptor after startSession returns or
                                // throws, so none stays open in this process.
                                int size = descriptors.size();
                                while (i < size) {
                                    Object descriptor = descriptors.get(i);
                                    i++;
                                    ((ParcelFileDescriptor) descriptor).close();
                                }
                            }
                        }
                        return unit;
                    }
            }
        } catch (Throwable thrown) {
            // Any checked exception from the branches above is rethrown unchanged without being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
