/*
 * Runs one public key action for a KeysActivity, chosen by kind. The fields activity, keyText and
 * title must be set before execute, and their meaning shifts by kind: for kinds 0 and 2 keyText is
 * the public key text and title the key name, while for kind 1 they are swapped by the caller.
 * Kind 0 either derives at once or asks first through a dialog whose KeyDialogClickListener
 * derives on the replace button. Kind 1 shows the key with a copy button, and the other kind hands
 * it to a share chooser. Every kind returns Unit.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.R;

import java.lang.invoke.VarHandle;

/**
 * Kind 0 derives the public key, kind 1 shows the public key, and any other kind shares it.
 */
public final class KeyActionTask implements Task {
	public KeysActivity activity;

	public String keyText;

	public String title;

	public final byte kind;

	public KeyActionTask(byte kind) {
		this.kind = kind;
	}

	@Override
	public final Object execute() {
		Unit unit = Unit.INSTANCE;
		switch (kind) {
		case 0: {
			String keyText = this.keyText;
			KeysActivity activity = this.activity;
			String title = this.title;
			// Without existing public key text, the public key is derived directly. Otherwise the user
			// must confirm the replacement first.
			if (keyText == null) {
				activity.derivePublicKey(title);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage(activity.getString(R.string.replace_public_key, title));
				KeyDialogClickListener listener = new KeyDialogClickListener((byte) 0);
				listener.activity = activity;
				listener.keyName = title;
				// The fence publishes the listener's fields before the dialog holds it.
				VarHandle.storeStoreFence();
				builder.setPositiveButton(R.string.replace, listener).setNegativeButton(R.string.cancel, null).show();
			}
			return unit;
		}
		case 1: {
			KeysActivity activity = this.activity;
			String keyText = this.keyText;
			String title = this.title;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(keyText).setMessage(title);
			ActionClickListener listener = new ActionClickListener((byte) 2);
			listener.activity = activity;
			listener.keyText = keyText;
			listener.title = title;
			VarHandle.storeStoreFence();
			// The copy button goes to an ActionClickListener of kind 2 that carries the same key
			// name and key text.
			TextView message = builder.setPositiveButton(R.string.copy, listener)
				.setNegativeButton(android.R.string.ok, null).show().findViewById(android.R.id.message);
			// The message view may be absent from the shown dialog, and only then is making it
			// selectable skipped.
			if (message != null) {
				message.setTextIsSelectable(true);
			}
			return unit;
		}
		default: {
			String message = this.keyText;
			Context context = this.activity;
			String chooserTitle = this.title;
			Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(
				Intent.EXTRA_TEXT, message
				);
			// With no app able to take ACTION_SEND, startActivity throws
			// ActivityNotFoundException, and a no_share toast appears instead.
			try {
				context.startActivity(Intent.createChooser(intent, chooserTitle));
			} catch (ActivityNotFoundException e) {
				SshConfigUtils.showToast(context, context.getString(R.string.no_share));
			}
			return unit;
		}
		}
	}
}
