/*
 * Gives the web page a Capacitor plugin for update handling: it can read install info, mark an
 * update as required, open an update link, and download and install an APK. Every method first
 * calls permitted, which rejects the call unless GarmevioOriginPolicy accepts the configured
 * server URL and the WebView's current URL. download works on its own thread. It fetches over
 * https only and streams to a partial cache file while hashing and reporting progress. It then
 * checks the SHA-256, package name and version code, renames the file and starts the system
 * installer on the UI thread.
 */
package ir.garmevio.browser;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;

@CapacitorPlugin(name = "GarmevioAppUpdate")
public final class GarmevioAppUpdatePlugin extends Plugin {
    /**
     * Set by download on the calling thread and cleared in the worker's finally block; volatile so
     * the next caller sees the worker's reset.
     */
    private volatile boolean downloading = false;

    /**
     * Any exception while reading the bridge config or the WebView URL counts as a refusal. On
     * refusal the call is already rejected, so callers only return.
     */
    private boolean permitted(PluginCall call) {
        try {
            if (GarmevioOriginPolicy.allowsNativePage(getBridge().getConfig().getServerUrl(), getBridge().getWebView().getUrl())) return true;
        } catch (Exception ignored) {}
        call.reject("Untrusted origin");
        return false;
    }

    private String origin(Uri uri) {
        return uri.getScheme() + "://" + uri.getHost() + ":" + (uri.getPort() < 0 ? "https".equals(uri.getScheme()) ? 443 : 80 : uri.getPort());
    }

    @PluginMethod
    public void info(PluginCall call) {
        if (!permitted(call)) return;
        try {
            PackageInfo current = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            List<String> path = Uri.parse(getBridge().getConfig().getServerUrl()).getPathSegments();
            String game = path.size() > 1 && "games".equals(path.get(0)) ? path.get(1) : "cafebazi";
            JSObject response = new JSObject();
            response.put("game", game);
            response.put("package", getContext().getPackageName());
            // getLongVersionCode exists from Android P on; earlier releases only offer the int
            // versionCode.
            response.put("version", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode);
            // A store value of none is reported to the page as direct.
            response.put("store", "none".equals(BuildConfig.GARMEVIO_STORE) ? "direct" : BuildConfig.GARMEVIO_STORE);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("Cannot read installed version");
        }
    }

    @PluginMethod
    public void blockBack(PluginCall call) {
        if (!permitted(call)) return;
        ((MainActivity) getActivity()).appUpdateRequired = Boolean.TRUE.equals(call.getBoolean("required", false));
        call.resolve();
    }

    @PluginMethod
    public void open(PluginCall call) {
        if (!permitted(call)) return;
        String value = call.getString("url", "");
        try {
            Uri uri = Uri.parse(value);
            // Only http or https URLs with a host and no user info pass; an empty url parses with
            // no scheme and ends in the reject below.
            if (!("https".equals(uri.getScheme()) || "http".equals(uri.getScheme())) || uri.getHost() == null || uri.getUserInfo() != null) throw new Exception();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // The store package named by GarmevioUpdateStore.PACKAGE is tried first; if it has no
            // matching activity, the package is cleared and the user picks an app from a chooser.
            intent.setPackage(GarmevioUpdateStore.PACKAGE);
            try {
                getActivity().startActivity(intent);
                call.resolve();
            } catch (ActivityNotFoundException e) {
                intent.setPackage(null);
                getActivity().startActivity(Intent.createChooser(intent, "\u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647\u0654 \u062c\u062f\u06cc\u062f"));
                call.resolve();
            }
        } catch (Exception e) {
            call.reject("\u0628\u0627\u0632\u06a9\u0631\u062f\u0646 \u0644\u06cc\u0646\u06a9 \u062f\u0631\u06cc\u0627\u0641\u062a \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.");
        }
    }

