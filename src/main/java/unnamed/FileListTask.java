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
    public Object target;
    public String path;

    public FileListTask(byte b) {
        this.action = b;
    }

    @Override
    public final Object transform(Object obj) {
        byte b = this.action;
        switch (b) {
            case 0: {
                String str3 = this.name;
                String str4 = (String) this.primary;
                VaultPaths vaultPaths = (VaultPaths) this.secondary;
                File file = (File) obj;
                file.getClass();
                SshConfig config = SshConfigUtils.parseConfig(str3);
                List hostList = IterableUtils.plus(SshConfigHelper.validHostPatterns(config, EmptyList.INSTANCE), config.getWildcardPatterns());
                ArrayList arrayList = new ArrayList();
                Iterator it = hostList.iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    if (!SshConfigUtils.equalsNullable((String) next, str4)) {
                        arrayList.add(next);
                    }
                }
                // Hosts whose resolved ProxyJump goes through the given host
                ArrayList arrayList2 = new ArrayList();
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    Object next2 = it2.next();
                    List lines = StringUtils.split((CharSequence) SshConfigHelper.dumpResolvedConfig(vaultPaths, file, (String) next2).first, new char[]{'\n'}, 0);
                    if (!lines.isEmpty()) {
                        Iterator it3 = lines.iterator();
                        while (true) {
                            if (!it3.hasNext()) {
                                break;
                            }
                            List parts = StringUtils.split(StringUtils.trim((String) it3.next()).toString(), new char[]{' '}, 2);
                            if (parts.size() != 2) {
                                parts = null;
                            }
                            if (parts != null) {
                                String key = (String) parts.get(0);
                                String value = (String) parts.get(1);
                                if (SshConfigUtils.equalsNullable(key, "proxyjump")) {
                                    List jumpHosts = SshConfigHelper.splitCommandArgs(value);
                                    if (jumpHosts != null) {
                                        boolean matched = false;
                                        for (Object jumpHost : jumpHosts) {
                                            String str5 = (String) jumpHost;
                                            if (SshConfigUtils.equalsNullable(str5, str4) || AppUtils.extractHost(str5).equals(str4)) {
                                                matched = true;
                                                break;
                                            }
                                        }
                                        if (!matched) {
                                            continue;
                                        }
                                    }
                                    arrayList2.add(next2);
                                    break;
                                }
                            }
                        }
                    }
                }
                return arrayList2;
            }
            case 1: {
                FilesActivity filesActivity = (FilesActivity) this.primary;
                SftpEntry sftpEntry = (SftpEntry) this.secondary;
                String str6 = this.name;
                FileStat fileEntry = (FileStat) obj;
                fileEntry.getClass();
                if (fileEntry.isRegularFile()) {
                    filesActivity.openFile(sftpEntry, str6);
                } else {
                    String string = filesActivity.getString(R.string.not_a_file);
                    string.getClass();
                    SshConfigUtils.showToast(filesActivity, string);
                }
                return Unit.INSTANCE;
            }
            case 2: {
                FilesActivity filesActivity2 = (FilesActivity) this.primary;
                String str7 = this.name;
                List list3 = (List) this.secondary;
                Pair pair2 = (Pair) obj;
                if (pair2 == null) {
                    String string2 = filesActivity2.getString(R.string.upload_same_name);
                    string2.getClass();
                    SshConfigUtils.showToast(filesActivity2, string2);
                } else {
                    List list4 = (List) pair2.first;
                    List list5 = (List) pair2.second;
                    AlertDialog.Builder builderTitle = new AlertDialog.Builder(filesActivity2).setTitle(R.string.upload);
                    Object[] objArr = new Object[2];
                    objArr[0] = AppUtils.displayPath(str7);
                    list4.getClass();
                    objArr[1] = IterableUtils.joinToString(list4, "\n", null, new ShellCommands((byte) 3), 30);
                    String string3 = filesActivity2.getString(R.string.upload_names, objArr);
                    String str;
                    if (list5.isEmpty()) {
                        str = "";
                    } else {
                        StringBuilder sb = new StringBuilder("\n\n");
                        sb.append(filesActivity2.getString(R.string.replace_named, IterableUtils.joinToString(list5, "\n", null, new ShellCommands((byte) 3), 30)));
                        str = sb.toString();
                    }
                    AlertDialog.Builder builderSetMessage = builderTitle.setMessage(string3 + str);
                    int i5 = !list5.isEmpty() ? R.string.replace : R.string.upload;
                    UploadConfirmListener confirmListener = new UploadConfirmListener();
                    confirmListener.activity = filesActivity2;
                    confirmListener.files = list3;
                    confirmListener.names = list4;
                    confirmListener.directory = str7;
                    confirmListener.replaced = list5;
                    VarHandle.storeStoreFence();
                    builderSetMessage.setPositiveButton(i5, confirmListener).setNegativeButton(R.string.cancel, null).show();
                }
                return Unit.INSTANCE;
            }
            default: {
                // DialogClickHandler sets secondary and primary as target and path
                if (target != null) {
                    secondary = target;
                    primary = path;
                }
                KeysActivity keysActivity = (KeysActivity) this.secondary;
                String str = this.name;
                String str2 = (String) this.primary;
                byte[] bytes = (byte[]) obj;
                bytes.getClass();
                keysActivity.saveKey(str, str2, bytes);
                return Unit.INSTANCE;
            }
        }
    }
}
