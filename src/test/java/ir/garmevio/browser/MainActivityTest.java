/*
 * Drives MainActivity's WebView handling through Robolectric shadows: back navigation, the exit
 * prompt, load-error dialogs, the offline page and microphone permission requests. Each test
 * starts a PlatformServer and a fresh activity in launch, and stop closes the server. No page
 * script runs, so the tests answer the last evaluateJavascript callback with JSON literals
 * themselves. They also call the WebViewClient and WebChromeClient hooks directly with the
 * request, error and response fakes below, which OriginAndOrientationTest reuses.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The server URL the activity starts on; paths are appended directly, so the trailing slash is
     * part of the value.
     */
    private static final String START = "https://games.example/";
    private PlatformServer server;
    private MainActivity activity;
    private WebView web;
    /**
     * The shadow records loads, JavaScript evaluations and goBack calls, and lets a test set
     * canGoBack.
     */
    private ShadowWebView page;

    @Before
    public void launch() throws Exception {
        server = PlatformServer.start();
        activity = GarmevioTestApp.start().get();
        web = activity.getBridge().getWebView();
        page = shadowOf(web);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * Each answer goes to whichever callback is pending at that moment. A second answer therefore
     * reaches the script that the first answer led to, for example the page's back handler and
     * then the before-exit hook. idle then runs the main-looper work those answers queued.
     */
    private void back(String... answers) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        for (String answer : answers) page.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        GarmevioTestApp.idle();
    }

    /**
     * A bare GET with no headers; mainFrame tells a page load apart from a subresource, which
     * decides whether an error shows the dialog.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A fixed network failure with code -2 and a host-lookup description, used whenever a test
     * needs a load error.
     */
    static WebResourceError error() {
        return new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    /**
     * An HTML response that carries only the status code, with empty headers and a null body.
     */
    private static WebResourceResponse status(int code) {
        return new WebResourceResponse("text/html", "utf-8", code, "status", Map.of(), null);
    }

    /**
     * First the page claims back (answer "true"), so no history step follows. Then, with history
     * available and the page declining, the WebView goes back once. With neither, away from START,
     * the activity reloads START instead of finishing.
     */
    @Test
    public void backIsHandledByThePageThenHistoryThenTheStartUrl() {
        web.loadUrl(START + "games/a/");
        back("true");
        assertTrue(page.getLastEvaluatedJavascript().contains("garmevioHandleBack"));
        assertEquals(0, page.getGoBackInvocations());
        // The shadow reports no history until told otherwise.
        page.setCanGoBack(true);
        back("false");
        assertEquals(1, page.getGoBackInvocations());
        page.setCanGoBack(false);
        web.loadUrl(START + "games/b/");
        back("false");
        assertEquals(START, page.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    /**
     * With nothing pending, completeExit is rejected with a message. back("false", "true") leaves
     * an exit pending, because the before-exit hook reports a prompt of its own. Another back only
     * asks the page again. completeExit(false) resolves, keeps the activity running and clears the
     * pending exit, so the next completeExit(true) is rejected. A new pending exit confirmed with
     * true finishes the activity.
     */
    @Test
    public void exitConfirmationFinishesOnlyAPendingPrompt() throws Exception {
        assertEquals("No pending platform exit", completeExit(true).getString("message"));
        back("false", "true");
        back("false");
        assertTrue("a pending prompt is not asked again", page.getLastEvaluatedJavascript().contains("garmevioHandleBack"));
        assertFalse(completeExit(false).optBoolean("rejected"));
        assertFalse(activity.isFinishing());
        assertTrue(completeExit(true).optBoolean("rejected"));
        back("false", "true");
        assertFalse(completeExit(true).optBoolean("rejected"));
        assertTrue(activity.isFinishing());
    }

    /**
     * At START with no history, the page declines back and the before-exit hook reports no prompt,
     * so the activity finishes without waiting for completeExit.
     */
    @Test
    public void exitWithoutAPromptFinishesAtOnce() {
        back("false", "false");
        assertTrue(page.getLastEvaluatedJavascript().contains("garmevioBeforeExit"));
        assertTrue(activity.isFinishing());
    }

    /**
     * Calls the plugin method and waits for its answer; the tests read rejected and message from
     * the returned object.
     */
    private JSObject completeExit(boolean exit) throws Exception {
        return GarmevioTestApp.call(activity, "GarmevioInstallation", "completeExit", new JSObject().put("exit", exit));
    }

    /**
     * A main-frame 404 and a failed subresource both leave no dialog. Only the main-frame 503
     * shows it, and it hides the WebView by setting its alpha to 0 until the retried page commits.
     */
    @Test
    public void aMainFrameErrorOr5xxShowsTheDialogAndRetryReloads() throws Exception {
        page.getWebViewClient().onReceivedHttpError(web, request(START + "games/a/", true), status(404));
        page.getWebViewClient().onReceivedError(web, request(START + "app.js", false), error());
        assertNull(ShadowDialog.getLatestDialog());
        page.getWebViewClient().onReceivedHttpError(web, request(START + "games/a/", true), status(503));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0f, web.getAlpha(), 0f);
        retryWhenEnabled(dialog);
        assertFalse(dialog.isShowing());
        assertEquals(START + "games/a/", page.getLastLoadedUrl());
        // Committing the retried page is what brings the WebView back to full alpha.
        page.getWebViewClient().onPageCommitVisible(web, START + "games/a/");
        assertEquals(1f, web.getAlpha(), 0f);
    }

    /**
     * The retry button may not be enabled when the dialog appears, so the wait comes first.
     * performClick returns true only when a click listener ran, and idle lets the reload it queued
     * take place.
     */
    static void retryWhenEnabled(Dialog dialog) throws InterruptedException {
        GarmevioTestApp.until(() -> dialog.findViewById(R.id.platform_dialog_retry).isEnabled());
        assertTrue(dialog.findViewById(R.id.platform_dialog_retry).performClick());
        GarmevioTestApp.idle();
    }

    /**
     * A main-frame network error offers an offline button. Its click opens a second dialog whose
     * content root holds a closing view at index 0 and a WebView at index 1 pointed at the bundled
     * page.
     */
    @Test
    public void offlineGamesOpenTheBundledPage() throws Exception {
        page.getWebViewClient().onReceivedError(web, request(START, true), error());
        ShadowDialog.getLatestDialog().findViewById(R.id.platform_dialog_offline).performClick();
        Dialog offline = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) offline.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/garmevio-offline/index.html", shadowOf((WebView) root.getChildAt(1)).getLastLoadedUrl());
        // Opening the asset proves the file that WebView loads is packaged with the app; the
        // stream is closed at once.
        activity.getAssets().open("garmevio-offline/index.html").close();
        // Clicking the view at index 0 must dismiss the offline dialog.
        root.getChildAt(0).performClick();
        assertFalse(offline.isShowing());
    }

    /**
     * A permission request that records what the activity grants, or that it denied.
     */
    static final class Permission extends PermissionRequest {
        final String origin;
        final String[] resources;
        String[] granted;
        boolean denied;

        Permission(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Hands the request to the WebChromeClient and returns it so a test can read granted or denied
     * afterwards.
     */
    private Permission askMicrophone(String origin, String... resources) {
        Permission request = new Permission(origin, resources);
        page.getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /**
     * Audio plus video from START makes the activity ask Android for RECORD_AUDIO. A granted
     * result under request code 1 then grants only the audio resource, dropping video.
     */
    @Test
    public void theMicrophoneIsGrantedToTheStartOriginAfterThePermission() {
        Permission request = askMicrophone(START, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, request.granted);
    }

    /**
     * Another host, plain http on the same host, and a video-only request are each denied at once,
     * without asking Android for the permission. The refused result and the empty one both end in
     * a denial.
     */
    @Test
    public void theMicrophoneIsDeniedOnRefusalAnotherOriginOrWithoutAudio() {
        assertTrue(askMicrophone("https://other.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);
        assertTrue(askMicrophone("http://games.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE).denied);
        assertTrue(askMicrophone(START, PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Permission refused = askMicrophone(START, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_DENIED });
        Permission interrupted = askMicrophone(START, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Empty arrays are what the activity receives when the system permission dialog is
        // interrupted.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(refused.denied && interrupted.denied);
    }
}
