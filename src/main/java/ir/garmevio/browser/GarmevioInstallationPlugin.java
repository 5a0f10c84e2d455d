/*
 * Lets web pages from the configured server reach native installation identity, hardware
 * attestation, cross-app login handoff, legacy account migration and biometric key functions. Each
 * entry point except completeExit first runs permitted(), which reads the WebView URL on the UI
 * thread and rejects the call if GarmevioOriginPolicy refuses it. Login handoff launches the
 * selected game's handoff activity and delivers its 64-hex code back through gameHandoffResult.
 * attest, completeMafiaMigration and getInstallation are synchronized on the plugin instance, so
 * these three never overlap. Biometric methods reduce the server URL to a scheme/host/port scope
 * and hand the call to GarmevioBiometricAuth.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Exposed to the web layer as "GarmevioInstallation". Every method except completeExit first checks
 * the current page origin through permitted().
 */
@CapacitorPlugin(name = "GarmevioInstallation")
public final class GarmevioInstallationPlugin extends Plugin {

  @PluginMethod
  public void appHandoffIdentity(PluginCall call) {
    // The result carries this app's own package name and the fingerprint GarmevioGameHandoff derives
    // for it.
    if (!permitted(call)) return;
    String packageName = getContext().getPackageName();
    JSObject result = new JSObject();
    result.put("packageName", packageName);
    result.put(
      "fingerprint",
      GarmevioGameHandoff.fingerprint(getContext(), packageName)
    );
    call.resolve(result);
  }

  @PluginMethod
  public void openSelectedGameAccount(PluginCall call) {
    if (!permitted(call)) return;
    final var packageName = call.getString("packageName");
    final var challenge = call.getString("challenge");
    final var origin = GarmevioGameHandoff.origin(getContext());
    // Rejects if there is no handoff origin, the package fails validation, the target is this app
    // itself, or the challenge is not exactly 64 lowercase hex characters; an uppercase challenge
    // fails the pattern.
    if (
      origin.isEmpty() ||
      !GarmevioGameHandoff.validPackage(packageName) ||
      packageName.equals(getContext().getPackageName()) ||
      challenge == null ||
      !challenge.matches("[a-f0-9]{64}")
    ) {
      call.reject("بازی مبدأ یا درخواست ورود معتبر نیست.");
      return;
    }
    // The intent is explicit. setClassName addresses the handoff activity class inside the chosen
    // package, and the origin and challenge ride along as extras next to the link URI.
    final var intent =
      new Intent(
        Intent.ACTION_VIEW,
        Uri.parse(GarmevioGameHandoff.link(origin, packageName))
      )
        .setClassName(
          packageName,
          GarmevioGameHandoffActivity.class.getName()
        )
        .putExtra("origin", origin)
        .putExtra("challenge", challenge);
    // If the target package lacks that activity or refuses the launch, the call is rejected rather
    // than left pending.
    getActivity().runOnUiThread(() -> {
      try {
        startActivityForResult(call, intent, "gameHandoffResult");
      } catch (
        ActivityNotFoundException | SecurityException ignored
      ) {
        call.reject(
          "بازی انتخاب‌شده نصب نیست یا نسخهٔ آن از انتقال ورود پشتیبانی نمی‌کند."
        );
      }
    });
  }

  /**
   * RESULT_OK with a 64-hex "code" resolves with that code. RESULT_OK with a missing or malformed
   * code rejects. Otherwise an "unavailable" extra rejects with its own message. Anything else
   * resolves empty.
   */
  @ActivityCallback
  private void gameHandoffResult(PluginCall call, ActivityResult result) {
    // Nothing can be answered without the saved call.
    if (call == null) return;
    if (
      result.getResultCode() == Activity.RESULT_OK &&
      result.getData() != null
    ) {
      final var code = result.getData().getStringExtra("code");
      if (code != null && code.matches("[a-f0-9]{64}")) {
        final var response = new JSObject();
        response.put("code", code);
        call.resolve(response);
        return;
      }
      call.reject("پاسخ بازی مبدأ معتبر نیست.");
      return;
    }
    if (
      result.getData() != null &&
      result.getData().getBooleanExtra("unavailable", false)
    ) {
      call.reject(
        "ورود از حساب این بازی ممکن نیست. در بازی قبلی وارد شوید یا از ورود با موبایل استفاده کنید."
      );
      return;
    }
    // Reached on cancellation, and also on RESULT_OK with no data, because the first branch needs
    // data. The web side gets an empty success, not an error.
    call.resolve();
  }

  @PluginMethod
  public void activeGameChanged(PluginCall call) {
    if (!permitted(call)) return;
    getActivity().runOnUiThread(() -> {
      // The refresh runs only when the host is MainActivity. The call resolves either way.
      if (getActivity() instanceof MainActivity main) main.refreshActiveGameOrientation();
      call.resolve();
    });
  }

