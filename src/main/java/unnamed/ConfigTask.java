/*
 * Implements several small callbacks in one class, with the kind byte choosing which and two
 * untyped slots holding their inputs. Kind 0 dumps one host's resolved config for a given file.
 * Kind 1 gathers the hostname and proxyjump values of several hosts into a set. Kind 2 applies a
 * fresh directory listing, and kind 3 closes a dialog and runs a task. The remaining kind decides
 * which upload names to act on, then either runs the upload task directly or asks first with a
 * replace dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ConfigTask implements Transformer {
    public Object first;
    public Object second;
    public final byte kind;

    public ConfigTask(byte kind) {
        this.kind = kind;
    }

    @Override // unnamed.Transformer
    public final Object transform(Object obj) {
        byte kind = this.kind;
        Set set = null;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                {
                    VaultPaths vaultPaths = (VaultPaths) this.first;
                    String host = (String) this.second;
                    File file = (File) obj;
                    // A null file fails here with a NullPointerException before any config is
                    // dumped.
                    file.getClass();
                    return SshConfigHelper.dumpResolvedConfig(vaultPaths, file, host);
                }
            case 1:
                {
                    Iterable hosts = (List) this.second;
                    VaultPaths vaultPaths = (VaultPaths) this.first;
                    File file = (File) obj;
                    file.getClass();
                    ArrayList jumps = new ArrayList<>();
                    Iterator iterator = hosts.iterator();
                    int i;
                    while (true) {
                        boolean hasNext = iterator.hasNext();
                        // Resetting i on every pass leaves it at 0 when the loop exits, ready for
                        // the filtering loop below.
                        i = 0;
                        if (!hasNext) {
                            break;
                        }
                        // The resolved config output of each host is split into lines, and each
                        // line is read as a keyword and a value.
                        Iterable lines = StringUtils.split((CharSequence) SshConfigHelper.dumpResolvedConfig(vaultPaths, file, (String) iterator.next()).first,
                                new char[]{'\n'}, 0);
                        ArrayList hostJumps = new ArrayList<>();
                        for (String line : (Iterable<String>) lines) {
                            // Splits at the first space into at most two parts. "proxyjump a,b"
                            // gives ["proxyjump","a,b"], while a line with no space gives one part
                            // and adds nothing.
                            List parts = StringUtils.split(StringUtils.trim(line).toString(), new char[]{' '}, 2);
                            if (parts.size() != 2) {
                                parts = null;
                            }
                            // Keywords other than hostname and proxyjump contribute an empty list.
                            List values = EmptyList.INSTANCE;
                            if (parts != null) {
                                String key = (String) parts.get(0);
                                String value = (String) parts.get(1);
                                if (SshConfigUtils.equalsNullable(key, "hostname")) {
                                    values = SshConfigUtils.toSingletonList(value);
                                } else if (SshConfigUtils.equalsNullable(key, "proxyjump")) {
                                    values = SshConfigHelper.splitCommandArgs(value);
                                    if (values == null) {
                                        // set is still null here, so one proxyjump value that
                                        // cannot be split makes the whole result null, not a
                                        // partial set.
                                        return set;
                                    }
                                }
                            }
                            IterableUtils.addAllTo(values, hostJumps);
                        }
                        IterableUtils.addAllTo(hostJumps, jumps);
                    }
                    ArrayList filtered = new ArrayList<>();
                    int size = jumps.size();
                    while (i < size) {
                        Object jump = jumps.get(i);
                        i++;
                        String name = (String) jump;
                        // Empty names and "none", which ssh_config uses to turn ProxyJump off, are
                        // dropped.
                        if (name.length() > 0 && !name.equals("none")) {
                            filtered.add(jump);
                        }
                    }
                    // Turning the list into a set removes duplicates, so a host reached both as a
                    // hostname and as a jump appears once.
                    set = IterableUtils.toSet(filtered);
                    return set;
                }
            case 2:
                {
                    FilesActivity filesActivity = (FilesActivity) this.first;
                    List entries = (List) this.second;
                    List list = (List) obj;
                    list.getClass();
                    // The comparison is by reference. The new listing is shown only if the
                    // activity still holds the same entries list it had when the load began;
                    // otherwise the current entries are just resorted.
                    if (filesActivity.entries == entries) {
                        filesActivity.showEntries(list);
                    } else {
                        filesActivity.resortEntries();
                    }
                    return unit;
                }
            case 3:
                {
                    Dialog dialog = (AlertDialog) this.first;
                    Task task = (Task) this.second;
                    Unit result = (Unit) obj;
                    result.getClass();
                    // The dialog is dismissed before the task runs, so the task starts with the
                    // dialog already gone.
                    dialog.dismiss();
                    task.execute();
                    return unit;
                }
            default:
                {
                    UploadRecord record = (UploadRecord) this.first;
                    FilesActivity filesActivity = (FilesActivity) this.second;
                    boolean replaces = (Boolean) obj;
                    List names = record.names;
                    Set selected;
                    // When replacing, every name in the record is selected. Otherwise only the
                    // name at record.index is selected, or an empty set if that index has no
                    // element.
                    if (replaces) {
                        selected = IterableUtils.toSet(names);
                    } else {
                        Object item = IterableUtils.getOrNull(names, record.index);
                        if (item != null) {
                            selected = Collections.singleton(item);
                            selected.getClass();
                        } else {
                            selected = EmptySet.INSTANCE;
                        }
                    }
                    // The upload work is packaged as BackgroundTask kind 4 with the activity, the
                    // record and the selected names.
                    BackgroundTask backgroundTask = new BackgroundTask((byte) 4);
                    backgroundTask.first = filesActivity;
                    backgroundTask.second = record;
                    backgroundTask.third = selected;
                    VarHandle.storeStoreFence();
                    if (!replaces) {
                        backgroundTask.execute();
                    } else {
                        // Replacing needs confirmation. The positive button's listener,
                        // DialogClickListener kind 1, runs the task, and cancel does nothing.
                        AlertDialog.Builder builder = new AlertDialog.Builder(filesActivity).setMessage(R.string.replace_files);
                        DialogClickListener listener = new DialogClickListener((byte) 1);
                        listener.target = backgroundTask;
                        VarHandle.storeStoreFence();
                        builder.setPositiveButton(R.string.replace, listener).setNegativeButton(R.string.cancel, null).show();
                    }
                    return unit;
                }
        }
    }
}
