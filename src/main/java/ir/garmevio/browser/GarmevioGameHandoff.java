/*
 * Helpers for handing a signed-in session from this app to another app: package-name checks,
 * signing-certificate fingerprints, the handoff link, the permitted server origin and requests to
 * the handoff API. The handoff activity uses origin and link to check incoming intents,
 * fingerprint to identify both apps, and request for its status and approval calls. fingerprint
 * and origin report failure as "", while request throws.
 */
package ir.garmevio.browser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieManager;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class GarmevioGameHandoff {
    private GarmevioGameHandoff() {}

    static boolean validPackage(String value) {
        // Requires at least two dot-separated segments, each starting with a letter: "a.b" passes,
        // "app" and "1a.b" fail.
        return value != null && value.matches("[A-Za-z][A-Za-z0-9_]*(?:[.][A-Za-z][A-Za-z0-9_]*)+");
    }

    // SHA-256 of the single signing certificate as lowercase hex, or "" when unavailable.
    static String fingerprint(Context context, String packageName) {
        if (!validPackage(packageName)) return "";
        try {
            PackageManager manager = context.getPackageManager();
            Signature[] signers;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signers = manager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
            else signers = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            // A package with no signers or with several signers gets "", which callers treat as
            // unverifiable.
            if (signers == null || signers.length != 1) return "";
            byte[] source = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
            StringBuilder output = new StringBuilder(64);
            // High nibble first: a byte 0xA3 becomes "a3", giving 64 hex characters in total.
            for (byte item : source) output.append(Character.forDigit((item & 255) >>> 4, 16)).append(Character.forDigit(item & 15, 16));
            return output.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static String link(String origin, String target) { return origin + "/app-link/handoff/" + target; }

    static String origin(Context context) {
        String source = CapConfig.loadDefault(context).getServerUrl();
        if (source == null) return "";
        Uri uri = Uri.parse(source); String host = uri.getHost();
        boolean standardPort = uri.getPort() == -1 || uri.getPort() == 443;
        // Only https, one of two fixed hosts, the default or 443 port and no user info are
        // accepted. The result is the scheme and host with any port and path dropped.
        return "https".equals(uri.getScheme()) && ("dev.games.example".equals(host) || "games.example".equals(host)) && standardPort && uri.getUserInfo() == null
            ? "https://" + host : "";
    }

    static JSONObject request(Context context, String endpoint, JSONObject payload) throws Exception {
        String origin = origin(context);
        if (origin.isEmpty()) throw new IllegalStateException("Origin unavailable");
        String cookieHeader = CookieManager.getInstance().getCookie(origin + "/");
        // Only a 64-char lowercase hex session cookie is found, and only that cookie is sent, not
        // the whole cookie header.
        Matcher matcher = Pattern.compile("(?:^|;\\s*)hteam_session=([a-f0-9]{64})(?:;|$)").matcher(cookieHeader == null ? "" : cookieHeader);
        if (!matcher.find()) throw new IllegalStateException("Source session unavailable");
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/api/platform/app-handoff/" + endpoint).openConnection();
        try {
            // With redirects off, a redirect response fails the 200 check instead of being
            // followed.
            connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(2500); connection.setReadTimeout(3500);
            connection.setRequestProperty("Cookie", "hteam_session=" + matcher.group(1)); connection.setRequestProperty("Accept", "application/json");
            // A null payload makes this a GET with no body. A payload makes it a JSON POST that
            // also sends an Origin header.
            if (payload != null) {
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json"); connection.setRequestProperty("Origin", origin);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("Source session unavailable");
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[512]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so more than 4096 bytes in total aborts with no
                    // partial parse.
                    if (output.size() + read > 4096) throw new IllegalStateException("Response too large");
                    output.write(buffer, 0, read);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally { connection.disconnect(); }
    }
}
