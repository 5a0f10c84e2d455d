/*
 * Robolectric tests of the GarmevioInstallation plugin's identity features: the per-device
 * installation secret, and the migration of legacy credentials stored under another package name.
 * They also cover attestation signing with a one-off key, and biometric key enrollment, commit,
 * signing and removal. Setup registers an AndroidKeyStore provider from devicekeystore when none
 * is present, so keys can be generated off-device. It then launches MainActivity and fixes
 * ANDROID_ID. Biometric prompts are answered through ShadowSensorPrompt, and sensor availability
 * is set through ShadowBiometricManager.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.biometrics.BiometricManager;
import android.provider.Settings;
import android.util.Base64;

import com.getcapacitor.JSObject;

import devicekeystore.AndroidKeyStoreProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorPrompt.class)
public class IdentityTest {
    private static final String DEVICE_ID = "a1b2c3d4e5f60789";
    private static final String CHALLENGE = "0a".repeat(32);
    private MainActivity main;

    @Before
    public void launch() {
        // The provider is looked up by name, so a second test in the same JVM does not add it
        // again.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        main = GarmevioTestApp.start().get();
        // ANDROID_ID is fixed so that the device id the plugin returns and signs can be compared
        // with DEVICE_ID.
        Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    private JSObject installation(String method, JSObject data) throws Exception {
        return GarmevioTestApp.call(main, "GarmevioInstallation", method, data);
    }

    @Test
    public void getInstallationKeepsOneSecretForTheDevice() throws Exception {
        String supplied = "5e".repeat(32);
        JSObject first = installation("getInstallation", new JSObject().put("secret", supplied));
        assertEquals(DEVICE_ID, first.getString("deviceId"));
        assertEquals(supplied, first.getString("secret"));
        // The first call stored the supplied secret, and a later call offering a different one
        // still gets the first back.
        assertEquals(supplied, installation("getInstallation", new JSObject().put("secret", "7f".repeat(32))).getString("secret"));
        // No legacyMafia field appears when no legacy credentials exist.
        assertFalse(first.has("legacyMafia"));
        // Completing a migration that never started is refused with this message.
        assertEquals("ثبت وضعیت مهاجرت کامل نشد؛ اطلاعات قدیمی حفظ شده است.",
            installation("completeMafiaMigration", new JSObject().put("accountId", "1")).getString("message"));
    }

    @Test
    public void legacyMafiaCredentialsMigrateOnceForTheirAccount() throws Exception {
        // This context reports the legacy app's package name, so preferences are read and written
        // under that app's name.
        Context mafia = new ContextWrapper(main.getApplicationContext()) {
            @Override public String getPackageName() { return "com.apphteam.MafiaPro"; }
        };
        // An account id of 0 with a token makes pending throw.
        mafia.getSharedPreferences("com.apphteam.MafiaPro.v2.playerprefs", Context.MODE_PRIVATE).edit().putString("aaa0", "0").putString("aaa3", "token-123456").commit();
        assertThrows(Exception.class, () -> GarmevioMafiaMigrationIdentity.pending(mafia));
        mafia.getSharedPreferences("com.apphteam.MafiaPro.v2.playerprefs", Context.MODE_PRIVATE).edit().putString("aaa0", "12345").commit();
        // Once the id is nonzero, pending returns the stored token as accessToken.
        assertEquals("token-123456", GarmevioMafiaMigrationIdentity.pending(mafia).getString("accessToken"));
        // Completing for a different account id fails.
        assertThrows(Exception.class, () -> GarmevioMafiaMigrationIdentity.complete(mafia, "999"));
        GarmevioMafiaMigrationIdentity.complete(mafia, "12345");
        // After a completion for the matching id, pending returns null.
        assertNull(GarmevioMafiaMigrationIdentity.pending(mafia));
        // Completing again for the same account succeeds, while any other account is still
        // refused.
        GarmevioMafiaMigrationIdentity.complete(mafia, "12345");
        assertThrows(Exception.class, () -> GarmevioMafiaMigrationIdentity.complete(mafia, "999"));
    }

    @Test
    public void attestSignsWithAOneOffKeyWhoseLeafCarriesTheChallenge() throws Exception {
        JSObject identity = installation("getInstallation", new JSObject());
        JSObject attested = installation("attest", new JSObject().put("challenge", CHALLENGE).put("challengeId", "1b".repeat(24)));
        JSONArray chain = attested.getJSONArray("certificates");
        // Entry 0 of the chain is the leaf certificate, base64-encoded DER.
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(Base64.decode(chain.getString(0), Base64.DEFAULT)));
        // This OID is the Android key attestation extension, and getExtensionValue returns its
        // KeyDescription wrapped in an octet string.
        byte[] description = ASN1OctetString.getInstance(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).getOctets();
        // Field 4 of KeyDescription is the attestation challenge, which must equal the challenge
        // that was requested.
        assertEquals(CHALLENGE, hex(ASN1OctetString.getInstance(ASN1Sequence.getInstance(description).getObjectAt(4)).getOctets()));
        // The signed message joins a version tag, the challenge, the device id, the installation
        // secret and the package name with newlines, in this order.
        String signed = "garmevio-native-v1\n" + CHALLENGE + "\n" + DEVICE_ID + "\n" + identity.getString("secret") + "\n" + main.getPackageName();
        assertTrue(verifies(leaf.getPublicKey(), signed, attested.getString("signature")));
        assertEquals(main.getPackageName(), attested.getString("packageName"));
        // The plugin takes calls in turn: after this answer the first call has removed its key.
        assertTrue(installation("attest", new JSObject().put("challenge", CHALLENGE).put("challengeId", "1b")).optBoolean("rejected"));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // No key alias with the attestation prefix may remain in the key store afterwards.
        assertTrue(Collections.list(store.aliases()).stream().noneMatch(alias -> alias.startsWith("garmevio-attest-")));
    }

    /**
     * Each byte becomes two lowercase hex digits, and masking with 255 stops a negative byte from
     * being formatted with a sign; HandoffTest also uses this helper.
     */
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte item : bytes) text.append(String.format("%02x", item & 255));
        return text.toString();
    }

    /**
     * The check is ECDSA over SHA-256 of the UTF-8 message, with the signature base64-decoded
     * first.
     */
    private static boolean verifies(PublicKey key, String message, String signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(message.getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }

    /**
     * The payload puts the format tag, the origin, the operation, the key id and a nonce on
     * separate lines, and the tests below change the origin and the operation to get refusals.
     */
    private static String payload(String operation, String keyId) {
        return "GARMEVIO-BIOMETRIC-V1\nhttps://games.example\n" + operation + "\n" + keyId + "\nnonce-1";
    }

    /** Signs through the biometric prompt, which succeeds unless cancelled. */
    private JSObject sign(String operation, String keyId, boolean cancel) throws Exception {
        JSObject request = new JSObject().put("keyId", keyId).put("operation", operation).put("payload", payload(operation, keyId));
        BlockingQueue<JSObject> answer = GarmevioTestApp.send(main, "GarmevioInstallation", "biometricSign", request);
        // Each pass either finds an answer or lets ShadowSensorPrompt answer a pending prompt,
        // successfully unless cancel is set.
        GarmevioTestApp.until(() -> !answer.isEmpty() || ShadowSensorPrompt.answer(!cancel));
        return GarmevioTestApp.await(answer);
    }

    /**
     * This sets whether the shadowed BiometricManager reports that it can authenticate.
     */
    private void sensor(boolean enrolled) {
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    @Test
    public void biometricLoginEnrollsCommitsSignsAndForgetsAKey() throws Exception {
        sensor(true);
        assertTrue(installation("biometricStatus", new JSObject()).getBoolean("available"));
        String keyId = UUID.randomUUID().toString();
        JSObject enrolled = sign("enroll", keyId, false);
        // The enrolled public key comes back as a base64 X.509 SubjectPublicKeyInfo.
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.decode(enrolled.getString("publicKey"), Base64.DEFAULT)));
        assertTrue(verifies(key, payload("enroll", keyId), enrolled.getString("signature")));
        // Before biometricCommit, the enrolled key cannot be used to log in.
        assertEquals("BIOMETRIC_KEY_UNAVAILABLE", sign("login", keyId, false).getString("code"));
        installation("biometricCommit", new JSObject().put("keyId", keyId));
        // After the commit, biometricStatus reports the key id.
        assertEquals(keyId, installation("biometricStatus", new JSObject()).getString("keyId"));
        assertTrue(verifies(key, payload("login", keyId), sign("login", keyId, false).getString("signature")));
        // Cancelling the prompt gives BIOMETRIC_CANCELLED.
        assertEquals("BIOMETRIC_CANCELLED", sign("login", keyId, true).getString("code"));
        installation("biometricForget", new JSObject().put("keyId", keyId));
        // After the key is forgotten, status no longer reports a key id.
        assertFalse(installation("biometricStatus", new JSObject()).has("keyId"));
    }

    @Test
    public void biometricSignRefusesAnotherScopeAndAMissingSensor() throws Exception {
        sensor(true);
        String keyId = UUID.randomUUID().toString();
        // The payload's origin is switched to another host, while the operation and key id still
        // match.
        JSObject request = new JSObject().put("keyId", keyId).put("operation", "enroll").put("payload", payload("enroll", keyId).replace("games.example", "other.example"));
        assertEquals("BIOMETRIC_INVALID_REQUEST", installation("biometricSign", request).getString("code"));
        // Here the payload says login while the request says enroll.
        assertEquals("BIOMETRIC_INVALID_REQUEST", installation("biometricSign", request.put("payload", payload("login", keyId))).getString("code"));
        sensor(false);
        // Without a sensor that can authenticate, signing is refused as BIOMETRIC_UNAVAILABLE.
        assertEquals("BIOMETRIC_UNAVAILABLE", sign("enroll", keyId, false).getString("code"));
        assertFalse(installation("biometricStatus", new JSObject()).getBoolean("available"));
    }
}
