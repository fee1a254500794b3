/*
 * A Runnable whose run does one of six jobs on target with argument, chosen by kind. Both fields
 * must hold the types that kind casts to. Kinds 0 to 3 act on activities: deleting an empty
 * document at a Uri, listing a directory again, refreshing host option default labels, and showing
 * a host key error. Kind 4 writes bytes to a session's pty, and the remaining kind shows stray
 * processes for a MainActivity.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import it.ixtaria.rassh.FilesActivity;
import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskRunnable implements Runnable {
	public Object target;
	public Object argument;
	public final byte kind;

	public TaskRunnable(byte kind) {
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (kind) {
		case 0: {
			FilesActivity activity = (FilesActivity) target;
			Uri uri = (Uri) argument;
			// Only an empty document is deleted, so one that holds data is kept.
			if (SshConfigUtils.isEmptyDocument(activity, uri)) {
				SshConfigUtils.deleteDocument(activity, uri);
			}
			return;
		}
		case 1: {
			FilesActivity activity = (FilesActivity) target;
			String path = (String) argument;
			// Work for a destroyed activity is dropped.
			if (!activity.isDestroyed()) {
				FilesActivity.listDirectory(activity, path, false, 6);
			}
			return;
		}
		case 2: {
			HostActivity activity = (HostActivity) target;
			Map defaults = (Map) argument;
			if (!activity.isDestroyed()) {
				// index pairs each HostOptions key with choiceLists and spinners by position. A
				// negative i means the int counter overflowed, which is reported.
				int index = 0;
				for (Object option : HostOptions.keys) {
					int i = index++;
					if (i < 0) {
						SshConfigUtils.throwIndexOverflow();
						throw null;
					}
					String value = (String) defaults.get(option);
					// Options with no default value keep their current label.
					if (value != null) {
						List choiceValues = (List) activity.choiceLists.get(i);
						// Entry 0 of each choice list is the default label, so a default of "yes"
						// turns it into the choice_default_value text holding "yes".
						choiceValues.set(0, activity.getString(R.string.choice_default_value, value));
						Spinner spinner = (Spinner) activity.spinners.get(i);
						// notifyDataSetChanged makes the spinner redraw the changed label.
						SpinnerAdapter adapter = spinner.getAdapter();
						((ArrayAdapter) adapter).notifyDataSetChanged();
					}
				}
			}
			return;
		}
		case 3: {
			Activity activity = (Activity) target;
			IOException ioException = (IOException) argument;
			SshConfigUtils.showMessage(
				activity,
				activity.getString(R.string.host_key_failed, ioException.getMessage())
				);
			return;
		}
		case 4: {
			SshSession session = (SshSession) target;
			AtomicInteger queuedBytes = session.queuedBytes;
			byte[] data = (byte[]) argument;
			try {
				// Bytes are not written once the pty is closed, but they are still taken off the
				// count below.
				if (!session.ptyClosed) {
					session.ptyOut.write(data);
				}
			} catch (IOException e) {
				// write errors are ignored
			} finally {
				// Because this runs in finally, the length is subtracted from queuedBytes on every
				// path, including a failed or skipped write. For example, a single 512-byte chunk
				// brings a count of 512 back to 0.
				queuedBytes.addAndGet(-data.length);
			}
			return;
		}
		default: {
			MainActivity activity = (MainActivity) target;
			VaultUnlockTask unlockTask = (VaultUnlockTask) argument;
			// Stray processes are shown only for an activity that is neither destroyed nor
			// finishing.
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				SshConfigUtils.showStrayProcesses(activity, unlockTask);
			}
			return;
		}
		}
	}
}
