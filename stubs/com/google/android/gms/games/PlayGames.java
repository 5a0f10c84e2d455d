package com.google.android.gms.games;

import android.app.Activity;

/**
 * Stand-in for Play Games v2's entry point (see PlayGamesSdk). It holds the device's Play Games
 * state: the signed-in player, or null, and whether that player declined server-side access.
 */
public final class PlayGames {
    public static volatile String player;
    public static volatile boolean serverAccessDeclined;

    private PlayGames() {}

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (!PlayGamesSdk.initialized) throw new IllegalStateException("PlayGamesSdk.initialize was not called");
        return new GamesSignInClient(activity);
    }
}
