/*
 * Keeps per-user signing keys in the Android keystore that sign caller-supplied payloads only
 * after a strong biometric check, and answers Capacitor plugin calls with the outcome. An "enroll"
 * request through sign creates a new key, records its id as pending and signs with it. commit then
 * makes the pending id the current one and deletes the previous key. A "login" request signs only
 * with the current key, and forget deletes a key. Keystore aliases and preference entries are
 * named from a hash of the user id, so users on one device never share entries.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.atomic.AtomicBoolean;

public final class GarmevioBiometricAuth {
    /**
     * Process-wide flag: sign takes it with compareAndSet so only one signing flow runs at a time,
     * and its error handlers and prompt callbacks set it back to false.
     */
    private static final AtomicBoolean busy = new AtomicBoolean(false);

    private static boolean validId(String value) {
        // Accepts only lowercase version-4 UUID strings, and null fails. Both caller-supplied ids
        // and stored ids pass through this before they become part of a keystore alias.
        return value != null && value.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    }

    private static SharedPreferences prefs(Context context) {
        // For each user base, this file holds the current key id under the base itself and the not
        // yet committed id under base + ".pending".
        return context.getSharedPreferences("garmevio_biometric_v1", Context.MODE_PRIVATE);
    }

    // Per-user key alias prefix derived from a SHA-256 hash of the user id.
    private static String prefix(String userId) throws Exception {
        byte[] source = MessageDigest.getInstance("SHA-256").digest(userId.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder("garmevio.biometric.");
        // Masking with 255 keeps a negative byte such as -1 as "ff" rather than a sign-extended
        // value, so the suffix is always 64 hex characters.
        for (byte item : source) out.append(String.format("%02x", item & 255));
        return out.toString();
    }

    private static KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null initialises the AndroidKeyStore, which must happen before any alias
        // lookup.
        store.load(null);
        return store;
    }

    private static boolean available(Context context) {
        // BiometricPrompt needs API 28, so older devices report unavailable. API 30+ asks for
        // strong biometrics, and API 28–29 requires fingerprint hardware with at least one
        // enrolled fingerprint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager manager = context.getSystemService(BiometricManager.class);
            return manager != null && manager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        }
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    public static void status(Context context, String userId, PluginCall call) {
        try {
            // A null stored id fails validId, so keyId is omitted. The id is also omitted when the
            // keystore no longer has its alias.
            String keyId = prefs(context).getString(prefix(userId), null);
            JSObject result = new JSObject();
            result.put("available", available(context));
            if (validId(keyId) && keys().containsAlias(prefix(userId) + "." + keyId)) result.put("keyId", keyId);
            call.resolve(result);
        } catch (Exception error) {
            call.reject("بررسی اثر انگشت دستگاه انجام نشد.", "BIOMETRIC_UNAVAILABLE");
        }
    }

    public static void sign(Context context, Activity activity, String userId, PluginCall call) {
        if (!available(context)) {
            call.reject("اثر انگشت امن روی این دستگاه آماده نیست؛ آن را در تنظیمات گوشی فعال کن.", "BIOMETRIC_UNAVAILABLE");
            return;
        }
        // Example of an accepted payload start for operation "login": "GARMEVIO-BIOMETRIC-V1\n" +
        // userId + "\nlogin\n" + keyId + "\n", followed by any text within the 1024-char limit.
        String keyId = call.getString("keyId"), payload = call.getString("payload"), operation = call.getString("operation");
        // The payload must be at most 1024 chars and begin with "GARMEVIO-BIOMETRIC-V1", userId,
        // operation and keyId, one per line. This binds the signature to this user, action and
        // key.
        if (!validId(keyId) || payload == null || payload.length() > 1024 ||
            !("login".equals(operation) || "enroll".equals(operation)) || !payload.startsWith("GARMEVIO-BIOMETRIC-V1\n" + userId + "\n" + operation + "\n" + keyId + "\n")) {
            call.reject("درخواست اثر انگشت نامعتبر است.", "BIOMETRIC_INVALID_REQUEST");
            return;
        }
        // Checked only after validation, so an invalid request never takes the flag. From here on,
        // each exit must clear it.
        if (!busy.compareAndSet(false, true)) { call.reject("تأیید دیگری در حال اجراست.", "BIOMETRIC_BUSY"); return; }
        try {
            String base = prefix(userId), alias = base + "." + keyId;
            KeyStore store = keys();
            if ("enroll".equals(operation)) {
                // Drop a previous uncommitted key before creating a new pending one.
                String pending = prefs(context).getString(base + ".pending", null);
                // The pending key is deleted only when it is not also the current key, so a
                // committed key survives a repeated enrollment.
                if (validId(pending) && !pending.equals(prefs(context).getString(base, null))) store.deleteEntry(base + "." + pending);
                if (store.containsAlias(alias)) throw new Exception("Duplicate enrollment");
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                // P-256 EC key used for signing with SHA-256. It needs user authentication and
                // becomes invalid when a new biometric is enrolled on the device.
                KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(true).setInvalidatedByBiometricEnrollment(true);
                // Timeout 0 with strong biometrics means each signature needs its own prompt.
                // Before API 30, a validity of -1 gives the same per-use behaviour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) spec.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
                else spec.setUserAuthenticationValidityDurationSeconds(-1);
                // commit() writes synchronously, so the pending id is stored before the prompt
                // appears, and a later enroll or commit can find it.
                generator.initialize(spec.build()); generator.generateKeyPair(); prefs(context).edit().putString(base + ".pending", keyId).commit();
            } else if (!keyId.equals(prefs(context).getString(base, null))) throw new Exception("Unregistered key");
            Signature signature = Signature.getInstance("SHA256withECDSA");
            // The Signature is initialised before the prompt because a per-use key can only sign
            // through the CryptoObject that the prompt authorises.
            signature.initSign((PrivateKey) store.getKey(alias, null));
            // The public key is read now and returned with the signature, so an enrollment result
            // carries what is needed to verify later logins.
            String publicKey = Base64.encodeToString(store.getCertificate(alias).getPublicKey().getEncoded(), Base64.NO_WRAP);
            // The prompt is built and shown on the UI thread. The main executor also delivers its
            // callbacks there.
            activity.runOnUiThread(() -> {
                try {
                    BiometricPrompt.Builder builder = new BiometricPrompt.Builder(activity)
                        .setTitle("ورود با اثر انگشت").setSubtitle("تأیید امن حساب روی همین دستگاه")
                        .setNegativeButton("انصراف", activity.getMainExecutor(), (dialog, item) -> { busy.set(false); call.reject("تأیید اثر انگشت لغو شد.", "BIOMETRIC_CANCELLED"); });
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    builder.build().authenticate(new BiometricPrompt.CryptoObject(signature), new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            try {
                                // The signature is taken from the authentication result. Without
                                // it, the key was never unlocked.
                                Signature used = result.getCryptoObject() == null ? null : result.getCryptoObject().getSignature();
                                if (used == null) throw new Exception("Missing crypto proof");
                                // The signed bytes are exactly the UTF-8 payload that passed the
                                // prefix check.
                                used.update(payload.getBytes(StandardCharsets.UTF_8));
                                JSObject output = new JSObject(); output.put("signature", Base64.encodeToString(used.sign(), Base64.NO_WRAP)); output.put("publicKey", publicKey); call.resolve(output);
                            } catch (Exception error) { call.reject("امضای امن دستگاه انجام نشد؛ دوباره تلاش کن.", "BIOMETRIC_SIGNATURE_FAILED"); }
                            finally { busy.set(false); }
                        }
                        // Covers user cancellation, lockout and other prompt errors with a single
                        // rejection code.
                        @Override public void onAuthenticationError(int code, CharSequence message) { busy.set(false); call.reject("تأیید اثر انگشت انجام نشد؛ دوباره تلاش کن یا با موبایل و گوگل وارد شو.", "BIOMETRIC_CANCELLED"); }
                    });
                } catch (Exception error) { busy.set(false); call.reject("اثر انگشت در دسترس نیست.", "BIOMETRIC_UNAVAILABLE"); }
            });
        } catch (Exception error) { busy.set(false); call.reject("کلید امن اثر انگشت در دسترس نیست؛ با موبایل یا گوگل وارد شو و دوباره فعالش کن.", "BIOMETRIC_KEY_UNAVAILABLE"); }
    }

    /**
     * Example: with current A and pending B, it stores B as current, removes the pending entry and
     * then deletes key A. The old key is deleted only after the preference write succeeds, so a
     * failed write leaves A usable.
     */
    public static void commit(Context context, String userId, PluginCall call) {
        try {
            String keyId = call.getString("keyId"), base = prefix(userId);
            // The key id must match the stored pending id, and its keystore entry must exist.
            if (!validId(keyId) || !keyId.equals(prefs(context).getString(base + ".pending", null)) || !keys().containsAlias(base + "." + keyId)) throw new Exception("No pending key");
            String current = prefs(context).getString(base, null);
            if (!prefs(context).edit().putString(base, keyId).remove(base + ".pending").commit()) throw new Exception("Persistence failed");
            if (validId(current) && !current.equals(keyId)) keys().deleteEntry(base + "." + current);
            call.resolve();
        } catch (Exception error) { call.reject("ذخیره کلید دستگاه کامل نشد؛ دوباره فعال کن.", "BIOMETRIC_KEY_UNAVAILABLE"); }
    }

    /**
     * Deletes the keystore entry for any well-formed id, but clears the current pointer only when
     * that id is the current one. The pending entry is left untouched.
     */
    public static void forget(Context context, String userId, PluginCall call) {
        try {
            String base = prefix(userId), keyId = call.getString("keyId");
            if (!validId(keyId)) throw new Exception("Invalid key");
            keys().deleteEntry(base + "." + keyId); if (keyId.equals(prefs(context).getString(base, null))) prefs(context).edit().remove(base).commit(); call.resolve();
        } catch (Exception error) { call.reject("حذف کلید دستگاه انجام نشد.", "BIOMETRIC_KEY_UNAVAILABLE"); }
    }
}
