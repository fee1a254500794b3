/*
 * All prompt instances share one static pending request: authenticate replaces it, and succeed,
 * fail, cancellation or reset remove it, so only the first answer reaches a callback.
 */
package stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's biometric prompt (android.hardware.biometrics.BiometricPrompt). A
 * prompt waits until the test calls succeed() or fail(...), and answers through the caller's
 * executor with the caller's CryptoObject (Robolectric's own shadow hands back none). A run may
 * set -Drassh.biometric=succeed so that each prompt is answered at once. Cancelling the signal
 * gives BIOMETRIC_ERROR_CANCELED, as on a device.
 */
@Implements(BiometricPrompt.class)
public class ShadowHostBiometricPrompt {
    private static final int BIOMETRIC_ERROR_CANCELED = 5;
    private static Request pending;

    private static final class Request {
        final BiometricPrompt.CryptoObject crypto;
        final Executor executor;
        final BiometricPrompt.AuthenticationCallback callback;

        Request(BiometricPrompt.CryptoObject crypto, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
            this.crypto = crypto;
            this.executor = executor;
            this.callback = callback;
        }
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback) {
        // This stub has no null checks, unlike the device's method, which throws
        // IllegalArgumentException when crypto, cancel, executor or callback is null: here a null
        // crypto is carried into the result and a null cancel fails with NullPointerException.
        Request request = new Request(crypto, executor, callback);
        synchronized (ShadowHostBiometricPrompt.class) {
            pending = request;
        }
        cancel.setOnCancelListener(() -> {
            if (take(request) != null) executor.execute(() -> callback.onAuthenticationError(BIOMETRIC_ERROR_CANCELED, "Canceled"));
        });
        if ("succeed".equals(System.getProperty("rassh.biometric"))) succeed();
    }

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        authenticate(null, cancel, executor, callback);
    }

    /** Whether a prompt is waiting for an answer. */
    public static synchronized boolean isShowing() {
        return pending != null;
    }

    /** Answers the waiting prompt as a recognised fingerprint. */
    public static void succeed() {
        Request request = take(null);
        request.executor.execute(() -> request.callback.onAuthenticationSucceeded(
                new BiometricPrompt.AuthenticationResult(request.crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** Ends the waiting prompt with an error code (BiometricPrompt.BIOMETRIC_ERROR_*). */
    public static void fail(int code, CharSequence message) {
        Request request = take(null);
        request.executor.execute(() -> request.callback.onAuthenticationError(code, message));
    }

    /** Takes the waiting request (only that one, when given). */
    private static synchronized Request take(Request only) {
        Request request = pending;
        if (request == null || (only != null && request != only)) {
            if (only == null) throw new IllegalStateException("No biometric prompt is showing");
            return null;
        }
        pending = null;
        return request;
    }

    /** Drops a prompt left waiting (HostApplication calls it at each start). */
    public static synchronized void reset() {
        pending = null;
    }
}
