/*
 * Handles a host's popup menu by acting on the chosen item id. One item opens the host screen, and
 * two items run HostListTask kind 1 or kind 0 through the activity's runTask. Another item starts
 * the same kind 1 task on a background thread when the activity is not busy. A further item
 * launches an sftp session to the host. Every click, even an unmatched id, returns true, so the
 * menu always treats it as handled.
 */
package unnamed;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;
import java.util.ArrayList;

public final class HostMenuListener implements PopupMenu.OnMenuItemClickListener {
    public MainActivity activity;
    public String host;

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        MainActivity mainActivity = this.activity;
        String host = this.host;
        int itemId = menuItem.getItemId();
        // Item 5 skips every other branch and opens HostActivity with the host name as an extra.
        if (itemId != 5) {
            if (itemId != 6) {
                if (itemId == 7) {
                    HostListTask jumpCheck = new HostListTask((byte) 1);
                    jumpCheck.activity = mainActivity;
                    jumpCheck.name = host;
                    VarHandle.storeStoreFence();
                    mainActivity.runTask(jumpCheck);
                    return true;
                }
                if (itemId == 8) {
                    HostListTask about = new HostListTask((byte) 0);
                    about.activity = mainActivity;
                    about.name = host;
                    VarHandle.storeStoreFence();
                    mainActivity.runTask(about);
                    return true;
                }
                if (itemId == 11) {
                    // Item 11 builds a launch titled with the host name and starting in the home
                    // directory.
                    String title = mainActivity.getString(R.string.files_title, host);
                    title.getClass();
                    VaultPaths vaultPaths = mainActivity.paths;
                    if (vaultPaths == null) {
                        SshConfigUtils.throwNotInitialized("paths");
                        throw null;
                    }
                    String sshPath = vaultPaths.sshPath;
                    // The arguments are the shared base, option and files argument lists followed
                    // by "-s host sftp", which asks ssh for the sftp subsystem on that host.
                    ArrayList args = IterableUtils.plus(IterableUtils.plus(IterableUtils.plus(MainActivity.BASE_ARGS, MainActivity.OPTION_ARGS), MainActivity.FILES_ARGS), SshConfigUtils.listOf(new String[]{"-s", host, "sftp"}));
                    VaultPaths vaultPaths2 = mainActivity.paths;
                    if (vaultPaths2 == null) {
                        SshConfigUtils.throwNotInitialized("paths");
                        throw null;
                    }
                    String path = vaultPaths2.home.getPath();
                    path.getClass();
                    mainActivity.launch(new Launch(title, sshPath, args, path, null));
                    return true;
                }
            } else if (!mainActivity.busy) {
                mainActivity.busy = true;
                View view = mainActivity.list;
                if (view == null) {
                    SshConfigUtils.throwNotInitialized("list");
                    throw null;
                }
                // The progress indicator is posted to run 500 ms later, not shown at once.
                view.postDelayed(mainActivity.progressRunnable, 500L);
                HostListTask jumpCheckTask = new HostListTask((byte) 1);
                jumpCheckTask.activity = mainActivity;
                jumpCheckTask.name = host;
                VarHandle.storeStoreFence();
                // The check runs on a thread named "check-jumps" rather than on the UI thread.
                IoUtils.startThread("check-jumps", jumpCheckTask, 23);
                return true;
            }
            return true;
        }
        mainActivity.startActivity(new Intent(mainActivity, HostActivity.class).putExtra("it.ixtaria.rassh.HOST", host));
        return true;
    }
}
