/*
 * Keeps the host activity's requested screen orientation in step with the page shown in a WebView,
 * for pages on the same scheme, host and port as the base URL. While started, a main-thread poll
 * every 15 seconds asks the page for its active URL through JavaScript. refresh() then asks the
 * catalog endpoint for that URL's orientation on a single worker thread and applies the answer
 * back on the main thread. The counters revision and activePageRevision are bumped for each new
 * request and by stop(), so late callbacks from older requests find a stale token and do nothing.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONTokener;

final class GarmevioOrientationController {
    private final Activity activity;
    private final WebView browser;
    private final Uri origin;
    /**
     * Every callback that reads or changes the controller's fields is posted to the main thread
     * through this handler, so those fields need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Maps a full page URL, query included, to the last orientation string the server returned for
     * it; it is written only inside the main-thread post in refresh().
     */
    private final Map<String, String> verifiedOrientations = new HashMap<>();
    /**
     * Reschedules itself after each run while active; stop() clears active and removes pending
     * posts, so a run already dequeued ends at the check on the next line.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (!active) return;
            refreshActivePage();
            handler.postDelayed(this, 15_000L);
        }
    };
    private boolean active;
    /**
     * Token for catalog requests: a response is applied only if no newer refresh(), page query or
     * stop() has happened since it was sent.
     */
    private int revision;
    /**
     * Token for JavaScript evaluations, checked in refreshActivePage()'s callback.
     */
    private int activePageRevision;
    private String orientation;
    private String currentUrl;

    GarmevioOrientationController(Activity host, WebView view, String baseUrl, String boot) {
        activity = host;
        browser = view;
        // A null base URL leaves origin null, so sameOrigin() and refresh() reject every URL and
        // only the boot value is ever applied.
        origin = baseUrl == null ? null : Uri.parse(baseUrl);
        // An unrecognized boot value leaves orientation null, so start() has nothing to reapply
        // until the server supplies one.
        apply(boot);
    }

    /**
     * Anything other than "portrait" or "both", null included, maps to landscape; for example
     * "both" gives SCREEN_ORIENTATION_FULL_SENSOR.
     */
    static int requestedOrientation(String value) {
        if ("portrait".equals(value)) return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        if ("both".equals(value)) return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    private void apply(String value) {
        // Unknown values leave both the field and the activity unchanged; this is what filters the
        // unchecked server value.
        if (!"portrait".equals(value) && !"landscape".equals(value) && !"both".equals(value)) {
            return;
        }
        orientation = value;
        activity.setRequestedOrientation(requestedOrientation(value));
    }

    private int port(Uri uri) {
        if (uri.getPort() >= 0) return uri.getPort();
        return "https".equals(uri.getScheme()) ? 443 : 80;
    }

    void refreshActivePage() {
        String pageUrl = browser.getUrl();
        if (!sameOrigin(pageUrl)) return;
        int pageToken = ++activePageRevision;
        // Also invalidates any catalog response still in flight for the previous page.
        ++revision;
        // The script prefers the tab helper's active URL and falls back to location.href;
        // evaluateJavascript returns the result JSON-encoded, hence the JSONTokener below.
        browser.evaluateJavascript(
            "String(window.garmevioGameTabs?.activeURL() || location.href)",
            encoded -> {
                // Dropped if a newer evaluation started, stop() ran, or the WebView navigated
                // while the script was running.
                if (pageToken != activePageRevision || !Objects.equals(pageUrl, browser.getUrl())) {
                    return;
                }
                try {
                    Object value = new JSONTokener(encoded).nextValue();
                    // A non-string result such as JSON null, or a parse failure, is ignored.
                    if (value instanceof String && sameOrigin((String) value)) refresh((String) value);
                } catch (Exception ignored) {
                }
            }
        );
    }

    private boolean sameOrigin(String value) {
        if (value == null || origin == null) return false;
        Uri uri = Uri.parse(value);
        return Objects.equals(origin.getScheme(), uri.getScheme()) &&
            Objects.equals(origin.getHost(), uri.getHost()) &&
            port(origin) == port(uri);
    }

    void refresh(String value) {
        if (value == null || origin == null) return;
        Uri target = Uri.parse(value);
        if (!Objects.equals(origin.getScheme(), target.getScheme()) ||
            !Objects.equals(origin.getHost(), target.getHost()) ||
            port(origin) != port(target)) return;
        currentUrl = value;
        // A cached value is applied at once so a revisited page switches without waiting; the
        // request below is still sent to re-check it.
        if (verifiedOrientations.containsKey(currentUrl)) {
            apply(verifiedOrientations.get(currentUrl));
        }
        int token = ++revision;
        String path = target.getEncodedPath();
        if (path == null || path.isEmpty()) path = "/";
        if ("/shop/".equals(path) || "/shop/index.html".equals(path)) {
            String game = target.getQueryParameter("game");
            if (game != null) path = path + "?game=" + Uri.encode(game);
        }
        // The request keeps the base URL's scheme and authority but replaces its path, query and
        // fragment, with the page path as the only query parameter.
        Uri request = origin
            .buildUpon()
            .encodedPath("/api/catalog/orientation")
            .clearQuery()
            .fragment(null)
            .appendQueryParameter("path", path)
            .build();
        String requestUrl = currentUrl;
        worker.execute(() -> {
            try {
                // A redirect, another status, an oversized body or a missing key throws and is
                // swallowed. The value is cached unchecked, but apply() ignores unknown values.
                String verified = GarmevioRemoteJson.read(request.toString(), false).getString("orientation");
                handler.post(() -> {
                    // The answer is dropped if a newer refresh or stop() bumped revision, the
                    // current URL changed, or the activity is going away.
                    if (token != revision || !Objects.equals(currentUrl, requestUrl) || activity.isFinishing() || activity.isDestroyed()) return;
                    verifiedOrientations.put(requestUrl, verified);
                    apply(verified);
                });
            } catch (Exception ignored) {
            }
        });
    }

    void start() {
        active = true;
        // Reapplies the last known orientation, for example when the activity resumes.
        if (orientation != null) apply(orientation);
        // Removing first keeps repeated start() calls from running two poll loops.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    void stop() {
        active = false;
        ++activePageRevision;
        ++revision;
        handler.removeCallbacks(poll);
    }

    void close() {
        stop();
        // shutdownNow interrupts a catalog request that is still running.
        worker.shutdownNow();
    }
}
