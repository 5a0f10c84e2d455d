/*
 * Relays a purchase PendingIntent passed in the purchase extra: it starts that sender's screen,
 * then hands that screen's result code and data back unchanged to whoever started this activity,
 * and finishes.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

public final class BillingActivity extends Activity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // On recreation the purchase screen was already launched, so it is not started twice; its
        // result still arrives in onActivityResult.
        if (state != null) return;
        PendingIntent purchase = getIntent().getParcelableExtra("purchase");
        try {
            if (purchase == null) throw new IllegalArgumentException();
            IntentSender sender = purchase.getIntentSender();
            startIntentSenderForResult(sender, 1, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // A missing extra or a failed launch ends the activity cancelled with RESPONSE_CODE 6.
            setResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 6));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 1 is the request code passed in onCreate; results for any other request are ignored.
        if (request == 1) {
            setResult(result, data);
            finish();
        }
    }
}
