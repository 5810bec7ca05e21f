/*
 * Logs activity lifecycle events and tracks memory use once this object is registered as the
 * application's Application.ActivityLifecycleCallbacks. Each callback adds an EventStream entry,
 * writes an info line built by logStr, and then calls watchMemory. The created, started, resumed
 * and paused callbacks also record the activity as currentActivity; the save-state, stopped and
 * destroyed callbacks leave it unchanged. The memory baseline and the last activity name are
 * static, so every instance shares them.
 */
package global.ibuild.modules.support_modules.helpers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;
import global.ibuild.modules.shared_files.EventStream;
import global.ibuild.modules.shared_files.Utils;

import java.util.Date;

/**
 * This class automatically logs most activity lifecycle events and memory usage
 *
 * Once registered with the application, most lifecycle events will be automagically intercepted.
 */

public class LoggingActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {



    private static String TAG = LoggingActivityLifecycleCallbacks.class.getSimpleName();
    private Activity currentActivity = null;
    /**
     * Instance creation time in epoch milliseconds, used by logStr to print the age of this
     * callback object.
     */
    private final long createdTime = new Date().getTime();
    /**
     * Zero-padded to six digits from a shared counter, so the third instance created gets
     * "000002".
     */
    private final String uniqueNumber = String.format("%06d", nextUniqueNumber());
    /**
     * These static values are captured once, when the class is first loaded; heapMax stays fixed
     * after that.
     */
    private static long heapMax = ExceptionHandler.getMaxMemoryBytes();
    private static long lastAvailableMemory = ExceptionHandler.getAvailableMemoryBytes();
    private static String lastMemoryUsingActivity = null;


    public LoggingActivityLifecycleCallbacks() {
        super();
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    private final static long SAFE_FREE_MEMORY_THRESHOLD_BYTES = 10 * 1024 * 1024; // 10MB
    /**
     * Measured as a percentage of heapMax, not of the previous available memory.
     */
    private final static long NOTEWORTHY_MEMORY_DECREASE_PCT_MARGIN = 10; // 10 percent


    /**
     * Acts only when the activity's toString differs from the last recorded one, so repeated
     * callbacks for the same activity keep the old baseline. For example, with heapMax 256MB, last
     * 100MB and now 70MB, the drop is 30MB and the percentage is 30*100/256 = 11 after integer
     * division, which exceeds 10 and triggers a warning.
     */
    private synchronized void watchMemory(Activity activity) {
        long availableMemory = ExceptionHandler.getAvailableMemoryBytes();
        long memoryDifference = lastAvailableMemory - availableMemory;
        String currentActivityName = activity.toString();
        if (lastMemoryUsingActivity == null || !lastMemoryUsingActivity.equals(currentActivityName)) {
            if (memoryDifference > 0) {
                // Multiplying before dividing keeps integer division from rounding small drops
                // down to zero.
                long memoryDifferencePct = (memoryDifference * 100) / heapMax;
                if (memoryDifferencePct > NOTEWORTHY_MEMORY_DECREASE_PCT_MARGIN) {
                    // On the first activity there is nothing to compare against, so no shrink
                    // warning is logged.
                    if (lastMemoryUsingActivity != null) {
                        Utils.LogW(TAG, "Available memory has shrunk by " + memoryDifferencePct + "% since the last activity, " +
                                lastMemoryUsingActivity + ".  It was " + lastAvailableMemory + " and is now " + availableMemory);
                    }
                }

                // The low-memory warning fires only when memory also dropped since the last
                // activity switch.
                if (availableMemory < SAFE_FREE_MEMORY_THRESHOLD_BYTES) {
                    Utils.LogW(TAG, "Available memory has gone below the safe threshold of " + SAFE_FREE_MEMORY_THRESHOLD_BYTES + "B");
                }
            }
            // The baseline moves to the new activity even when memory grew, so later drops are
            // measured from here.
            lastAvailableMemory = availableMemory;
            lastMemoryUsingActivity = currentActivityName;
        }
    }


    private static int uniqueNumberCounter = 0;

    private synchronized static int nextUniqueNumber() {
        return uniqueNumberCounter++;
    }


    /**
     * The elapsed time since createdTime is zero-padded to eight digits, so 1234 ms prints as
     * "00001234".
     */
    private String logStr(Activity activity) {
        long now = new Date().getTime();
        long availableMemoryBytes = ExceptionHandler.getAvailableMemoryBytes();
        return "Activity " + activity.getClass().getSimpleName() + "_" + uniqueNumber +
                " (" + now + " | " + String.format("%08d", (now - createdTime)) + " | " + availableMemoryBytes + "MB) ";
    }

    /**
     * Below are the methods that implement the {@link Application.ActivityLifecycleCallbacks}
     * So that we can observe a ton of activity lifetime events as well as provide the
     * ability for code to know what the current activity that is running is.
     */


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only this callback and the next three update currentActivity, so it keeps the last
        // activity that was created, started, resumed or paused.
        currentActivity = activity;
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityCreated, activity, "onCreate(Bundle)"));
        Utils.LogI(TAG, logStr(activity), "onCreate(Bundle)");
        watchMemory(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityStarted, activity, "onStart"));
        Utils.LogI(TAG, logStr(activity), "onStart()");
        watchMemory(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityResumed, activity, "onResume"));
        Utils.LogI(TAG, logStr(activity), "onResume()");
        watchMemory(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        currentActivity = activity;
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityPaused, activity, "onPause"));
        Utils.LogI(TAG, logStr(activity), "onPause()");
        watchMemory(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivitySaveInstanceState, activity, "onSaveInstanceState(Bundle)"));
        Utils.LogI(TAG, logStr(activity), "onSaveInstanceState(Bundle)");
        watchMemory(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityStopped, activity, "onStop"));
        Utils.LogI(TAG, logStr(activity), "onStop()");
        watchMemory(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onActivityDestroyed, activity, "onDestroy"));
        Utils.LogI(TAG, logStr(activity), "onDestroy()");
        watchMemory(activity);
    }
}
