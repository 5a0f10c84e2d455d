/*
 * Exercises the GarmevioGoogleAuth plugin's two sign-in methods. Static fields on
 * GoogleCredentialProvider and PlayGames decide who is signed in and whether server access was
 * declined. launch turns off the framework credential service, starts the activity and resets
 * those fields, so each test begins with a signed-in account and player. google returns the queue
 * its answer will arrive on, which lets two calls overlap, while playGames waits for its answer.
 */
package ir.garmevio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.google.android.gms.games.PlayGames;

import googlesignin.GoogleCredentialProvider;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String CLIENT = "1234-web.apps.googleusercontent.com";
    /**
     * Sixty-four lowercase hex characters; the same nonce in uppercase is refused below.
     */
    private static final String NONCE = "9d".repeat(32);
    /**
     * The generic failure message the tests expect for bad input, a provider error, declined
     * server access and a missing player.
     */
    private static final String FAILED = "ورود گوگل انجام نشد یا لغو شد؛ دوباره تلاش کن.";
    private MainActivity main;

    @Before
    public void launch() {
        // A device without the framework's credential service: the library takes the provider in the manifest.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        main = GarmevioTestApp.start().get();
        GoogleCredentialProvider.account = "player@gmail.example";
        PlayGames.player = "player";
        PlayGames.serverAccessDeclined = false;
    }

    private BlockingQueue<JSObject> google(String clientId, String nonce) {
        return GarmevioTestApp.send(main, "GarmevioGoogleAuth", "googleSignIn", new JSObject().put("clientId", clientId).put("nonce", nonce));
    }

    private JSObject playGames(String appId) throws Exception {
        return GarmevioTestApp.call(main, "GarmevioGoogleAuth", "playGamesSignIn", new JSObject().put("clientId", CLIENT).put("appId", appId));
    }

    /**
     * A second call while the first is still open is refused with a busy message. The first then
     * resolves to a JWT whose payload is its second dot-separated part, decoded as URL-safe
     * Base64, which must carry the nonce and the client id as aud.
     */
    @Test
    public void googleSignInResolvesAnIdTokenForTheClientAndNonce() throws Exception {
        BlockingQueue<JSObject> first = google(CLIENT, NONCE);
        assertEquals("یک ورود در حال انجام است.", GarmevioTestApp.await(google(CLIENT, NONCE)).getString("message"));
        String token = GarmevioTestApp.await(first).getString("idToken");
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8));
        assertEquals(NONCE, claims.getString("nonce"));
        assertEquals(CLIENT, claims.getString("aud"));
    }

    /**
     * A client id of another form, an uppercase nonce and an empty provider account each get the
     * generic failure. A call made from a page on another origin gets its own message.
     */
    @Test
    public void googleSignInRejectsBadInputAProviderErrorOrAnotherOrigin() throws Exception {
        assertEquals(FAILED, GarmevioTestApp.await(google("1234.example.com", NONCE)).getString("message"));
        assertEquals(FAILED, GarmevioTestApp.await(google(CLIENT, "9D".repeat(32))).getString("message"));
        GoogleCredentialProvider.account = null;
        assertEquals(FAILED, GarmevioTestApp.await(google(CLIENT, NONCE)).getString("message"));
        // Moving the WebView to another host is enough for the origin check to refuse the call.
        main.getBridge().getWebView().loadUrl("https://other.example/");
        assertEquals("ورود از این مبدأ مجاز نیست.", GarmevioTestApp.await(google(CLIENT, NONCE)).getString("message"));
    }

    /**
     * Only the app id from the string resource yields a server auth code, and another id gets a
     * configuration message. A declined server access, which yields an empty code, fails, as does
     * a missing player. Restoring both fields makes the call resolve again.
     */
    @Test
    public void playGamesSignInResolvesTheServerAuthCodeForThisAppsId() throws Exception {
        String appId = main.getString(R.string.garmevio_play_games_app_id);
        assertTrue(playGames(appId).getString("serverAuthCode").length() > 0);
        assertTrue(playGames("999999999").getString("message").startsWith("تنظیمات Play Games"));
        PlayGames.serverAccessDeclined = true;
        assertEquals(FAILED, playGames(appId).getString("message"));
        PlayGames.player = null;
        assertEquals(FAILED, playGames(appId).getString("message"));
        PlayGames.player = "player";
        PlayGames.serverAccessDeclined = false;
        assertTrue(playGames(appId).has("serverAuthCode"));
    }
}
