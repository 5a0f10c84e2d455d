/*
 * Replaces BiometricPrompt under Robolectric. authenticate only stores the crypto object, executor
 * and callback of the latest prompt, and a test calls answer later to play the sensor's reply.
 * answer clears the stored prompt before replying, so each prompt is answered at most once, and it
 * runs the reply on the prompt's own executor.
 */
package ir.garmevio.browser;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The fingerprint sensor: Robolectric's own prompt shadow answers without the CryptoObject, which a sensor hands back. */
@Implements(BiometricPrompt.class)
public class ShadowSensorPrompt {
    /**
     * Crypto object, executor and callback at indexes 0, 1 and 2, or null when no prompt is open;
     * static, so shared by every prompt instance.
     */
    private static Object[] session;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // A new authenticate replaces a prompt that was never answered.
        session = new Object[] { crypto, executor, callback };
    }

    /** Answers the open prompt, if any: a matching finger, or an error. */
    static boolean answer(boolean match) {
        Object[] open = session;
        session = null;
        if (open == null) return false;
        BiometricPrompt.AuthenticationCallback callback = (BiometricPrompt.AuthenticationCallback) open[2];
        ((Executor) open[1]).execute(() -> {
            if (!match) callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled");
            else callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, open[0]), ClassParameter.from(int.class, 2)));
        });
        return true;
    }
}
