package unnamed;

import android.app.Activity;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

import it.ixtaria.rassh.R;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Handles the result of a biometric prompt. Cancels go to onFallback, failures to onUser, and a
 * decrypted key to onDecrypted.
 */
public final class BiometricUnlockCallback extends BiometricPrompt.AuthenticationCallback {
    public final Activity activity;
    public final Transformer onDecrypted;
    public final Task onFallback;
    public final Task onUser;
    public final BooleanHolder state;
    public final Vault vault;

    public BiometricUnlockCallback(Vault vault, Activity activity, BooleanHolder state, Transformer onDecrypted, Task onUser, Task onFallback) {
        this.vault = vault;
        this.activity = activity;
        this.state = state;
        this.onDecrypted = onDecrypted;
        this.onUser = onUser;
        this.onFallback = onFallback;
    }

    @Override
    public final void onAuthenticationError(int i, CharSequence charSequence) {
        charSequence.getClass();
        BooleanHolder booleanHolder = this.state;
        // Error codes 5 (CANCELED) and 10 (USER_CANCELED) skip the toast and go to the fallback
        // path.
        if (i == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || i == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
            VaultFiles.finishAuth(booleanHolder, this.onFallback);
            return;
        }
        String sequence = charSequence.toString();
        Activity currentActivity = this.activity;
        // Any other error is shown to the user before onUser runs.
        SshConfigUtils.showToast(currentActivity, sequence);
        VaultFiles.finishAuth(booleanHolder, this.onUser);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        Context context = this.activity;
        authenticationResult.getClass();
        BiometricPrompt.CryptoObject cryptoObject = authenticationResult.getCryptoObject();
        Task task = this.onUser;
        BooleanHolder booleanHolder = this.state;
        // Success without a CryptoObject or Cipher cannot unwrap the key, so it falls through to
        // onUser.
        if (cryptoObject != null) {
            Cipher cipher = cryptoObject.getCipher();
            if (cipher != null) {
                byte[] unwrapKey;
                try {
                    // The vault may throw IOException without declaring it.
                    if (false) {
                        throw (IOException) null;
                    }
                    unwrapKey = this.vault.unwrapKey(cipher);
                } catch (GeneralSecurityException e) {
                    String string = context.getString(R.string.vault_error, e.getMessage());
                    string.getClass();
                    SshConfigUtils.showToast(context, string);
                    VaultFiles.finishAuth(booleanHolder, task);
                    return;
                } catch (IOException e) {
                    String string = context.getString(R.string.vault_error, e.getMessage());
                    string.getClass();
                    SshConfigUtils.showToast(context, string);
                    VaultFiles.finishAuth(booleanHolder, task);
                    return;
                } catch (ProviderException e) {
                    String string = context.getString(R.string.vault_error, e.getMessage());
                    string.getClass();
                    SshConfigUtils.showToast(context, string);
                    VaultFiles.finishAuth(booleanHolder, task);
                    return;
                }
                // Set before the consumer runs, so the state is already marked enabled while
                // onDecrypted uses the key.
                booleanHolder.enabled = true;
                try {
                    this.onDecrypted.transform(unwrapKey);
                } finally {
                    // The key bytes are zeroed once onDecrypted returns or throws. A consumer has
                    // to copy them if it needs them later.
                    Arrays.fill(unwrapKey, 0, unwrapKey.length, (byte) 0);
                }
                return;
            }
        }
        VaultFiles.finishAuth(booleanHolder, task);
    }
}
