/*
 * Robolectric tests of the account handoff between games, checked from both sides. In one
 * direction, this app asks a selected game for a login code through the GarmevioInstallation
 * plugin. In the other, this app's GarmevioGameHandoffActivity answers such a request from another
 * game after checking with a local PlatformServer. Setup starts that server, launches MainActivity
 * and gives this app one signer. It also installs the GAME package with an exported handoff
 * activity, its own signer and a label. checkActivities(true) makes a start of an unresolvable
 * activity fail, and the server is closed after each test.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.webkit.CookieManager;

import com.getcapacitor.JSObject;

import java.security.MessageDigest;
import java.util.concurrent.BlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class HandoffTest {
    private static final String GAME = "com.apphteam.sudoku";
    /**
     * CHALLENGE is 64 lowercase hex characters; its uppercase form is refused further down, so
     * case matters.
     */
    private static final String CHALLENGE = "c4".repeat(32);
    /**
     * This value goes in the hteam_session cookie, and the server counts it as signed in only
     * after the test adds it to signedIn.
     */
    private static final String SESSION = "5e55".repeat(16);
    private PlatformServer server;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // The server records the requests it receives, the sessions it treats as signed in and the
        // codes it approves, and the tests inspect all three.
        server = PlatformServer.start();
        main = GarmevioTestApp.start().get();
        signers(main.getPackageName(), "this app");
        ActivityInfo handoff = new ActivityInfo();
        handoff.packageName = GAME;
        handoff.name = GarmevioGameHandoffActivity.class.getName();
        // The activity is exported so that this app may start it inside the other package.
        handoff.exported = true;
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.activities = new ActivityInfo[] { handoff };
        shadowOf(main.getPackageManager()).installPackage(game);
        // The label set here is what the approval dialog shows, which a later test checks by
        // looking for Sudoku.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(GAME).applicationInfo.nonLocalizedLabel = "Sudoku";
        signers(GAME, "sudoku");
        shadowOf(main.getApplication()).checkActivities(true);
    }

    @After
    public void stop() {
        server.close();
    }

    /**
     * The package gets one signature per string, each made of that string's bytes, and these
     * replace its signing info. The fingerprint checked later is SHA-256 over those bytes.
     */
    private void signers(String packageName, String... certificates) {
        SigningInfo signing = new SigningInfo();
        Signature[] signatures = new Signature[certificates.length];
        for (int index = 0; index < certificates.length; index++) signatures[index] = new Signature(certificates[index].getBytes());
        shadowOf(signing).setSignatures(signatures);
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(packageName).signingInfo = signing;
    }

    private JSObject open(String packageName, String challenge) {
        return new JSObject().put("packageName", packageName).put("challenge", challenge);
    }

    @Test
    public void appHandoffIdentityGivesTheSingleSignersFingerprint() throws Exception {
        JSObject identity = GarmevioTestApp.call(main, "GarmevioInstallation", "appHandoffIdentity", new JSObject());
        assertEquals(main.getPackageName(), identity.getString("packageName"));
        // The fingerprint is the lowercase hex SHA-256 of the single signer certificate's bytes.
        assertEquals(IdentityTest.hex(MessageDigest.getInstance("SHA-256").digest("this app".getBytes())), identity.getString("fingerprint"));
        signers(main.getPackageName(), "one", "two");
        // With two signers there is no single fingerprint, so the call answers with an empty
        // string rather than a refusal.
        assertEquals("", GarmevioTestApp.call(main, "GarmevioInstallation", "appHandoffIdentity", new JSObject()).getString("fingerprint"));
    }

    /** Opens the selected game's handoff and answers it as that game would. */
    private JSObject openAndAnswer(int result, Intent data) throws Exception {
        BlockingQueue<JSObject> answer = GarmevioTestApp.send(main, "GarmevioInstallation", "openSelectedGameAccount", open(GAME, CHALLENGE));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // This waits until the plugin has started the game's handoff activity for a result.
        GarmevioTestApp.until(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        Intent opened = started[0].intent;
        assertEquals(new ComponentName(GAME, GarmevioGameHandoffActivity.class.getName()), opened.getComponent());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The data URL ends with the target game's package, and the receiving handoff activity, as
        // tested below, refuses a link that names another package.
        assertEquals("https://games.example/app-link/handoff/" + GAME, opened.getDataString());
        assertEquals("https://games.example", opened.getStringExtra("origin"));
        assertEquals(CHALLENGE, opened.getStringExtra("challenge"));
        // The game's result code and data are delivered to MainActivity as the result of that
        // start.
        shadowOf(main).receiveResult(opened, result, data);
        return GarmevioTestApp.await(answer);
    }

    @Test
    public void openSelectedGameAccountMapsTheGamesAnswer() throws Exception {
        String code = "ab".repeat(32);
        // A code of 64 hex characters passes through unchanged.
        assertEquals(code, openAndAnswer(Activity.RESULT_OK, new Intent().putExtra("code", code)).getString("code"));
        // A code of the wrong length is rejected.
        assertTrue(openAndAnswer(Activity.RESULT_OK, new Intent().putExtra("code", "abc")).optBoolean("rejected"));
        // A cancel that is flagged unavailable is rejected.
        assertTrue(openAndAnswer(Activity.RESULT_CANCELED, new Intent().putExtra("unavailable", true)).optBoolean("rejected"));
        // A plain cancel with no data resolves without a rejection.
        assertFalse(openAndAnswer(Activity.RESULT_CANCELED, null).optBoolean("rejected"));
    }

    @Test
    public void openSelectedGameAccountRefusesThisAppABadRequestOrAMissingGame() throws Exception {
        // There are three bad requests: this app's own package, a bare name and an uppercase
        // challenge, and all three get the same message.
        for (JSObject request : new JSObject[] { open(main.getPackageName(), CHALLENGE), open("sudoku", CHALLENGE), open(GAME, "C4".repeat(32)) }) {
            assertEquals("بازی مبدأ یا درخواست ورود معتبر نیست.", GarmevioTestApp.call(main, "GarmevioInstallation", "openSelectedGameAccount", request).getString("message"));
        }
        // A well-formed package that is not installed gets a different message, which is checked
        // only by its start because more text follows.
        JSObject missing = GarmevioTestApp.call(main, "GarmevioInstallation", "openSelectedGameAccount", open("com.apphteam.missing", CHALLENGE));
        assertTrue(missing.getString("message").startsWith("بازی انتخاب‌شده نصب نیست"));
    }

    /** This app's handoff activity, started for a result by the other game. */
    private ActivityController<GarmevioGameHandoffActivity> handoff(String caller, String link, String origin) throws Exception {
        // This mimics the other game starting the activity, with the view action, the handoff link
        // and the origin and challenge extras.
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse(link)).putExtra("origin", origin).putExtra("challenge", CHALLENGE);
        ActivityController<GarmevioGameHandoffActivity> controller = Robolectric.buildActivity(GarmevioGameHandoffActivity.class, intent);
        // The caller is set before setup, because the activity's start runs inside setup; a null
        // caller is one of the wrong starts tested below.
        shadowOf(controller.get()).setCallingPackage(caller);
        controller.setup();
        // This returns once the activity has either finished or shown its approval dialog,
        // whichever the server's answer leads to.
        GarmevioTestApp.until(() -> controller.get().isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return controller;
    }

    /**
     * The link names this app's own package, which the handoff activity requires.
     */
    private static final String LINK = "https://games.example/app-link/handoff/com.apphteam.match3";

    @Test
    public void theHandoffActivityAsksTheServerAndReturnsTheApprovedCode() throws Exception {
        // The cookie is set, but the server does not know the session yet, so the first handoff
        // finds the user signed out.
        CookieManager.getInstance().setCookie("https://games.example", "hteam_session=" + SESSION);
        GarmevioGameHandoffActivity signedOut = handoff(GAME, LINK, "https://games.example").get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signedOut).getResultCode());
        assertTrue(shadowOf(signedOut).getResultIntent().getBooleanExtra("unavailable", false));
        // The status query names this app as the source and the calling game as the target.
        assertTrue(server.requests.get(0).contains("status?source=com.apphteam.match3&target=" + GAME));
        server.signedIn.add(SESSION);
        GarmevioGameHandoffActivity approving = handoff(GAME, LINK, "https://games.example").get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog names the calling game by its label, and pressing the positive button
        // approves the handoff.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Sudoku"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GarmevioTestApp.until(approving::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(approving).getResultCode());
        String code = shadowOf(approving).getResultIntent().getStringExtra("code");
        // The server recorded the approval under the returned code, tied to the challenge that was
        // sent.
        assertTrue(server.approvals.get(code).contains(CHALLENGE));
        // The stored dialog is cleared so that the next wait cannot end on the previous dialog.
        ShadowAlertDialog.reset();
        GarmevioGameHandoffActivity cancelled = handoff(GAME, LINK, "https://games.example").get();
        // Declining takes only one idle pass of the main looper to finish the activity with a
        // cancelled result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GarmevioTestApp.idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    @Test
    public void theHandoffActivityFinishesAtOnceOnAWrongStart() throws Exception {
        // A link for another package, a foreign origin and an unknown caller each make the
        // activity finish, and the empty request log shows that none of them reached the server.
        assertTrue(handoff(GAME, LINK.replace("match3", "sudoku"), "https://games.example").get().isFinishing());
        assertTrue(handoff(GAME, LINK, "https://other.example").get().isFinishing());
        assertTrue(handoff(null, LINK, "https://games.example").get().isFinishing());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void clearAssetCacheClearsTheDiskCacheToo() throws Exception {
        assertFalse(GarmevioTestApp.call(main, "GarmevioInstallation", "clearAssetCache", new JSObject()).optBoolean("rejected"));
        assertTrue(shadowOf(main.getBridge().getWebView()).didClearCacheIncludeDiskFiles());
    }
}