    @PluginMethod
    public synchronized void download(PluginCall call) {
        if (!permitted(call)) return;
        // APK download works only when GARMEVIO_STORE is "none"; store builds reject it.
        if (!"none".equals(BuildConfig.GARMEVIO_STORE)) {
            call.reject("\u062f\u0627\u0646\u0644\u0648\u062f APK \u0641\u0642\u0637 \u062f\u0631 \u0627\u0646\u062a\u0634\u0627\u0631 \u0645\u0633\u062a\u0642\u06cc\u0645 \u0641\u0639\u0627\u0644 \u0627\u0633\u062a.");
            return;
        }
        if (downloading) {
            call.reject("\u062f\u0627\u0646\u0644\u0648\u062f \u062f\u0631 \u062d\u0627\u0644 \u0627\u0646\u062c\u0627\u0645 \u0627\u0633\u062a.");
            return;
        }
        String target = call.getString("url", "");
        String expected = call.getString("sha256", "");
        // Only 64 lowercase hex characters are accepted, to match the lowercase digest built after
        // the download; uppercase input is rejected.
        if (!expected.matches("[a-f0-9]{64}")) {
            call.reject("SHA-256 \u0645\u0639\u062a\u0628\u0631 \u0644\u0627\u0632\u0645 \u0627\u0633\u062a.");
            return;
        }
        downloading = true;
        new Thread(() -> {
            // Bytes go to the .part file first and get the .apk name only after every check
            // passes; the finally block deletes whatever .part file is left.
            File part = new File(getContext().getCacheDir(), "app-update.part");
            File apk = new File(getContext().getCacheDir(), "app-update.apk");
            try {
                URL url = new URL(target);
                if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new Exception();
                HttpURLConnection connection = null;
                // Follow at most five redirects by hand so every hop stays on https
                for (int redirectCount = 0; redirectCount < 5; redirectCount += 1) {
                    connection = (HttpURLConnection) url.openConnection();
                    // Automatic following is off so each Location is checked here; a relative
                    // Location is resolved against the current URL.
                    connection.setInstanceFollowRedirects(false);
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    int code;
                    try {
                        code = connection.getResponseCode();
                    } catch (Exception e) {
                        connection.disconnect();
                        throw e;
                    }
                    if (code >= 300 && code < 400) {
                        url = new URL(url, connection.getHeaderField("Location"));
                        connection.disconnect();
                        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new Exception();
                        continue;
                    }
                    if (code != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        throw new Exception();
                    }
                    break;
                }
                // connection is null only if the loop never ran; the recheck requires the last hop
                // to have answered 200.
                if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception();
                // This is -1 when the server sends no length, and it is passed to the page
                // unchanged.
                long total = connection.getContentLengthLong();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long started = System.currentTimeMillis();
                try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        done += read;
                        // 314572800 bytes is 300 MiB and 600000 ms is ten minutes; crossing either
                        // limit aborts the download, and the partial file is then deleted.
                        if (done > 314572800L || System.currentTimeMillis() - started > 600000L) throw new Exception();
                        digest.update(buffer, 0, read);
                        output.write(buffer, 0, read);
                        JSObject progress = new JSObject();
                        progress.put("bytes", done);
                        progress.put("total", total);
                        // One progress event is sent per read, with up to 64 KiB per buffer.
                        notifyListeners("progress", progress);
                    }
                } finally {
                    connection.disconnect();
                }
                StringBuilder hash = new StringBuilder();
                byte[] bytes = digest.digest();
                // item & 255 maps the signed byte to 0..255 so negative bytes format correctly: -1
                // gives ff and 10 gives 0a.
                for (byte item : bytes) hash.append(String.format("%02x", item & 255));
                if (!expected.equals(hash.toString())) throw new Exception();
                PackageManager manager = getContext().getPackageManager();
                PackageInfo candidate = manager.getPackageArchiveInfo(part.getAbsolutePath(), 0);
                PackageInfo current = manager.getPackageInfo(getContext().getPackageName(), 0);
                // The archive must parse as a package and must carry this app's own package name.
                if (candidate == null || !getContext().getPackageName().equals(candidate.packageName)) throw new Exception();
                // Only a strictly higher version code counts, so the same version is refused.
                boolean newer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() > current.getLongVersionCode() : candidate.versionCode > current.versionCode;
                if (!newer) throw new Exception();
                // An .apk left from an earlier run is removed first, since renameTo can fail when
                // the target exists.
                if (apk.exists() && !apk.delete()) throw new Exception();
                if (!part.renameTo(apk)) throw new Exception();
                // Settings and the installer are started on the UI thread; by then the worker's
                // finally block may already have cleared downloading.
                getActivity().runOnUiThread(() -> {
                    try {
                        // From Android O the user must allow this app to install packages. Without
                        // that permission, this app's settings page opens, the call is rejected
                        // and the renamed .apk stays in the cache.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getContext().getPackageManager().canRequestPackageInstalls()) {
                            getActivity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getContext().getPackageName())));
                            call.reject("\u0627\u062c\u0627\u0632\u0647\u0654 \u0646\u0635\u0628 \u0627\u0632 \u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f \u0648 \u0633\u067e\u0633 \u062f\u0648\u0628\u0627\u0631\u0647 \u062f\u0631\u06cc\u0627\u0641\u062a \u0648 \u0646\u0635\u0628 \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.");
                            return;
                        }
                        // The authority is the package name plus .fileprovider, and getUriForFile
                        // throws if no FileProvider is declared with it, which ends in the reject
                        // below. The read grant lets the installer open the content URI.
                        Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", apk);
                        Intent install = new Intent(Intent.ACTION_VIEW);
                        install.setDataAndType(uri, "application/vnd.android.package-archive");
                        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(install);
                        call.resolve();
                    } catch (Exception e) {
                        call.reject("\u0646\u0645\u0627\u06cc\u0634 \u0646\u0635\u0628\u200c\u06a9\u0646\u0646\u062f\u0647 \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.");
                    }
                });
            } catch (Exception e) {
                // A failure in the fetch, hash, package or version checks, or the rename, rejects
                // the call with this one message.
                call.reject("\u062f\u0627\u0646\u0644\u0648\u062f \u06cc\u0627 \u0628\u0631\u0631\u0633\u06cc \u0641\u0627\u06cc\u0644 \u0622\u067e\u062f\u06cc\u062a \u0646\u0627\u0645\u0648\u0641\u0642 \u0628\u0648\u062f\u061b \u0641\u0627\u06cc\u0644 \u0628\u0627\u06cc\u062f \u0645\u062a\u0639\u0644\u0642 \u0628\u0647 \u0647\u0645\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0648 \u0646\u0633\u062e\u0647\u200c\u0627\u06cc \u062c\u062f\u06cc\u062f\u062a\u0631 \u0628\u0627\u0634\u062f.");
            } finally {
                part.delete();
                downloading = false;
            }
        }, "garmevio-update-download").start();
    }
}
