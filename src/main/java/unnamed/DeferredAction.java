/*
 * A task whose execute does one of five actions on its untyped target, chosen by kind: 0 wipes a
 * list through BackupCrypto, 1 returns the target's iterator, 2 marks a KeysActivity not busy and
 * done, 3 closes a TerminalActivity's session, and any other passes FALSE to a Transformer. Target
 * must be set to the type the kind casts to, or execute throws ClassCastException.
 */
package unnamed;

import it.ixtaria.rassh.KeysActivity;
import it.ixtaria.rassh.TerminalActivity;

import java.util.List;

public final class DeferredAction implements Task {
	public Object target;
	public final byte kind;

	public DeferredAction(byte kind) {
		this.kind = kind;
	}

	@Override
	public final Object execute() {
		Unit unit = Unit.INSTANCE;
		Object target = this.target;
		switch (kind) {
		case 0:
			BackupCrypto.wipeAll((List) target);
			return unit;
		case 1:
			return ((Iterable) target).iterator();
		case 2: {
			KeysActivity activity = (KeysActivity) target;
			activity.busy = false;
			activity.done = true;
			return unit;
		}
		case 3: {
			TerminalActivity activity = (TerminalActivity) target;
			activity.closeSession();
			return unit;
		}
		default:
			((Transformer) target).transform(Boolean.FALSE);
			return unit;
		}
	}
}