  @PluginMethod
  public void clearAssetCache(PluginCall call) {
    if (!permitted(call)) return;
    getActivity().runOnUiThread(() -> {
      try {
        // Passing true also removes the cache files on disk, not just the in-memory cache.
        bridge.getWebView().clearCache(true);
        call.resolve();
      } catch (Exception ignored) {
        call.reject("Asset cache reset failed");
      }
    });
  }

  /**
   * Rejects with INSTALLATION_ORIGIN_MISMATCH unless GarmevioOriginPolicy accepts the server and page
   * URLs. A timeout, parse error or other exception also fails closed.
   */
  private boolean permitted(PluginCall call) {
    try {
      // The WebView URL must be read on the UI thread.
      FutureTask<String> urlTask = new FutureTask<>(
        () -> bridge.getWebView().getUrl()
      );
      getActivity().runOnUiThread(urlTask);
      // Waits at most 3 seconds. A timeout, interruption or URL read failure lands in the catch
      // and falls through to rejection.
      String page = urlTask.get(3, TimeUnit.SECONDS);
      if (
        GarmevioOriginPolicy.allowsNativePage(
          bridge.getConfig().getServerUrl(),
          page
        )
      ) return true;
    } catch (Exception ignored) {
    }
    // Callers must return at once on false, because the call has already been rejected here.
    call.reject(
      "مبدأ امن اپ با لینک بیلد مطابقت ندارد؛ نسخه جدید اپ را دریافت کنید.",
      "INSTALLATION_ORIGIN_MISMATCH"
    );
    return false;
  }

  @PluginMethod
  public void completeExit(PluginCall call) {
    // Not origin-gated. A missing "exit" defaults to false, and Boolean.TRUE.equals also maps null
    // to false. The call resolves only when MainActivity reports that it finished a pending exit.
    getActivity().runOnUiThread(() -> {
      if (
        getActivity() instanceof MainActivity main &&
        main.completePlatformExit(
          Boolean.TRUE.equals(call.getBoolean("exit", false))
        )
      ) {
        call.resolve();
      } else {
        call.reject("No pending platform exit");
      }
    });
  }

