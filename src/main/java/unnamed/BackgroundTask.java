/*
 * Runs one of several background jobs, chosen by the kind byte, with first, second and third
 * holding that job's inputs in the types each branch casts them to. Kinds 0 to 7 have their own
 * branches, and any other value runs the default branch, which kills listed processes. Jobs that
 * need to update the screen post a runnable with runOnUiThread instead of touching views. Kind 2
 * returns a Boolean and all other branches return Unit.INSTANCE. Any throwable, checked or not,
 * leaves execute unchanged through sneakyThrow.
 */
package unnamed;

import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;
import it.ixtaria.rassh.SessionService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class BackgroundTask implements Task {
	public final byte kind;
	/**
	 * What each slot holds depends on kind, so a caller must fill them in the order the chosen
	 * branch casts them.
	 */
	public Object first, second, third;

	@Override
    public final Object execute() {
        try {
            switch (kind) {
                case 0: {
                    var buffer = (char[])first;
                    var activity = (MainActivity)second;
                    var uri = (Uri)third;
                    // The char buffer is overwritten with zero chars over its full length before
                    // the document at uri is passed to BackupCrypto.wipeDocument.
                    Arrays.fill(buffer, 0, buffer.length, '\0');
                    BackupCrypto.wipeDocument(activity, uri);
                    return Unit.INSTANCE;
                }
                case 1: {
                    var activity = (FilesActivity)first;
                    var target = (String)second;
                    var errors = (PacketReader)third;
                    // The directory is listed again first. A message is shown only if the error
                    // holder's list is not empty.
                    FilesActivity.listDirectory(activity, target, false, 6);
                    if (!((ArrayList<?>)errors.buffer).isEmpty()) {
                        KotlinUtils.showMessage(
                                activity,
                                activity.getString(R.string.not_deleted, activity.formatErrors(errors)));
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    var cancel = (AtomicBoolean)first;
                    var session = (SshSession)second;
                    var activity = (FilesActivity)third;
                    // A stop check. For example, with the flag unset and a stopped session, it
                    // returns true while the activity is alive and false once it is destroyed. A
                    // set flag returns true in every case.
                    var disconnected = session != null && session.stopped && !activity.destroyed;
                    return cancel.get() || disconnected;
                }
                case 3: {
                    var store = (SftpClient)first;
                    var entry = (SftpEntry)second;
                    var path = (String)third;
                    FilesActivity.deleteEntry(store, entry, path);
                    return Unit.INSTANCE;
                }
                case 4: {
                    var activity = (FilesActivity)first;
                    var pending = (UploadRecord)second;
                    var cancel = (Set)third;
                    activity.startUpload(pending.uris, pending.names, pending.dir, cancel, pending);
                    return Unit.INSTANCE;
                }
                case 5: {
                    var activity = (HostActivity)first;
                    var configText = (String)second;
                    var host = (String)third;
                    // Starts as an empty map and is replaced only when the command exits with
                    // status 0, so any failure leaves the defaults empty.
                    Object defaults = EmptyMap.INSTANCE;
                    try {
                        var paths = activity.paths;
                        if (paths == null) {
                            KotlinUtils.throwNotInitialized("paths");
                            throw null;
                        }
                        var command = new ConfigTask((byte) 0);
                        command.first = paths;
                        command.second = host;
                        var result = (Pair) SshConfigHelper.writeTempConfigAndRun(paths, configText, command);
                        var output = (String) result.first;
                        // The result pair holds the command's output and its exit status.
                        if (((Number) result.second).intValue() == 0) defaults = ConfigParser.parseKeys(output);
                    } catch (Exception e) {
                        // A configuration that cannot be read leaves the defaults in place.
                        if (!(e instanceof IOException)) throw e;
                    }
                    var update = new TaskRunnable((byte) 2);
                    update.target = activity;
                    update.argument = defaults;
                    // The defaults are handed to the UI thread, whether parsed or still empty.
                    activity.runOnUiThread(update);
                    return Unit.INSTANCE;
                }
                case 6: {
                    var activity = (KeysActivity)first;
                    var uri = (Uri)third;
                    var name = (String)second;
                    String message = null;
                    var result = new Regex();
                    try {
                        InputStream in = activity.getContentResolver().openInputStream(uri);
                        // openInputStream may return null; that case becomes an IOException so it
                        // takes the same error path as a failed open.
                        if (in == null) throw new IOException(activity.getString(R.string.error_cannot_open));
                        byte[] bytes;
                        try {
                            bytes = ByteUtils.readBytes(in);
                        } catch (Throwable ex) {
                            SshConfigUtils.closeResource(in, ex);
                            throw ex;
                        }
                        in.close();
                        try {
                            // The size limit is checked after the whole stream has been read. For
                            // example, a 70000-byte file fails here, and its bytes are still
                            // zeroed by the finally block.
                            if (bytes.length > 65536) throw new IOException(activity.getString(R.string.error_too_large));
                            var content = ByteUtils.extractPem(bytes);
                            if (content == null) throw new IOException(activity.getString(R.string.error_not_pem));
                            result.value = content;
                        } finally {
                            // Runs whether extraction succeeds or throws, so the raw bytes never
                            // stay in the array.
                            Arrays.fill(bytes, 0, bytes.length, (byte)0);
                        }
                    } catch (Exception e) {
                        // Expected errors become the message shown later, and result.value stays
                        // unset. Any other error is rethrown.
                        if (!SshConfigUtils.isExpectedError(e)) throw e;
                        message = e.getMessage();
                    }
                    // The message is null on success. The ResultTask also gets the name and the
                    // result holder.
                    var update = new ResultTask((byte) 2);
                    update.result = message;
                    update.owner = activity;
                    update.arg1 = name;
                    update.arg2 = result;
                    activity.runOnUiThread(update);
                    return Unit.INSTANCE;
                }
                case 7: {
                    var service = (SessionService)first;
                    var activity = (MainActivity)second;
                    var launch = (Launch)third;
                    // Starts nothing once the activity is going away.
                    if (activity.isDestroyed() || activity.isFinishing()) return Unit.INSTANCE;
                    activity.startSession(service, launch, launch.program, launch.args, EmptyList.INSTANCE);
                    return Unit.INSTANCE;
                }
                default: {
                    var processes = (ArrayList<ProcessId>)first;
                    var activity = (MainActivity)second;
                    var task = (VaultUnlockTask)third;
                    var alive = new ArrayList<ProcessId>();
                    for (var id : processes) {
                        var stat = KotlinUtils.readProcessStat(id.pid);
                        // A process counts as still ours only if the pid's start time matches the
                        // recorded one and it is not a zombie. This keeps a reused pid from being
                        // killed.
                        if (stat != null && stat.startTime == id.startTime && stat.state != 'Z')
                            alive.add(id);
                    }
                    for (var id : alive) {
                        try {
                            // A kill that fails, for example because the process has already
                            // exited, is ignored.
                            Os.kill(id.pid, OsConstants.SIGKILL);
                        } catch (ErrnoException ignored) {}
                    }
                    // Polls every 10 ms for up to about one second. The list is not shrunk; the
                    // loop ends through the break.
                    var deadline = System.currentTimeMillis() + 1000L;
                    // Wait until every killed process is gone or the deadline has passed.
                    while (!alive.isEmpty()) {
                        var running = false;
                        for (var id : alive) {
                            var stat = KotlinUtils.readProcessStat(id.pid);
                            if (stat != null && stat.startTime == id.startTime && stat.state != 'Z') {
                                running = true;
                                break;
                            }
                        }
                        if (!running || System.currentTimeMillis() >= deadline)
                            break;
                        Thread.sleep(10);
                    }
                    // The finishing runnable is posted even if some process outlived the deadline.
                    var finish = new TaskRunnable((byte) 5);
                    finish.target = activity;
                    finish.argument = task;
                    activity.runOnUiThread(finish);
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable t) {
            // Rethrown as is, with no wrapping.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is unchecked and has no effect at run time, so the original throwable escapes
     * without a throws clause. The return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public BackgroundTask(byte kind) {
        this.kind = kind;
    }
}
