/*
 * Robolectric tests of the GarmevioAppUpdate plugin and of the analytics start at launch. Each
 * call goes through the bridge via GarmevioTestApp, as the page would make it. A fresh
 * MainActivity is launched before every test. The tests cover the build's info, blocking and
 * releasing the back button, and opening store links with a fallback to the system chooser. They
 * also cover refusal of a download in a store build and refusal of calls once the WebView shows a
 * foreign origin.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.gameanalytics.sdk.GameAnalytics;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private MainActivity main;

    @Before
    public void launch() {
        main = GarmevioTestApp.start().get();
    }

    /**
     * Every call in this class goes to the GarmevioAppUpdate plugin, and the method name selects
     * the action.
     */
    private JSObject update(String method, JSObject data) throws Exception {
        return GarmevioTestApp.call(main, "GarmevioAppUpdate", method, data);
    }

    @Test
    public void gameAnalyticsStartsWithTheKeyResources() {
        // initialized() must return exactly the game key and then the secret key that launching
        // the activity passed on, so both resources reached the initialize call.
        assertArrayEquals(new String[] { main.getString(R.string.garmevio_gameanalytics_game_key), main.getString(R.string.garmevio_gameanalytics_secret_key) },
            GameAnalytics.initialized());
    }

    @Test
    public void infoDescribesThisBuild() throws Exception {
        // These expected values are the ones this build is configured with, so changing the
        // build's game, package, version code or store means updating them here.
        JSObject info = update("info", new JSObject());
        assertEquals("cafebazi", info.getString("game"));
        assertEquals("com.apphteam.match3", info.getString("package"));
        assertEquals(766, info.getInt("version"));
        assertEquals("myket", info.getString("store"));
    }

    @Test
    public void blockBackSwallowsBackUntilReleased() throws Exception {
        update("blockBack", new JSObject().put("required", true));
        // This records the script evaluated when the block was set, so the next check can show
        // that pressing back evaluated nothing new.
        String asked = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        main.getOnBackPressedDispatcher().onBackPressed();
        // The last script is unchanged, so back was swallowed without the page being asked.
        assertEquals(asked, shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript());
        update("blockBack", new JSObject().put("required", false));
        main.getOnBackPressedDispatcher().onBackPressed();
        // Once released, back reaches the page through a script that calls garmevioHandleBack.
        assertTrue(shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript().contains("garmevioHandleBack"));
    }

    @Test
    public void openSendsAWebLinkToTheStoreOrElseAChooser() throws Exception {
        update("open", new JSObject().put("url", "https://myket.example/app/com.apphteam.match3"));
        Intent store = shadowOf(main).getNextStartedActivity();
        // With no chooser registered yet, the link goes out as an intent aimed at the store
        // package, with the URL as its data.
        assertEquals("ir.mservices.market", store.getPackage());
        assertEquals("https://myket.example/app/com.apphteam.match3", store.getDataString());
        // A device without the store: only the system's chooser takes the link.
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter choose = new IntentFilter(Intent.ACTION_CHOOSER);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        // checkActivities(true) makes a start fail unless some activity resolves it, so the store
        // intent now fails and the plugin falls back to the chooser registered above.
        shadowOf(main.getApplication()).checkActivities(true);
        update("open", new JSObject().put("url", "https://myket.example/app/com.apphteam.match3"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(main).getNextStartedActivity().getAction());
        // Each link breaks one rule: the first uses a scheme other than https, the second is an
        // https URL with no host, and the third carries user info.
        for (String link : new String[] { "ftp://myket.example/app", "https:app", "https://user@myket.example/app" }) {
            assertTrue(link, update("open", new JSObject().put("url", link)).optBoolean("rejected"));
        }
    }

    @Test
    public void downloadIsRefusedInAStoreBuildAndOtherOriginsAreUntrusted() throws Exception {
        // The hash is 64 hex characters, a well-formed SHA-256, so the refusal does not come from
        // a malformed digest.
        JSObject download = update("download", new JSObject().put("url", "https://games.example/app.apk").put("sha256", "ab".repeat(32)));
        assertTrue(download.optBoolean("rejected"));
        // No partial download file may be left in the cache after the refusal.
        assertFalse(new java.io.File(main.getCacheDir(), "app-update.part").exists());
        // After the WebView moves to another site, even the harmless info call is refused with the
        // untrusted-origin message.
        main.getBridge().getWebView().loadUrl("https://other.example/");
        assertEquals("Untrusted origin", update("info", new JSObject()).getString("message"));
    }
}
