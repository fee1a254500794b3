/*
 * Cleans up after a failed restore for a MainActivity, with activity and pendingFiles set
 * beforehand. Both kinds first wipe pendingFiles through BackupCrypto and then report
 * restore_failed. Kind 0 gives import_dismissed as the reason in a toast, and any other kind gives
 * import_invalidated through showMessage.
 */
package unnamed;

import android.content.Context;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;

import java.util.List;

public final class RestoreFailureTask implements Task {
	public MainActivity activity;

	public List pendingFiles;

	public final byte kind;

	public RestoreFailureTask(byte kind) {
		this.kind = kind;
	}

	@Override
	public final Object execute() {
		Unit unit = Unit.INSTANCE;
		switch (kind) {
		case 0: {
			Context context = activity;
			// Wiping comes before the message is built or shown.
			BackupCrypto.wipeAll(pendingFiles);
			SshConfigUtils.showToast(
				context,
				context.getString(
					R.string.restore_failed,
					context.getString(R.string.import_dismissed)
					)
				);
			break;
		}
		default: {
			MainActivity activity = this.activity;
			BackupCrypto.wipeAll(pendingFiles);
			SshConfigUtils.showMessage(
				activity,
				activity.getString(
					R.string.restore_failed,
					activity.getString(R.string.import_invalidated)
					)
				);
			break;
		}
		}
		return unit;
	}
}
