/*
 * Calls VaultFiles.unlock on the activity's vault with the R.string.unlock_reason text and
 * withoutKeys. It also passes an ActivityTask of mode 2 and a BulkAction of mode 3 that carries
 * the activity, keys, service and launch. The stored cipher is passed only while state.enabled is
 * false; otherwise null goes in its place. execute returns Unit.INSTANCE.
 */
package unnamed;

import it.ixtaria.rassh.MainActivity;
import it.ixtaria.rassh.R;
import it.ixtaria.rassh.SessionService;

import java.lang.invoke.VarHandle;
import java.util.List;

import javax.crypto.Cipher;

public final class VaultUnlockTask implements Task {
    public MainActivity activity;
    public SessionService service;
    public List keys;
    public Launch launch;
    public BackgroundTask withoutKeys;
    public Cipher cipher;
    public BooleanHolder state;

    @Override
    public final Object execute() {
        MainActivity activity = this.activity;
        SessionService service = this.service;
        List keys = this.keys;
        Launch launch = this.launch;
        BackgroundTask withoutKeys = this.withoutKeys;
        Cipher cipher = this.cipher;
        BooleanHolder state = this.state;
        boolean skipCipher = state.enabled;
        Cipher fingerprintCipher = skipCipher ? null : cipher;
        Vault vault = activity.vault;
        // A missing vault ends in throwNotInitialized, followed by throw null, before unlock is
        // called.
        if (vault == null) {
            SshConfigUtils.throwNotInitialized("vault");
            throw null;
        }
        String reason = activity.getString(R.string.unlock_reason);
        reason.getClass();
        ActivityTask fail = new ActivityTask((byte) 2);
        BulkAction ok = new BulkAction((byte) 3);
        ok.third = activity;
        ok.second = keys;
        ok.fourth = service;
        ok.first = launch;
        VarHandle.storeStoreFence();
        VaultFiles.unlock(activity, vault, reason, withoutKeys, fail, null, fingerprintCipher, ok, 16);
        Unit unit = Unit.INSTANCE;
        return unit;
    }
}
