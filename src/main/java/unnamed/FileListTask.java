/*
 * Holds four callbacks selected by the byte action, each reading the loosely typed name, primary
 * and secondary fields, which must hold the types that action casts them to before transform runs.
 * Action 0 takes an SSH config file and returns the other configured host patterns whose resolved
 * ProxyJump passes through a given host. Action 1 saves a remote entry only if its stat shows a
 * regular file, and action 2 turns a name split into an upload confirmation dialog. Any other
 * action renames a key with the supplied bytes; only action 0 returns a list.
 */
package unnamed;

import android.app.AlertDialog;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class FileListTask implements Transformer {
    public String name;
    public Object primary; // String or FilesActivity
    public Object secondary; // VaultPaths, SftpEntry, List or KeysActivity
    public final byte action;

    public FileListTask(byte action) {
        this.action = action;
    }

    @Override
    public final Object transform(Object obj) {
        byte action = this.action;
        switch (action) {
            case 0: {
                // Here name carries the config text, primary the host being checked and secondary
                // the vault paths; obj is the config file.
                String configText = this.name;
                String host = (String) this.primary;
                VaultPaths paths = (VaultPaths) this.secondary;
                File file = (File) obj;
                file.getClass();
                SshConfig config = SshConfigUtils.parseConfig(configText);
                // Candidates are the valid host patterns plus the wildcard patterns; the checked
                // host itself is filtered out below, so it never lists itself.
                List candidates = IterableUtils.plus(SshConfigHelper.validHostPatterns(config, EmptyList.INSTANCE), config.getWildcardPatterns());
                ArrayList others = new ArrayList();
                Iterator it = candidates.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (!SshConfigUtils.equalsNullable((String) next, host)) {
                        others.add(next);
                    }
                }
                // Hosts whose resolved ProxyJump goes through the given host
                ArrayList jumpUsers = new ArrayList();
                Iterator it2 = others.iterator();
                while (it2.hasNext()) {
                    Object next2 = it2.next();
                    // Each remaining candidate is resolved separately, so the cost grows with the
                    // number of configured hosts; only the text in the pair's first slot is used.
                    List lines = StringUtils.split((CharSequence) SshConfigHelper.dumpResolvedConfig(paths, file, (String) next2).first, new char[]{'\n'}, 0);
                    if (!lines.isEmpty()) {
                        Iterator it3 = lines.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            // The limit of 2 keeps a value that contains spaces in one part; a
                            // line with no space gives one part and is skipped.
                            List parts = StringUtils.split(StringUtils.trim((String) it3.next()).toString(), new char[]{' '}, 2);
                            if (parts.size() != 2) {
                                parts = null;
                            }
                            if (parts != null) {
                                String key = (String) parts.get(0);
                                String value = (String) parts.get(1);
                                // A matching proxyjump line adds the candidate once and ends its
                                // scan; a non-matching one lets the scan go on to later lines.
                                if (SshConfigUtils.equalsNullable(key, "proxyjump")) {
                                    // When the value cannot be split and the result is null, the
                                    // candidate is added without comparing hops.
                                    List jumpHosts = SshConfigHelper.splitCommandArgs(value);
                                    if (jumpHosts != null) {
                                        boolean matched = false;
                                        for (Object jumpHost : jumpHosts) {
                                            String hop = (String) jumpHost;
                                            // A hop counts when it equals the host outright or
                                            // when AppUtils.extractHost of it does; e.g. host
                                            // bastion and the line proxyjump bastion give parts
                                            // [proxyjump, bastion], the hop matches and the
                                            // candidate is added.
                                            if (SshConfigUtils.equalsNullable(hop, host) || AppUtils.extractHost(hop).equals(host)) {
                                                matched = true;
                                                break;
                                            }
                                        }
                                        if (!matched) {
                                            continue;
                                        }
                                    }
                                    jumpUsers.add(next2);
                                    break;
                                }
                            }
                        }
                    }
                }
                return jumpUsers;
            }
            case 1: {
                FilesActivity filesActivity = (FilesActivity) this.primary;
                SftpEntry sftpEntry = (SftpEntry) this.secondary;
                String name = this.name;
                FileStat fileEntry = (FileStat) obj;
                fileEntry.getClass();
                // Anything that is not a regular file gets a not_a_file toast instead of a save
                // picker.
                if (fileEntry.isRegularFile()) {
                    filesActivity.pickSaveLocation(sftpEntry, name);
                } else {
                    String string = filesActivity.getString(R.string.not_a_file);
                    string.getClass();
                    SshConfigUtils.showToast(filesActivity, string);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                FilesActivity activity = (FilesActivity) this.primary;
                String directory = this.name;
                List files = (List) this.secondary;
                Pair split = (Pair) obj;
                // A null pair shows only the upload_same_name toast and opens no dialog.
                if (split == null) {
                    String message = activity.getString(R.string.upload_same_name);
                    message.getClass();
                    SshConfigUtils.showToast(activity, message);
                } else {
                    // first holds the names to upload and second those that will replace existing
                    // entries; an empty second list drops the replace paragraph and keeps the
                    // Upload label, otherwise the button reads Replace.
                    List names = (List) split.first;
                    List replaced = (List) split.second;
                    AlertDialog.Builder builderTitle = new AlertDialog.Builder(activity).setTitle(R.string.upload);
                    Object[] args = new Object[2];
                    args[0] = IoUtils.displayName(directory);
                    names.getClass();
                    args[1] = IterableUtils.joinToString(names, "\n", null, new ShellCommands((byte) 3), 30);
                    String message = activity.getString(R.string.upload_names, args);
                    String replaceText;
                    if (replaced.isEmpty()) {
                        replaceText = "";
                    } else {
                        StringBuilder sb = new StringBuilder("\n\n");
                        sb.append(activity.getString(R.string.replace_named, IterableUtils.joinToString(replaced, "\n", null, new ShellCommands((byte) 3), 30)));
                        replaceText = sb.toString();
                    }
                    AlertDialog.Builder builderSetMessage = builderTitle.setMessage(message + replaceText);
                    int positiveLabel = !replaced.isEmpty() ? R.string.replace : R.string.upload;
                    UploadConfirmListener confirmListener = new UploadConfirmListener();
                    confirmListener.activity = activity;
                    confirmListener.files = files;
                    confirmListener.names = names;
                    confirmListener.directory = directory;
                    confirmListener.replaced = replaced;
                    // The fence orders the stores into the listener before it is handed to the
                    // dialog, so the thread that runs it sees every field set.
                    VarHandle.storeStoreFence();
                    // Cancel passes a null listener, so it only dismisses the dialog.
                    builderSetMessage.setPositiveButton(positiveLabel, confirmListener).setNegativeButton(R.string.cancel, null).show();
                }
                return Unit.INSTANCE;
            }
            default: {
                // Here the roles flip: secondary is the KeysActivity, primary the old key name,
                // name the new one, and obj the key bytes.
                KeysActivity keysActivity = (KeysActivity) this.secondary;
                String newName = this.name;
                String oldName = (String) this.primary;
                byte[] bytes = (byte[]) obj;
                bytes.getClass();
                keysActivity.renameKey(oldName, newName, bytes);
                return Unit.INSTANCE;
            }
        }
    }
}
