/*
 * Covers origin recovery and per-page orientation against a PlatformServer. Its documents,
 * statuses and orientations maps set what each URL answers, and its requests list records what was
 * asked. When a main-frame load fails, a valid discovery document recreates the activity on the
 * mirror it names, and a persistent one outlives the session. GarmevioRemoteJson.read is checked
 * for the limits it places on such fetches. Orientation comes from a catalog API per path, is
 * cached, and is polled only while the activity is resumed. stop ends the recovery session so one
 * test's origin does not carry into the next.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static ir.garmevio.browser.GarmevioTestApp.until;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class OriginAndOrientationTest {
    private static final String START = "https://games.example/";
    /**
     * Server maps are keyed by host and path without a scheme, the same form the requests list
     * uses.
     */
    private static final String DISCOVERY = "origin.example/garmevio-origin.json";
    private PlatformServer server;
    /**
     * The controller is kept rather than an activity because recovery recreates the activity, so
     * controller.get() can return a new instance.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void launch() throws Exception {
        server = PlatformServer.start();
        controller = GarmevioTestApp.start();
    }

    @After
    public void stop() {
        GarmevioOriginRecovery.endSession();
        server.close();
    }

    /**
     * Read from the current activity each time, since recreation replaces the WebView.
     */
    private WebView web() {
        return controller.get().getBridge().getWebView();
    }

    private void failOn(String url) {
        shadowOf(web()).getWebViewClient().onReceivedError(web(), MainActivityTest.request(url, true), MainActivityTest.error());
    }

    /**
     * Builds a version 1 document with the given mode and origin.
     */
    private void discover(String mode, String origin) {
        server.documents.put(DISCOVERY, "{\"version\": 1, \"mode\": \"" + mode + "\", \"origin\": \"" + origin + "\"}");
    }

    /** A load failure on the start origin while discovery names the mirror; gives the activity it recreated. */
    private MainActivity recoverTo(String mode) throws Exception {
        MainActivity first = controller.get();
        discover(mode, "https://games-mirror.example");
        failOn(START + "some/page");
        // Recreation follows the discovery fetch asynchronously, so the test waits until the
        // controller holds a different activity.
        until(() -> controller.get() != first);
        return controller.get();
    }

    /**
     * The mirror is given without a trailing slash, yet the new server URL has one, and the failed
     * path some/page is carried onto it.
     */
    @Test
    public void aTemporaryOriginRecreatesTheActivityOnItAndResumesThePath() throws Exception {
        MainActivity first = controller.get();
        assertNotSame(first, recoverTo("temporary"));
        assertEquals("https://games-mirror.example/", controller.get().getBridge().getConfig().getServerUrl());
        assertEquals("https://games-mirror.example/some/page", shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * After endSession, a fresh launch still starts on the mirror while the stored source matches
     * START. Rewriting source to another URL makes the next launch fall back to START.
     */
    @Test
    public void aPersistentOriginIsKeptForLaterLaunchesOfTheSameBundledUrl() throws Exception {
        MainActivity first = controller.get();
        recoverTo("persistent");
        GarmevioOriginRecovery.endSession();
        assertEquals("https://games-mirror.example/", GarmevioTestApp.start().get().getBridge().getConfig().getServerUrl());
        // commit writes synchronously, so the launch on the next line already sees the changed
        // source.
        first.getSharedPreferences("garmevio_origin_recovery", Context.MODE_PRIVATE).edit().putString("source", "https://old.example/").commit();
        assertEquals(START, GarmevioTestApp.start().get().getBridge().getConfig().getServerUrl());
    }

    /**
     * Each document is wrong in exactly one way: unknown version, unknown mode, non-HTTPS origin,
     * or an origin equal to the current one. Each failure must instead leave the error dialog,
     * whose retry reloads the same page, with the activity and server URL unchanged throughout.
     */
    @Test
    public void aBadDiscoveryDocumentChangesNothing() throws Exception {
        MainActivity activity = controller.get();
        String[] documents = {
            "{\"version\": 2, \"mode\": \"temporary\", \"origin\": \"https://games-mirror.example\"}",
            "{\"version\": 1, \"mode\": \"forever\", \"origin\": \"https://games-mirror.example\"}",
            "{\"version\": 1, \"mode\": \"temporary\", \"origin\": \"http://games-mirror.example\"}",
            "{\"version\": 1, \"mode\": \"temporary\", \"origin\": \"https://games.example\"}",
        };
        for (String document : documents) {
            server.documents.put(DISCOVERY, document);
            failOn(START + "some/page");
            MainActivityTest.retryWhenEnabled(ShadowDialog.getLatestDialog());
            assertEquals(START + "some/page", shadowOf(web()).getLastLoadedUrl());
        }
        assertSame(activity, controller.get());
        assertEquals(START, activity.getBridge().getConfig().getServerUrl());
    }

    /**
     * read accepts only https URLs without user info. It refuses a body just over 4,100 bytes as
     * past its cap, a 302 that it does not follow, and a 500.
     */
    @Test
    public void remoteJsonTakesOnlyAPlainHttpsAnswerOf200WithinTheCap() throws Exception {
        server.documents.put("origin.example/ok.json", "{\"ok\": true}");
        assertTrue(GarmevioRemoteJson.read("https://origin.example/ok.json", true).getBoolean("ok"));
        assertEquals("HTTPS URL required", assertThrows(Exception.class, () -> GarmevioRemoteJson.read("http://origin.example/ok.json", true)).getMessage());
        assertEquals("HTTPS URL required", assertThrows(Exception.class, () -> GarmevioRemoteJson.read("https://user@origin.example/ok.json", true)).getMessage());
        server.documents.put("origin.example/big.json", "{\"pad\": \"" + "x".repeat(4_100) + "\"}");
        server.documents.put("origin.example/moved.json", "{}");
        server.statuses.put("origin.example/moved.json", 302);
        server.documents.put("origin.example/failed.json", "{}");
        server.statuses.put("origin.example/failed.json", 500);
        // The assertion message is the case name, so a failure says which answer was wrongly
        // accepted.
        for (String name : new String[] { "big", "moved", "failed" }) {
            assertThrows(name, Exception.class, () -> GarmevioRemoteJson.read("https://origin.example/" + name + ".json", false));
        }
    }

    private int orientation() {
        return controller.get().getRequestedOrientation();
    }

    /**
     * The query string is dropped from the path sent to the catalog API. After the first answer,
     * the test resets portrait and closes the server, so the second start of the same page can
     * only get landscape from the cache.
     */
    @Test
    public void aStartedPageGetsItsOrientationFromTheServerAndKeepsItCached() throws Exception {
        server.orientations.put("/games/a/", "landscape");
        shadowOf(web()).getWebViewClient().onPageStarted(web(), START + "games/a/?utm=1", null);
        until(() -> orientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation());
        assertTrue(server.requests.contains("games.example/api/catalog/orientation?path=/games/a/"));
        controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        server.close();
        shadowOf(web()).getWebViewClient().onPageStarted(web(), START + "games/a/?utm=1", null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientation());
    }

    /**
     * activeGameChanged makes the activity evaluate a script that answers with the active URL as a
     * JSON string. On the shop path the game parameter is kept in the lookup while utm is dropped,
     * and "both" maps to full sensor. "sideways" is no known value, so once its answer is handled
     * the orientation stays as it was.
     */
    @Test
    public void theActiveGameKeepsItsShopParameterAndAnUnknownValueChangesNothing() throws Exception {
        server.orientations.put("/shop/?game=x", "both");
        server.orientations.put("/games/b/", "sideways");
        ShadowWebView page = shadowOf(web());
        GarmevioTestApp.call(controller.get(), "GarmevioInstallation", "activeGameChanged", new JSObject());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + START + "shop/?game=x&utm=1\"");
        until(() -> orientation() == ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, orientation());
        page.getWebViewClient().onPageStarted(web(), START + "games/b/", null);
        until(() -> server.requests.contains("games.example/api/catalog/orientation?path=/games/b/"));
        // Seeing the request does not mean its answer has been handled, so the sleep gives the
        // response time to arrive before idle runs what it posted.
        Thread.sleep(200);
        GarmevioTestApp.idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, orientation());
    }

    /**
     * The poll evaluates a script every 15 s. After pause, an orientation answer still in flight
     * is dropped, and 30 s of looper time bring no poll that mentions garmevioGameTabs.
     */
    @Test
    public void pausingStopsThePollAndDropsAnswersOnTheWay() throws Exception {
        ShadowWebView page = shadowOf(web());
        ValueCallback<String> polled = page.getLastEvaluatedJavascriptCallback();
        // idleFor advances the main looper's clock, so the 15 s timer fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotSame("the poll asks again after 15 s", polled, page.getLastEvaluatedJavascriptCallback());
        server.orientations.put("/games/a/", "landscape");
        page.getWebViewClient().onPageStarted(web(), START + "games/a/", null);
        controller.pause();
        until(() -> server.requests.contains("games.example/api/catalog/orientation?path=/games/a/"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Portrait is the launch orientation, so the landscape answer must not have been applied.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientation());
        assertFalse("no poll while paused", page.getLastEvaluatedJavascript().contains("garmevioGameTabs"));
    }
}
