/*
 * Chooses which server origin the app loads and finds a new one when the current origin fails.
 * capacitorConfig() reads the bundled config and moves server.url onto this session's temporary
 * origin or else a saved one. discover() fetches candidates from the discovery URLs in the bundled
 * runtime file, keeps the first new valid one as temporary or persistent, and leaves a resume URL
 * for takeResumeUrl(). endSession() forgets the session's temporary state, while the static fields
 * are changed under the class lock.
 */
package ir.garmevio.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GarmevioOriginRecovery {
    private static final String PREFERENCES = "garmevio_origin_recovery";
    /**
     * Origins already tried this session, the failed ones and each candidate, so discover() never
     * offers the same origin twice until endSession() clears it; synchronized because discover()
     * adds to it outside the class lock.
     */
    private static final Set<String> attempted = Collections.synchronizedSet(new HashSet<>());
    private static String temporaryOrigin;
    private static String resumeUrl;

    /**
     * Reads the asset in 2 KB chunks and rejects it before any write would pass 65,536 bytes, then
     * parses it as UTF-8 JSON.
     */
    static JSONObject asset(Context context, String name) throws Exception {
        try (InputStream input = context.getAssets().open(name)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[2_048];
            int length;
            while ((length = input.read(buffer)) != -1) {
                if (bytes.size() + length > 65_536) throw new Exception("Config too large");
                bytes.write(buffer, 0, length);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    static String origin(String value) throws Exception {
        return GarmevioOriginPolicy.origin(value);
    }

    static String rebase(String source, String replacement) throws Exception {
        return GarmevioOriginPolicy.rebase(source, replacement);
    }

    static synchronized JSONObject capacitorConfig(Context context) throws Exception {
        JSONObject document = asset(context, "capacitor.config.json");
        JSONObject server = document.getJSONObject("server");
        String build = server.getString("url");
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A saved origin is used only while the stored source matches the bundled URL, so changing
        // the bundled URL drops it.
        String saved = preferences.getString("source", "").equals(build) ? preferences.getString("origin", null) : null;
        String selected = temporaryOrigin != null ? temporaryOrigin : saved;
        // The chosen origin is validated again, and an invalid one makes this method throw instead
        // of returning the bundled URL.
        if (selected != null) server.put("url", rebase(build, origin(selected)));
        return document;
    }

    static String currentStartup(Context context) throws Exception {
        return capacitorConfig(context).getJSONObject("server").getString("url");
    }

    static synchronized String takeResumeUrl() {
        String value = resumeUrl;
        resumeUrl = null;
        return value;
    }

    static synchronized void endSession() {
        temporaryOrigin = null;
        resumeUrl = null;
        attempted.clear();
    }

    static boolean discover(Context context, String failedUrl) {
        try {
            JSONArray sources = asset(context, "garmevio-runtime.json").optJSONArray("originDiscoveryUrls");
            if (sources == null) return false;
            String failed = Uri.parse(failedUrl).getScheme() + "://" + Uri.parse(failedUrl).getEncodedAuthority();
            attempted.add(failed);
            // At most the first eight sources are tried, in order.
            for (int sourceIndex = 0; sourceIndex < Math.min(sources.length(), 8); sourceIndex++) {
                try {
                    JSONObject signed = GarmevioRemoteJson.read(sources.getString(sourceIndex), true);
                    String mode = signed.getString("mode");
                    String candidate = origin(signed.getString("origin"));
                    // version must be exactly the integer 1; attempted.add() both rejects a
                    // candidate already tried and records a new one.
                    if (!Integer.valueOf(1).equals(signed.opt("version")) ||
                        (!"temporary".equals(mode) && !"persistent".equals(mode)) ||
                        !attempted.add(candidate)) {
                        continue;
                    }
                    synchronized (GarmevioOriginRecovery.class) {
                        // An interrupted thread gives up here before changing any state.
                        if (Thread.currentThread().isInterrupted()) return false;
                        if ("persistent".equals(mode)) {
                            String asset = asset(context, "capacitor.config.json")
                                .getJSONObject("server")
                                .getString("url");
                            // commit() writes synchronously; if it fails, the next source is
                            // tried, with this candidate still counted as attempted.
                            if (!context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                                .edit()
                                .putString("source", asset)
                                .putString("origin", candidate)
                                .commit()) {
                                continue;
                            }
                            // Clearing the temporary origin lets the newly saved one take effect
                            // in capacitorConfig().
                            temporaryOrigin = null;
                        } else {
                            temporaryOrigin = candidate;
                        }
                        // The failed page is reopened on the new origin with its path, query and
                        // fragment kept.
                        resumeUrl = rebase(failedUrl, candidate);
                        return true;
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        // Reached when no source gives a usable new origin, or the runtime file cannot be read.
        return false;
    }
}