  @PluginMethod
  public synchronized void attest(PluginCall call) {
    if (!permitted(call)) return;
    String challenge = call.getString("challenge");
    String challengeId = call.getString("challengeId");
    // The 64-hex challenge becomes the 32 attestation bytes below. The 48-hex challengeId is only
    // checked and echoed back.
    if (
      challenge == null ||
      !challenge.matches("[a-f0-9]{64}") ||
      challengeId == null ||
      !challengeId.matches("[a-f0-9]{48}")
    ) {
      call.reject("Hardware attestation unavailable");
      return;
    }
    // A one-off key is generated per attestation and always removed afterwards.
    String alias = "garmevio-attest-" + UUID.randomUUID();
    KeyStore keyStore = null;
    try {
      // No secret is supplied here. A missing secret or deviceId throws and ends in the generic
      // rejection.
      var identity =
        GarmevioInstallationIdentity.resolve(getContext(), null);
      String secret = identity.getString("secret");
      String deviceId = identity.getString("deviceId");
      if (secret == null || deviceId == null) throw new Exception(
        "Installation missing"
      );
      // The regex above guarantees 32 hex pairs, so parseInt cannot fail. For example, "0aff…"
      // yields 0x0a = 10, then "ff" = 255, which casts to (byte) -1.
      byte[] challengeBytes = new byte[32];
      for (int index = 0; index < challengeBytes.length; index++) {
        challengeBytes[index] = (byte) Integer.parseInt(
          challenge.substring(index * 2, index * 2 + 2),
          16
        );
      }
      KeyPairGenerator generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC,
        "AndroidKeyStore"
      );
      // The challenge is embedded in the key's attestation certificate, so a verifier can tie the
      // chain to this request. The key is P-256, signs with SHA-256, and is usable only for
      // signing.
      generator.initialize(
        new KeyGenParameterSpec.Builder(
          alias,
          KeyProperties.PURPOSE_SIGN
        )
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .setAttestationChallenge(challengeBytes)
          .build()
      );
      generator.generateKeyPair();
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      // An AndroidKeyStore instance must be loaded with null before entries can be read.
      keyStore.load(null);
      String packageName = getContext().getPackageName();
      // The verifier must rebuild exactly these bytes: five newline-separated fields in this fixed
      // order, UTF-8 encoded. Including the secret binds the signature to this installation's
      // secret without returning it.
      var message =
        ("garmevio-native-v1\n" +
        challenge +
        "\n" +
        deviceId +
        "\n" +
        secret +
        "\n" +
        packageName).getBytes(StandardCharsets.UTF_8);
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initSign(
        (PrivateKey) keyStore.getKey(alias, null)
      );
      signature.update(message);
      JSONArray certificates = new JSONArray();
      // Each certificate in the attested key's chain is sent as single-line Base64, in the order
      // the key store returns it.
      for (Certificate certificate : keyStore.getCertificateChain(alias)) {
        certificates.put(
          Base64.encodeToString(
            certificate.getEncoded(),
            Base64.NO_WRAP
          )
        );
      }
      JSObject response = new JSObject();
      response.put("challengeId", challengeId);
      response.put("packageName", packageName);
      response.put("certificates", certificates);
      response.put(
        "signature",
        Base64.encodeToString(
          signature.sign(),
          Base64.NO_WRAP
        )
      );
      call.resolve(response);
    } catch (Exception unavailable) {
      call.reject(
        "تأیید سخت‌افزاری این دستگاه در دسترس نیست؛ با موبایل یا گوگل وارد شو."
      );
    } finally {
      // The per-request key is deleted on both success and failure. Errors during cleanup are
      // swallowed so they cannot replace the result already sent.
      try {
        if (keyStore != null && keyStore.containsAlias(alias)) {
          keyStore.deleteEntry(alias);
        }
      } catch (Exception ignored) {
      }
    }
  }

  @PluginMethod
  public synchronized void completeMafiaMigration(PluginCall call) {
    if (!permitted(call)) return;
    try {
      // complete throws when the package is ineligible, the id does not match, or the marker
      // cannot be saved. Every case rejects with the same message.
      GarmevioMafiaMigrationIdentity.complete(
        getContext(),
        call.getString("accountId")
      );
      call.resolve();
    } catch (Exception unavailable) {
      call.reject(
        "ثبت وضعیت مهاجرت کامل نشد؛ اطلاعات قدیمی حفظ شده است."
      );
    }
  }

  @PluginMethod
  public synchronized void getInstallation(PluginCall call) {
    if (!permitted(call)) return;
    try {
      // The caller's "secret" is forwarded as given and may be null.
      Bundle identity = GarmevioInstallationIdentity.resolve(
        getContext(),
        call.getString("secret")
      );
      JSObject result = new JSObject();
      result.put("deviceId", identity.getString("deviceId"));
      result.put("secret", identity.getString("secret"));
      // If pending() throws because legacy credentials are incomplete, the whole call rejects, not
      // just the migration part. legacyMafia appears only when pending() returns data.
      Bundle legacy = GarmevioMafiaMigrationIdentity.pending(getContext());
      if (legacy != null) {
        JSObject migration = new JSObject();
        migration.put(
          "packageName",
          legacy.getString("packageName")
        );
        migration.put(
          "accountId",
          legacy.getString("accountId")
        );
        migration.put(
          "accessToken",
          legacy.getString("accessToken")
        );
        result.put("legacyMafia", migration);
      }
      call.resolve(result);
    } catch (
      Exception unavailable
    ) {
      call.reject(
        "شناسهٔ نصب این برنامه در دسترس نیست؛ دوباره تلاش کن یا با موبایل و گوگل وارد شو.",
        "INSTALLATION_IDENTITY_UNAVAILABLE"
      );
    }
  }

  private String biometricScope() throws Exception {
    URI serverUri = new URI(bridge.getConfig().getServerUrl());
    String scheme = serverUri.getScheme();
    String host = serverUri.getHost();
    if (host == null || !"https".equals(scheme)) throw new Exception(
      "HTTPS required"
    );
    int port = serverUri.getPort();
    return (
      scheme +
      "://" +
      host.toLowerCase(Locale.ROOT) +
      ((port >= 0 && port != 443) ? ":" + port : "")
    );
  }

  @PluginMethod
  public void biometricStatus(PluginCall call) {
    if (!permitted(call)) return;
    try {
      // Only exceptions from building the scope or thrown synchronously by the delegate are caught
      // here. Each biometric method maps them to BIOMETRIC_UNAVAILABLE.
      GarmevioBiometricAuth.status(getContext(), biometricScope(), call);
    } catch (Exception unavailable) {
      call.reject(
        "ورود با اثر انگشت به اتصال HTTPS نیاز دارد.",
        "BIOMETRIC_UNAVAILABLE"
      );
    }
  }

  @PluginMethod
  public void biometricSign(PluginCall call) {
    if (!permitted(call)) return;
    try {
      GarmevioBiometricAuth.sign(
        getContext(),
        getActivity(),
        biometricScope(),
        call
      );
    } catch (Exception unavailable) {
      call.reject(
        "ورود با اثر انگشت در دسترس نیست.",
        "BIOMETRIC_UNAVAILABLE"
      );
    }
  }

  @PluginMethod
  public void biometricCommit(PluginCall call) {
    if (!permitted(call)) return;
    try {
      GarmevioBiometricAuth.commit(getContext(), biometricScope(), call);
    } catch (Exception unavailable) {
      call.reject(
        "ذخیره کلید دستگاه انجام نشد.",
        "BIOMETRIC_UNAVAILABLE"
      );
    }
  }

  @PluginMethod
  public void biometricForget(PluginCall call) {
    if (!permitted(call)) return;
    try {
      GarmevioBiometricAuth.forget(getContext(), biometricScope(), call);
    } catch (Exception unavailable) {
      call.reject(
        "حذف کلید دستگاه انجام نشد.",
        "BIOMETRIC_UNAVAILABLE"
      );
    }
  }
}
