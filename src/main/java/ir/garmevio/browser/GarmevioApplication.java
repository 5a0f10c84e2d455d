/*
 * Starts application-level analytics in onCreate, after the base class setup.
 */
package ir.garmevio.browser;

import android.app.Application;

public final class GarmevioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GarmevioAnalytics.application(this);
    }
}
