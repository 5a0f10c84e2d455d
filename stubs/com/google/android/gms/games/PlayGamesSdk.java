package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for the Play Games v2 SDK, which no registry here serves (a sign-in service is not
 * rebuilt): the members GarmevioGoogleAuthPlugin calls. The device's Play Games account lives in
 * PlayGames.
 */
public final class PlayGamesSdk {
    static volatile boolean initialized;

    private PlayGamesSdk() {}

    public static void initialize(Context context) {
        if (context == null) throw new NullPointerException("context");
        initialized = true;
    }
}
