/*
 * Activates AppMetrica with location tracking turned off, then turns on its automatic activity
 * tracking for the application.
 */
package ir.garmevio.browser;

import android.app.Application;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

public final class AppMetricaTracker {
    public static void start(Application application) {
        String apiKey = application.getString(R.string.garmevio_appmetrica_api_key);
        // An empty API key resource leaves AppMetrica inactive and skips both calls below.
        if (apiKey.isEmpty()) return;
        AppMetrica.activate(
            application,
            AppMetricaConfig.newConfigBuilder(apiKey)
                .withLocationTracking(false)
                .build()
        );
        AppMetrica.enableActivityAutoTracking(application);
    }
}
