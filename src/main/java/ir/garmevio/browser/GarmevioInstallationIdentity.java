/*
 * Returns the installation secret and the device's ANDROID_ID in a Bundle, keeping one secret per
 * install in private preferences. The first call stores the supplied secret if it is 64 lowercase
 * hex characters, otherwise a random one. Later calls keep the stored secret and ignore the
 * argument. The method is synchronized so concurrent first calls cannot store different secrets.
 */
package ir.garmevio.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import java.security.SecureRandom;
import java.util.Locale;

final class GarmevioInstallationIdentity {
  static synchronized Bundle resolve(Context context, String suppliedSecret)
    throws Exception {
    SharedPreferences preferences = context.getSharedPreferences("garmevio_installation",
      Context.MODE_PRIVATE);
    String secret = preferences.getString("secret", null);
    String deviceId = Settings.Secure.getString(context.getContentResolver(),
      Settings.Secure.ANDROID_ID);
    // Throws before any write if ANDROID_ID is missing or is not 8 to 128 letters, digits or
    // hyphens.
    if (deviceId == null || !deviceId.matches("[a-zA-Z0-9-]{8,128}")) {
      throw new Exception("Device ID unavailable");
    }
    if (secret == null) {
      secret = suppliedSecret != null && suppliedSecret.matches("[a-f0-9]{64}")
        ? suppliedSecret : randomSecret();
    }
    // commit writes synchronously and returns false on failure, so the caller never receives a
    // secret that was not saved.
    if (!preferences.edit().putString("secret", secret).commit()) {
      throw new Exception("Cannot persist installation");
    }
    Bundle result = new Bundle();
    result.putString("secret", secret);
    result.putString("deviceId", deviceId);
    return result;
  }
  private static String randomSecret() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    StringBuilder text = new StringBuilder();
    // value & 255 maps a signed byte to 0..255, so -1 becomes "ff"; 32 bytes give 64 hex
    // characters, the same format checked for a supplied secret.
    for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 255));
    return text.toString();
  }
}
