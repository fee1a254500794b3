/*
 * Handles the positive button of a dialog about a named key in a KeysActivity, with activity and
 * keyName set beforehand. For deletion, the vault entry is removed first, and only if the vault
 * lists the name. A vault IOException shows a toast and returns before any file is touched. After
 * that, the key file and each suffixed companion file from KeyFiles.suffixesOf are deleted from
 * keyDir, and the list reloads unless the activity is destroyed.
 */
package unnamed;

import android.content.DialogInterface;

import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

import java.io.File;
import java.io.IOException;

/**
 * Kind 0 derives the named key's public key. Any other kind deletes it from the vault and from disk.
 */
public final class KeyDialogClickListener implements DialogInterface.OnClickListener {
	public KeysActivity activity;

	public String keyName;

	public final byte kind;

	public KeyDialogClickListener(byte kind) {
		this.kind = kind;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (kind) {
		case 0: {
			activity.derivePublicKey(keyName);
			return;
		}
		default: {
			KeysActivity activity = this.activity;
			String keyName = this.keyName;
			if (activity.vaultKeyNames().contains(keyName)) {
				try {
					// makes the IOException catch legal
					if (false) {
						throw (IOException) null;
					}
					Vault vault = activity.vault;
					if (vault == null) {
						// A null vault is reported through throwNotInitialized, so removeKey is
						// never called on null.
						SshConfigUtils.throwNotInitialized("vault");
						throw null;
					}
					vault.removeKey(keyName);
				} catch (IOException e) {
					SshConfigUtils.showToast(activity, activity.getString(R.string.vault_error, e.getMessage()));
					return;
				}
			}
			VaultPaths paths = activity.paths;
			if (paths == null) {
				SshConfigUtils.throwNotInitialized("paths");
				throw null;
			}
			// The result of delete is ignored, so a file that is already gone is not an error.
			new File(paths.keyDir, keyName).delete();
			for (String suffix : KeyFiles.suffixesOf(keyName, activity.keyNames)) {
				VaultPaths suffixPaths = activity.paths;
				if (suffixPaths == null) {
					SshConfigUtils.throwNotInitialized("paths");
					throw null;
				}
				new File(suffixPaths.keyDir, keyName + suffix).delete();
			}
			// A destroyed activity is not refreshed.
			if (!activity.isDestroyed()) {
				activity.reload();
			}
			return;
		}
		}
	}
}
