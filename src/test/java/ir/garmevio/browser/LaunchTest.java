/*
 * Launches the app under Robolectric and checks the first screen in one pass. It covers the
 * application class, the URL the bridge's WebView was asked to load, that WebView's settings, the
 * four plugins on the bridge, the portrait lock and how AppMetrica was activated.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.appmetrica.analytics.AppMetrica;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchLoadsTheServerUrlWithThePlugins() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GarmevioApplication);
        MainActivity activity = GarmevioTestApp.start().get();
        WebView webView = activity.getBridge().getWebView();
        // The shadow records the last URL passed to loadUrl, so this shows what the bridge asked
        // for even though no page is rendered.
        String loaded = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loaded " + loaded);
        assertEquals("https://games.example/", loaded);
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        // The assertion message is the plugin name, so a failure names the plugin the bridge does
        // not have.
        for (String plugin : new String[] { "GarmevioAppUpdate", "GarmevioBilling", "GarmevioInstallation", "GarmevioGoogleAuth" }) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // The activation config must carry the key from the string resource with location tracking
        // off, and automatic tracking must be bound to this application.
        assertEquals(activity.getString(R.string.garmevio_appmetrica_api_key), AppMetrica.activation().apiKey);
        assertFalse(AppMetrica.activation().locationTracking);
        assertEquals(RuntimeEnvironment.getApplication(), AppMetrica.autoTracked());
    }
}
