/*
 * Answers each get request from the static account alone, with no account picker and no check of
 * the cancellation signal. When an account is set, the first Sign in with Google option wins.
 */
package googlesignin;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * Stand-in for Google's credential provider, the device's sign-in service (not rebuilt): the
 * provider androidx.credentials finds through the manifest's CREDENTIAL_PROVIDER_KEY, as it finds
 * Play services' on a device before Android 14. For a Sign in with Google request it answers the
 * device's Google account as a Google ID token credential, a JWT for the request's server client
 * id and nonce signed with this stand-in's own key; with no account it answers no credential.
 */
public final class GoogleCredentialProvider implements CredentialProvider {
    /** The Google account signed in on the device, or null. */
    public static volatile String account;
    private static KeyPair key;

    public GoogleCredentialProvider(Context context) {}

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        String signedIn = account;
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption) || signedIn == null) continue;
            try {
                GetSignInWithGoogleOption google = (GetSignInWithGoogleOption) option;
                String token = idToken(signedIn, google.getServerClientId(), google.getNonce());
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(signedIn).setIdToken(token).build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                return;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account for this request")));
    }

    /**
     * The RSA key exists only in this JVM and matches none of Google's published signing keys, so
     * these tokens verify only against this key.
     */
    private static synchronized String idToken(String email, String audience, String nonce) throws Exception {
        if (key == null) key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        long now = System.currentTimeMillis() / 1000;
        JSONObject claims = new JSONObject().put("iss", "https://accounts.google.com").put("aud", audience).put("azp", audience)
            .put("sub", Integer.toUnsignedString(email.hashCode())).put("email", email).put("iat", now).put("exp", now + 3600);
        if (nonce != null) claims.put("nonce", nonce);
        String body = part("{\"alg\":\"RS256\",\"typ\":\"JWT\"}") + "." + part(claims.toString());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key.getPrivate());
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + "." + Base64.encodeToString(signer.sign(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        throw new UnsupportedOperationException("Only sign-in is stood in for");
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        // Google's provider supports clearing credential state on sign-out, but here it throws
        // instead of reaching the callback.
        throw new UnsupportedOperationException("Only sign-in is stood in for");
    }
}
