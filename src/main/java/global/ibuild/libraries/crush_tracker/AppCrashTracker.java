/*
 * Records the given context and class in ExceptionHandler, then installs a new ExceptionHandler as
 * the default handler for threads that have none of their own. The context must be an Activity, or
 * the cast throws ClassCastException before any handler is set.
 */
package global.ibuild.libraries.crush_tracker;

import android.app.Activity;
import android.content.Context;

public class AppCrashTracker {
    public static void init(final Context context, final Class<?> activityName) {
        ExceptionHandler.setCurrentActivity((Activity) context, activityName);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler((Activity) context, activityName));
    }
}
