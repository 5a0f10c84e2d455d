package io.appmetrica.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the AppMetrica SDK, which no registry here serves: only the members that
 * AppMetricaTracker calls. It records the activation and sends nothing anywhere.
 */
public final class AppMetrica {
    private static volatile AppMetricaConfig activation;
    private static volatile Application autoTracked;

    private AppMetrica() {}

    public static void activate(Context context, AppMetricaConfig config) {
        activation = config;
    }

    public static void enableActivityAutoTracking(Application application) {
        if (activation == null) throw new IllegalStateException("AppMetrica is not activated");
        autoTracked = application;
    }

    /** The config of the last activation, or null before any. */
    public static AppMetricaConfig activation() {
        return activation;
    }

    /** The application whose activities are tracked, or null. */
    public static Application autoTracked() {
        return autoTracked;
    }
}
