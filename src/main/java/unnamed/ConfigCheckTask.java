package unnamed;

import android.app.AlertDialog;

import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.R;

import java.util.Collection;
import java.util.List;

/**
 * Runs on the UI thread after a host check. Only one outcome applies, in this order: config
 * failure toast, result dialog, rename prompt, or connect.
 */
public final class ConfigCheckTask implements Runnable {
	public HostActivity activity;
	public String address;
	public String host;
	public String user;
	public String label;
	public Regex renameList;
	public Regex keyError;
	public Regex configError;

	@Override
    public final void run() {
		var activity = this.activity;
		var configResult = this.configError;
		var keyResult = this.keyError;
		var preparedChecks = this.renameList;
		var address0 = this.address;
		var host0 = this.host;
		var user0 = this.user;
		var label0 = this.label;
		// busy is cleared even when the activity is already destroyed.
		activity.busy = false;
		if (activity.isDestroyed()) return;
		var bar = activity.getActionBar();
		if (bar != null) bar.setSubtitle(null);
		var configFailure = configResult.value;
		if (configFailure != null) {
			KotlinUtils.showToast(activity, activity.getString(R.string.config_check_failed, configFailure));
			return;
		}
		var keyList = keyResult.value;
		if (keyList != null) {
			var result = (Pair)keyList;
			var message = SshConfigHelper.describeConfigResult(activity, result);
			new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return;
		}
		var inactiveKeys = preparedChecks.value;
		// renameList's value must be a non-null collection here. A non-empty one asks for
		// confirmation instead of connecting.
		if (!((Collection<?>)inactiveKeys).isEmpty()) {
			var list = (List<String>)inactiveKeys;
			var message = activity.getString(R.string.jump_rename,
					address0, SshConfigHelper.formatHostList(activity, list));
			var listener = new GoToClickListener((byte) 1);
			listener.third = activity;
			listener.first = host0;
			listener.second = user0;
			listener.fourth = label0;
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(R.string.rename, listener)
					.setNegativeButton(R.string.cancel, null)
					.show();
			return;
		}
		activity.connect(host0, user0, label0);
	}
}
