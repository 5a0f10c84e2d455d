/*
 * Exposes two sign-in methods to the Capacitor web layer. googleSignIn returns a Google ID token
 * from Credential Manager, and playGamesSignIn returns a Play Games server auth code. Each call
 * first passes begin, which checks the WebView's current origin and the shared busy flag. It then
 * validates its arguments, runs the platform flow on the UI thread, and ends by clearing busy,
 * either just before resolving or in the reject path, so one sign-in runs at a time.
 */
package ir.garmevio.browser;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.CancellationSignal;

import androidx.core.content.ContextCompat;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Objects;

@CapacitorPlugin(name = "GarmevioGoogleAuth")
public final class GarmevioGoogleAuthPlugin extends Plugin {
  /**
   * Set by begin and cleared on every resolve or reject path after it; while it is true, new
   * sign-in calls are rejected.
   */
  private boolean busy;
  // Only the app's own origin may start a sign-in; plain http is allowed in debuggable builds only.
  private boolean trusted() {
    // Any exception while reading the config or parsing URLs yields false, so the call is
    // rejected.
    try {
      String configured = bridge.getConfig().getServerUrl();
      // Uses the bridge's local URL when no server URL is configured.
      Uri expected = Uri.parse(configured == null ? bridge.getLocalUrl() : configured);
      Uri actual = Uri.parse(bridge.getWebView().getUrl());
      boolean debuggable =
        (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      return ("https".equals(actual.getScheme()) ||
        (debuggable && "http".equals(actual.getScheme())))
        && Objects.equals(expected.getScheme(), actual.getScheme())
        && Objects.equals(expected.getHost(), actual.getHost())
        && expected.getPort() == actual.getPort();
    } catch (Exception error) { return false; }
  }
  private boolean begin(PluginCall call) {
    // The origin is checked before busy, so a rejected origin never sets the flag.
    if (!trusted()) { call.reject("ورود از این مبدأ مجاز نیست."); return false; }
    if (busy) { call.reject("یک ورود در حال انجام است."); return false; }
    busy = true;
    return true;
  }
  /**
   * Clears busy before rejecting so a later attempt can start.
   */
  private void failed(PluginCall call) {
    busy = false;
    call.reject("ورود گوگل انجام نشد یا لغو شد؛ دوباره تلاش کن.");
  }
  @PluginMethod
  public void googleSignIn(PluginCall call) {
    if (!begin(call)) return;
    String clientId = call.getString("clientId");
    String nonce = call.getString("nonce");
    // The nonce must be exactly 64 lowercase hex characters; a bad clientId or nonce goes through
    // failed so busy is cleared.
    if (clientId == null || !clientId.endsWith(".apps.googleusercontent.com") ||
      nonce == null || !nonce.matches("[a-f0-9]{64}")) { failed(call); return; }
    // The request is built and launched on the UI thread, and the callback is delivered on the
    // main executor.
    getActivity().runOnUiThread(() -> {
      try {
        GetSignInWithGoogleOption option = new GetSignInWithGoogleOption.Builder(clientId)
          .setNonce(nonce).build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
          .addCredentialOption(option).build();
        CredentialManager.create(getContext()).getCredentialAsync(getActivity(), request,
          new CancellationSignal(), ContextCompat.getMainExecutor(getContext()),
          new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override public void onResult(GetCredentialResponse response) {
              try {
                var credential = response.getCredential();
                // A Google ID token arrives as a CustomCredential; any other type, or a parse
                // error in createFrom, falls to the catch and fails the call.
                if (!(credential instanceof CustomCredential)) throw new IllegalArgumentException();
                String idToken = GoogleIdTokenCredential.createFrom(credential.getData()).getIdToken();
                JSObject value = new JSObject(); value.put("idToken", idToken);
                busy = false; call.resolve(value);
              } catch (Exception error) { failed(call); }
            }
            // Cancellation and every other credential error end the same way as a bad result.
            @Override public void onError(GetCredentialException error) { failed(call); }
          });
      } catch (Exception error) { failed(call); }
    });
  }

  @PluginMethod
  public void playGamesSignIn(PluginCall call) {
    if (!begin(call)) return;
    String clientId = call.getString("clientId");
    String appId = call.getString("appId");
    if (clientId == null || !clientId.endsWith(".apps.googleusercontent.com") ||
      appId == null || !appId.matches("[0-9]{6,30}") ||
      !appId.equals(getContext().getString(R.string.garmevio_play_games_app_id))) {
      // Clears busy directly because this path rejects with a configuration message rather than
      // the generic one in failed.
      busy = false;
      call.reject("تنظیمات Play Games در این APK موجود نیست؛ نسخه\u0654 جدید بساز.");
      return;
    }
    getActivity().runOnUiThread(() -> {
      try {
        // The SDK is initialized before any sign-in client is requested.
        PlayGamesSdk.initialize(getContext());
        PlayGames.getGamesSignInClient(getActivity()).signIn()
          .addOnSuccessListener(result -> {
            // A successful task can still report an unauthenticated player, which is treated as
            // failure.
            if (!result.isAuthenticated()) { failed(call); return; }
            PlayGames.getGamesSignInClient(getActivity())
              .requestServerSideAccess(clientId, false)
              .addOnSuccessListener(code -> {
                // A null or empty code counts as failure rather than being resolved.
                if (code == null || code.isEmpty()) { failed(call); return; }
                JSObject value = new JSObject(); value.put("serverAuthCode", code);
                busy = false; call.resolve(value);
              })
              .addOnFailureListener(error -> failed(call));
          })
          .addOnFailureListener(error -> failed(call));
      } catch (Exception error) { failed(call); }
    });
  }
}
