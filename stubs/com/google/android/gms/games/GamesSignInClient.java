package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Play Games v2's sign-in client (see PlayGamesSdk): it signs in the device's player
 * and issues a one-off server auth code for a web client id.
 */
public final class GamesSignInClient {
    private final Activity activity;

    GamesSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Task<AuthenticationResult> signIn() {
        if (activity.isFinishing()) return Tasks.forException(new IllegalStateException("Activity is finishing"));
        return Tasks.forResult(new AuthenticationResult(PlayGames.player != null));
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (PlayGames.player == null) return Tasks.forException(new IllegalStateException("Not signed in"));
        if (serverClientId == null || serverClientId.isEmpty()) return Tasks.forException(new IllegalArgumentException("serverClientId"));
        // A player who declined server access gets no code.
        return Tasks.forResult(PlayGames.serverAccessDeclined ? "" : "4/" + UUID.randomUUID());
    }
}
