/*
 * Activity that another app starts for a result, to sign in with the account active here. On the
 * main thread it checks the intent, the origin, both apps' certificate fingerprints and the
 * caller's label. A background thread then asks the server whether a session exists, and a dialog
 * lets the user approve. On approval, a second background request fetches a code, which is
 * returned to the caller. Refusals finish the activity; only a negative status check sets an
 * "unavailable" extra.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public final class GarmevioGameHandoffActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getCallingPackage is non-null only when this activity was started for a result.
        String caller = getCallingPackage(), challenge = getIntent().getStringExtra("challenge"), origin = getIntent().getStringExtra("origin");
        // The caller must be another app, the data URI must equal the link built from the supplied
        // origin and this package, and the origin must match the configured one.
        if (!Intent.ACTION_VIEW.equals(getIntent().getAction()) || caller == null || caller.equals(getPackageName()) ||
                !GarmevioGameHandoff.link(origin, getPackageName()).equals(getIntent().getDataString()) || challenge == null ||
                !challenge.matches("[a-f0-9]{64}") || origin == null || origin.isEmpty() || !origin.equals(GarmevioGameHandoff.origin(this))) { finish(); return; }
        String source = GarmevioGameHandoff.fingerprint(this, getPackageName());
        String target = GarmevioGameHandoff.fingerprint(this, caller);
        // An empty fingerprint means a package has no single verifiable signer, so the handoff
        // stops.
        if (source.isEmpty() || target.isEmpty()) { finish(); return; }
        final String label;
        try { label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(caller, 0)).toString(); }
        catch (Exception ignored) { finish(); return; }
        // The network request runs off the main thread. A failed request counts as no session.
        new Thread(() -> {
            boolean active = false;
            try { active = GarmevioGameHandoff.request(this, "status?source=" + getPackageName() + "&target=" + caller + "&sourceFingerprint=" + source + "&targetFingerprint=" + target, null).optBoolean("signedIn"); }
            catch (Exception ignored) {}
            final boolean available = active;
            runOnUiThread(() -> {
                // The activity may have been closed while the request ran, so nothing is shown or
                // set then.
                if (isFinishing() || isDestroyed()) return;
                if (!available) { setResult(RESULT_CANCELED, new Intent().putExtra("unavailable", true)); finish(); return; }
                showApproval(label, caller, challenge, source, target);
            });
        }, "garmevio-handoff-status").start();
    }

    private void showApproval(String label, String target, String challenge, String source, String targetFingerprint) {
        new AlertDialog.Builder(this).setTitle("ورود با حساب این بازی")
            .setMessage("با حساب فعلی این بازی وارد «" + label + "» می\u200cشوی. ادامه می\u200cدهی؟")
            .setNegativeButton("انصراف", (dialog, item) -> finish())
            .setPositiveButton("ادامه", (dialog, item) -> approve(target, challenge, source, targetFingerprint))
            .setOnCancelListener(dialog -> finish()).show();
    }

    private void approve(String target, String challenge, String source, String targetFingerprint) {
        new Thread(() -> {
            String code = null;
            try {
                code = GarmevioGameHandoff.request(this, "approve", new JSONObject()
                    .put("source", getPackageName()).put("target", target).put("challenge", challenge)
                    .put("sourceFingerprint", source).put("targetFingerprint", targetFingerprint)).optString("code");
            } catch (Exception ignored) {}
            final String result = code;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // Only a 64-char lowercase hex code is returned. Anything else finishes the
                // activity with no result set.
                if (result != null && result.matches("[a-f0-9]{64}")) setResult(RESULT_OK, new Intent().putExtra("code", result));
                finish();
            });
        }, "garmevio-handoff-approval").start();
    }
}
