/*
 * Reads the game and secret keys from the activity's string resources and passes both, with that
 * activity as context, to GameAnalytics.initialize, the only analytics call this class makes.
 */
package ir.garmevio.browser;

import android.app.Activity;

import com.gameanalytics.sdk.GameAnalytics;

public final class GameAnalyticsTracker {
    public static void start(Activity activity) {
        String gameKey = activity.getString(R.string.garmevio_gameanalytics_game_key);
        String secretKey = activity.getString(R.string.garmevio_gameanalytics_secret_key);
        // Empty key resources leave analytics off; initialization is never attempted.
        if (gameKey.isEmpty() || secretKey.isEmpty()) return;
        GameAnalytics.initialize(activity, gameKey, secretKey);
    }
}
