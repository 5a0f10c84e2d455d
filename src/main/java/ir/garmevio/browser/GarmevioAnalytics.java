/*
 * Starts optional analytics trackers, but only in the app's main process, and each one only when
 * its boolean resource is on. Each tracker is loaded by class name through reflection and its
 * static start method is invoked. A build without the tracker class or its SDK therefore only logs
 * a warning and carries on.
 */
package ir.garmevio.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

final class GarmevioAnalytics {
    private static boolean mainProcess(Context context) {
        String process;
        // Application.getProcessName is a static call from Android P on; earlier releases search
        // the running processes for this pid instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            process = Application.getProcessName();
        } else {
            process = null;
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo item : manager.getRunningAppProcesses()) {
                    if (item.pid == android.os.Process.myPid()) process = item.processName;
                }
            }
        }
        // The main process is named after the package, so any other process returns false, and so
        // does a name that could not be found (null).
        return context.getPackageName().equals(process);
    }

    private static void start(String className, Class<?> argumentType, Object argument) {
        try {
            Class.forName("ir.garmevio.browser." + className)
                .getMethod("start", argumentType)
                .invoke(null, argument);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            Log.w("GarmeVioAnalytics", "Optional analytics initialization unavailable");
        }
    }

    static void application(Application application) {
        if (!mainProcess(application)) return;
        if (application.getResources().getBoolean(R.bool.garmevio_appmetrica_enabled)) {
            start("AppMetricaTracker", Application.class, application);
        }
    }

    static void activity(Activity activity) {
        if (!mainProcess(activity)) return;
        if (activity.getResources().getBoolean(R.bool.garmevio_gameanalytics_enabled)) {
            start("GameAnalyticsTracker", Activity.class, activity);
        }
    }
}
