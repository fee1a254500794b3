/*
 * Receives the outcome of a biometric prompt and routes it to one of three callbacks given at
 * construction. A cancel by the system or by the user ends the attempt through
 * VaultFiles.finishAuth with onCancel. Any other error shows its text as a toast and finishes with
 * onError. On success the prompt's Cipher unwraps the vault key. A security, I/O or provider
 * failure there shows a vault_error toast and finishes with onError. Otherwise state.enabled is
 * set and onDecrypted receives the key bytes, which are zeroed once it returns.
 */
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
 * Handles the result of a biometric prompt. Cancels go to onCancel, failures to onError, and a
 * decrypted key to onDecrypted.
 */
public final class BiometricUnlockCallback extends BiometricPrompt.AuthenticationCallback {
    public final Activity activity;
    public final Transformer onDecrypted;
    public final Task onCancel;
    public final Task onError;
    /**
     * Shared flag passed to VaultFiles.finishAuth on each cancel or failure path; the success path
     * sets its enabled field instead and never calls finishAuth.
     */
    public final BooleanHolder state;
    public final Vault vault;

    public BiometricUnlockCallback(Vault vault, Activity activity, BooleanHolder state, Transformer onDecrypted, Task onError, Task onCancel) {
        this.vault = vault;
        this.activity = activity;
        this.state = state;
        this.onDecrypted = onDecrypted;
        this.onError = onError;
        this.onCancel = onCancel;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        // Throws NullPointerException at once if errString is null.
        errString.getClass();
        BooleanHolder state = this.state;
        // Both cancel codes count as a cancel, so no toast is shown for them.
        if (errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED || errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
            VaultFiles.finishAuth(state, this.onCancel);
            return;
        }
        String message = errString.toString();
        Activity currentActivity = this.activity;
        // Any other error is shown to the user before onError runs.
        SshConfigUtils.showToast(currentActivity, message);
        VaultFiles.finishAuth(state, this.onError);
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        Context context = this.activity;
        result.getClass();
        BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
        // onError is the task used by every failure path below, including a success that carries
        // no usable Cipher.
        Task task = this.onError;
        BooleanHolder state = this.state;
        // Success without a CryptoObject or Cipher cannot unwrap the key, so it falls through to
        // onError.
        if (cryptoObject != null) {
            Cipher cipher = cryptoObject.getCipher();
            if (cipher != null) {
                byte[] secret;
                try {
                    // The vault may throw IOException without declaring it.
                    if (false) {
                        throw (IOException) null;
                    }
                    // unwrapKey returns the key bytes recovered with the Cipher that the prompt
                    // authenticated.
                    secret = this.vault.unwrapKey(cipher);
                } catch (GeneralSecurityException e) {
                    // All three catch blocks do the same work: toast the exception message inside
                    // vault_error, then finish with onError.
                    String message = context.getString(R.string.vault_error, e.getMessage());
                    message.getClass();
                    SshConfigUtils.showToast(context, message);
                    VaultFiles.finishAuth(state, task);
                    return;
                } catch (IOException e) {
                    String message = context.getString(R.string.vault_error, e.getMessage());
                    message.getClass();
                    SshConfigUtils.showToast(context, message);
                    VaultFiles.finishAuth(state, task);
                    return;
                } catch (ProviderException e) {
                    String message = context.getString(R.string.vault_error, e.getMessage());
                    message.getClass();
                    SshConfigUtils.showToast(context, message);
                    VaultFiles.finishAuth(state, task);
                    return;
                }
                // Set before onDecrypted runs, so the flag is already on while the key is being
                // used.
                state.enabled = true;
                try {
                    this.onDecrypted.transform(secret);
                } finally {
                    // Runs even if onDecrypted throws, so onDecrypted must copy the bytes if it
                    // needs them after returning.
                    Arrays.fill(secret, 0, secret.length, (byte) 0);
                }
                return;
            }
        }
        VaultFiles.finishAuth(state, task);
    }
}
