/*
 * Reacts to a tap on a list row in one of three activities, chosen by kind, with activity set
 * beforehand. Kind 0 opens an entry in FilesActivity: a directory is listed, a symbolic link is
 * resolved through a pair of tasks, and anything else gets a file menu. Kind 1 builds a menu of
 * key actions for KeysActivity as Pair entries of string id and task, then shows it with a
 * ChoiceClickListener. Any other kind launches the ssh binary for the tapped MainActivity host.
 * Each helper's fields are written and then followed by a store fence before the helper is handed
 * on.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
	public Activity activity;
	public final byte kind;

	public ListItemClickListener(byte kind) {
		this.kind = kind;
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (kind) {
		case 0: {
			FilesActivity activity = (FilesActivity) this.activity;
			SftpEntry entry = (SftpEntry) activity.visibleEntries.get(position);
			SftpClient client = activity.getSession();
			// Taps are ignored while there is no client or no current directory.
			if (client != null) {
				String directory = activity.currentPath;
				if (directory != null) {
					String name = entry.name;
					FileStat stat = entry.attributes;
					String path = FilesActivity.joinPath(directory, name);
					// The file type bits of mode decide this, and a null mode counts as neither a
					// directory nor a link.
					if (stat.isDirectory()) {
						FilesActivity.listDirectory(activity, path, false, 6);
					} else {
						Integer mode = stat.mode;
						// symbolic link
						if (mode != null && (mode.intValue() & 0xf000) == 40960) {
							// A link goes through runTask. A client task for the path is paired
							// with a files task that receives the entry and the directory.
							ClientTask clientTask = new ClientTask((byte) 0);
							clientTask.client = client;
							clientTask.path = path;
							VarHandle.storeStoreFence();
							FilesTask filesTask = new FilesTask((byte) 1);
							filesTask.activity = activity;
							filesTask.path = path;
							filesTask.entry = entry;
							filesTask.directory = directory;
							VarHandle.storeStoreFence();
							FilesActivity.runTask(activity, clientTask, filesTask);
						} else {
							// Neither a directory nor a link; the flag tells showFileMenu whether it
							// is a regular file.
							activity.showFileMenu(entry, directory, stat.isRegularFile());
						}
					}
				}
			}
			return;
		}
		case 1: {
			KeysActivity activity = (KeysActivity) this.activity;
			// The row position indexes keyNames directly.
			String keyName = activity.keyNames.get(position);
			VaultPaths paths = activity.paths;
			// paths is read again and checked before each use, and a null value goes to
			// throwNotInitialized.
			if (paths == null) {
				SshConfigUtils.throwNotInitialized("paths");
				throw null;
			}
			// publicKeyText is null when no public key text is read. The show and share actions
			// are offered only when it is not null, and the derive task gets it as keyText so it
			// can ask before replacing it.
			String publicKeyText = KeyFiles.readPublicKey(paths.keyDir, keyName);
			// Actions are added in menu order: derive, show, share, rename and delete, and labels
			// is built in the same order, so label i belongs to actions.get(i).
			ArrayList<Pair> actions = new ArrayList<>();
			VaultPaths derivedPaths = activity.paths;
			if (derivedPaths == null) {
				SshConfigUtils.throwNotInitialized("paths");
				throw null;
			}
			// Derive is offered only when KeyFiles does not report the key as derived and the key
			// file exists as a regular file in keyDir.
			if (!KeyFiles.isDerived(derivedPaths.keyDir, keyName)) {
				VaultPaths filePaths = activity.paths;
				if (filePaths == null) {
					SshConfigUtils.throwNotInitialized("paths");
					throw null;
				}
				if (new File(filePaths.keyDir, keyName).isFile()) {
					KeyActionTask deriveTask = new KeyActionTask((byte) 0);
					deriveTask.keyText = publicKeyText;
					deriveTask.activity = activity;
					deriveTask.title = keyName;
					VarHandle.storeStoreFence();
					actions.add(new Pair(R.string.derive_public_key, deriveTask));
				}
			}
			if (publicKeyText != null) {
				KeyActionTask showTask = new KeyActionTask((byte) 1);
				showTask.activity = activity;
				// For kind 1, keyText carries the key name, which becomes the dialog title. The
				// title field carries the key text, which becomes the message.
				showTask.keyText = keyName;
				showTask.title = publicKeyText;
				VarHandle.storeStoreFence();
				actions.add(new Pair(R.string.show_public_key, showTask));
				KeyActionTask shareTask = new KeyActionTask((byte) 2);
				shareTask.keyText = publicKeyText;
				shareTask.activity = activity;
				shareTask.title = keyName;
				VarHandle.storeStoreFence();
				actions.add(new Pair(R.string.share_public_key, shareTask));
			}
			// Rename and delete are offered for every key.
			KeyDialogTask renameTask = new KeyDialogTask((byte) 0);
			renameTask.activity = activity;
			renameTask.keyName = keyName;
			VarHandle.storeStoreFence();
			actions.add(new Pair(R.string.rename, renameTask));
			KeyDialogTask deleteTask = new KeyDialogTask((byte) 1);
			deleteTask.activity = activity;
			deleteTask.keyName = keyName;
			VarHandle.storeStoreFence();
			actions.add(new Pair(R.string.delete, deleteTask));
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(keyName);
			// sizeOrDefault returns the actions list's size, so labels starts with room for one
			// label per action.
			List<String> labels = new ArrayList<>(IterableUtils.sizeOrDefault(actions));
			for (Pair pair : actions) {
				// Each pair's first value is a string resource id, turned into its label text.
				labels.add(activity.getString(((Number) pair.first).intValue()));
			}
			ChoiceClickListener listener = new ChoiceClickListener((byte) 1);
			listener.items = actions;
			VarHandle.storeStoreFence();
			builder.setItems(labels.toArray(new String[0]), listener).show();
			return;
		}
		default: {
			MainActivity activity = (MainActivity) this.activity;
			// The host's name serves as the nickname passed twice to Launch and as the last ssh
			// argument, so for a host "web" argv is defaultArgs followed by "web".
			String nickname = ((HostSettings) activity.hostEntries.get(position)).name;
			VaultPaths paths = activity.paths;
			if (paths == null) {
				SshConfigUtils.throwNotInitialized("paths");
				throw null;
			}
			String sshPath = paths.sshPath;
			// plusElement builds a new list, so the shared defaultArgs list is left unchanged.
			ArrayList argv = IterableUtils.plusElement(MainActivity.defaultArgs, nickname);
			VaultPaths rootPaths = activity.paths;
			if (rootPaths == null) {
				SshConfigUtils.throwNotInitialized("paths");
				throw null;
			}
			// The home directory path from paths is passed as the launch's user home.
			String userHome = rootPaths.home.getPath();
			activity.launch(new Launch(nickname, sshPath, argv, userHome, nickname));
			return;
		}
		}
	}
}
