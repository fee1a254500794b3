/*
 * Runs one of three jobs chosen by the mode byte, reading its inputs from the four untyped fields.
 * Those fields must hold the types each mode casts them to before execute is called. Mode 0 clears
 * two text fields and runs a follow-up task unless a flag is enabled. Mode 1 creates a remote
 * entry when its path is absent. Any other mode turns picked content URIs into remote names and
 * reports which of them already exist.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.util.ArrayList;
import java.util.List;

public final class FileUploadTask implements Task {
    public final byte mode;
    public Object target, session, source, argument;

    public FileUploadTask(byte mode) {
        this.mode = mode;
    }

    @Override
    public Object execute() {
        try {
            return switch (mode) {
                case 0 -> {
                    var u = (EditText) target;
                    var p = (EditText) session;
                    var f = (BooleanHolder) source;
                    var d = (Task) argument;

                    u.getText().clear();
                    p.getText().clear();
                    // The follow-up task runs only while the flag is off.
                    if (!f.enabled) d.execute();
                    yield Unit.INSTANCE;
                }
                case 1 -> {
                    var activity = (FilesActivity) target;
                    var ssh = (SftpClient) session;
                    var directory = (String) source;
                    var filename = (String) argument;
                    var dest = FilesActivity.joinPath(directory, filename);
                    try {
                        // Lets the compiler accept the catch below for an exception stat does not declare.
                        if (false) throw (SftpException) null;
                        ssh.stat(dest);
                    } catch (SftpException e) {
                        // Only error code 2 leads to creation; any other SFTP error is rethrown.
                        if (e.code != 2) throw e;
                        dest = FilesActivity.joinPath(directory, filename);
                        synchronized (ssh) {
                            // The request is built and sent while holding the client's monitor, so
                            // no other block synchronized on the same client runs at the same
                            // time. It carries the path followed by a zero int, and checkStatus is
                            // applied to the reply.
                            var packet = new PacketWriter(14);
                            packet.writeUtf(dest);
                            packet.out.writeInt(0);
                            SftpClient.checkStatus(ssh.send(packet));
                        }
                        yield Unit.INSTANCE;
                    }
                    // Reached only when stat succeeds, meaning the path exists; ioError throws an
                    // IOException, so the task fails here.
                    ShellCommands.ioError(activity.getString(R.string.exists_already, filename));
                    yield null;
                }
                default -> {
                    var uris = (List<Uri>) target;
                    var ssh = (SftpClient) session;
                    var activity = (FilesActivity) source;
                    var directory = (String) argument;
                    // Turn each display name into a safe remote file name.
                    var names = new ArrayList<String>(IterableUtils.sizeOrDefault(uris));
                    for (Uri u : uris) {
                        String displayName = null;
                        try (Cursor cursor = activity.getContentResolver()
                                .query(u, new String[]{"_display_name"}, null, null, null)) {
                            // A null cursor or an empty result leaves the name null, and the name
                            // later becomes "upload".
                            if (cursor != null && cursor.moveToFirst()) displayName = cursor.getString(0);
                        }
                        String cleaned = null;
                        if (displayName != null) {
                            var chars = new ArrayList<Character>(displayName.length());
                            for (int i = 0; i < displayName.length(); i++) {
                                char c = displayName.charAt(i);
                                // Slashes, control characters and the listed characters become
                                // underscores, so "a/b.txt" becomes "a_b.txt".
                                if (c == '/' || Character.isISOControl(c) ||
                                        StringUtils.containsChar("\u2028\u2029\u061c\u200e\u200f\u202a\u202b\u202c\u202d\u202e\u2066\u2067\u2068\u2069", c)) {
                                    c = '_';
                                }
                                chars.add(c);
                            }
                            cleaned = IterableUtils.joinToString(chars, "", null, null, 62);
                        }
                        var trimmed = cleaned == null ? null : StringUtils.trim(cleaned).toString();
                        // A null or empty name, ".", "..", or a name over 255 UTF-8 bytes falls
                        // back to "upload". For example, two URIs without display names both
                        // become "upload" and are then rejected as duplicates.
                        names.add(trimmed == null || trimmed.length() == 0 || trimmed.equals(".") || trimmed.equals("..") ||
                                trimmed.getBytes(StandardCharsets.UTF_8).length > 255 ?
                                "upload" : trimmed);
                    }
                    // Two uploads mapping to the same name give no result.
                    if (IterableUtils.toSet(names).size() != names.size()) yield null;
                    var dests = new ArrayList<String>(IterableUtils.sizeOrDefault(names));
                    for (var name : names) dests.add(FilesActivity.joinPath(directory, name));
                    // A single exists call checks all destinations, and its list is read by index
                    // in the same order as names.
                    var exists = ssh.exists(dests);
                    var existing = new ArrayList<String>();
                    for (int index = 0; index < names.size(); index++)
                        if ((Boolean) exists.get(index)) existing.add(names.get(index));
                    // The pair holds every chosen name and the subset already present remotely,
                    // both in input order.
                    yield new Pair(names, existing);
                }
            };
        } catch (Throwable t) {
            // Every failure, checked or not, is rethrown unchanged without being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable propagates while the compiler
     * treats it as unchecked. The return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
