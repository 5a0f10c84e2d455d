package com.gameanalytics.sdk;

import android.app.Activity;

/**
 * Stand-in for the GameAnalytics Android SDK, which no registry here serves: only the member that
 * GameAnalyticsTracker calls. It records the initialization and sends nothing anywhere.
 */
public final class GameAnalytics {
    private static volatile String[] keys;

    private GameAnalytics() {}

    public static void initialize(Activity activity, String gameKey, String secretKey) {
        if (activity == null) throw new NullPointerException("activity");
        keys = new String[] { gameKey, secretKey };
    }

    /** The game key and secret key of the last initialization, or null before any. */
    public static String[] initialized() {
        return keys;
    }
}
