/*
 * Applies the result of a host configuration check on the UI thread, using three result holders
 * filled before it runs. It shows a toast, a dialog or a rename prompt, or saves the
 * configuration.
 */
package unnamed;

import android.app.AlertDialog;

import it.ixtaria.rassh.HostActivity;
import it.ixtaria.rassh.R;

import java.util.Collection;
import java.util.List;

/**
 * Runs on the UI thread after a host check. Only one outcome applies, in this order: config
 * failure toast, result dialog, rename prompt, or save.
 */
public final class ConfigCheckTask implements Runnable {
	public HostActivity activity;
	public String alias;
	public String baseline;
	public String newConfig;
	public String oldAlias;
	public Regex jumpUsers;
	public Regex refusal;
	public Regex failure;

	@Override
    public final void run() {
		var activity = this.activity;
		var failureResult = this.failure;
		var refusalResult = this.refusal;
		var jumpUsersResult = this.jumpUsers;
		var alias = this.alias;
		var baseline = this.baseline;
		var newConfig = this.newConfig;
		var oldAlias = this.oldAlias;
		// busy is cleared before the destroyed check, so the flag resets even when the activity is
		// gone.
		activity.busy = false;
		if (activity.isDestroyed()) return;
		var bar = activity.getActionBar();
		// Removes the subtitle shown while the check was running.
		if (bar != null) bar.setSubtitle(null);
		var configFailure = failureResult.value;
		if (configFailure != null) {
			KotlinUtils.showToast(activity, activity.getString(R.string.config_check_failed, configFailure));
			return;
		}
		var refused = refusalResult.value;
		if (refused != null) {
			// A refusal is a Pair, which describeConfigResult turns into the dialog text.
			var result = (Pair)refused;
			var message = SshConfigHelper.describeConfigResult(activity, result);
			new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
			return;
		}
		var hostsJumping = jumpUsersResult.value;
		// jumpUsers's value must be a non-null collection here. A non-empty one asks for
		// confirmation instead of saving.
		if (!((Collection<?>)hostsJumping).isEmpty()) {
			var list = (List<String>)hostsJumping;
			var message = activity.getString(R.string.jump_rename,
					alias, SshConfigHelper.formatHostList(activity, list));
			// The Rename button hands the baseline, the new config and the old alias to the
			// listener; Cancel only closes the dialog, leaving the configuration unsaved.
			var listener = new GoToClickListener((byte) 1);
			listener.editor = activity;
			listener.baseline = baseline;
			listener.newConfig = newConfig;
			listener.oldAlias = oldAlias;
			new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(R.string.rename, listener)
					.setNegativeButton(R.string.cancel, null)
					.show();
			return;
		}
		// Reached only with no failure, no refusal and an empty list of jump users.
		activity.saveConfig(baseline, newConfig, oldAlias);
	}
}
