package unnamed;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;
import it.ixtaria.rassh.SessionService;

import java.lang.invoke.VarHandle;
import java.lang.ref.WeakReference;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Unlocks the vault for the activity, then runs the bulk action built here. Every field must be
 * set before unlockVault runs.
 */
public final class VaultUnlockTask implements Task {
    public MainActivity activity;
    public SessionService service;
    public List hosts;
    public Launch prompt;
    public BackgroundTask callback;
    public Cipher cipher;
    public BooleanHolder state;

    @Override
    public final Object execute() {
        MainActivity session = this.activity;
        SessionService only = this.service;
        List files = this.hosts;
        Launch session2 = this.prompt;
        BackgroundTask files2 = this.callback;
        Cipher hosts = this.cipher;
        BooleanHolder prompt = this.state;
        WeakReference reference = MainActivity.instanceRef;
        // When state.enabled is set, no cipher is passed, so unlock proceeds without one.
        boolean skipCipher = prompt.enabled;
        Cipher fingerprintCipher = skipCipher ? null : hosts;
        Vault vault = session.vault;
        if (vault == null) {
            SshConfigUtils.throwNotInitialized("vault");
            throw null;
        }
        String string = session.getString(R.string.unlock_reason);
        string.getClass();
        ActivityTask fail = new ActivityTask((byte) 2);
        BulkAction ok = new BulkAction((byte) 3);
        ok.third = session;
        ok.second = files;
        ok.fourth = only;
        ok.first = session2;
        // Makes the writes to ok visible before it is handed to unlock.
        VarHandle.storeStoreFence();
        VaultFiles.unlock(session, vault, string, files2, fail, null, fingerprintCipher, ok, 16);
        Unit unit = Unit.INSTANCE;
        return unit;
    }
}
