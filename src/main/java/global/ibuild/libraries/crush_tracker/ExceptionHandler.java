/*
 * Collects crash context in static state and turns exceptions into log lines, stored crash reports
 * and restarts. setCurrentActivity and setCurrentFragment record what is on screen through weak
 * references, recordRecentRequest keeps the newest requests in a bounded queue, and crashReport
 * reads all of these into one JSON string. An instance used as the uncaught exception handler
 * stores that report in the session and then passes the exception to the handler that was in place
 * first. handleAndRestart stores a report for a caught exception and reopens the app at the
 * current screen's restart activity, while the other handle methods only log the caller's context
 * values as formatted by describe.
 */
package global.ibuild.libraries.crush_tracker;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;

import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.support_modules.helpers.AppController;
import global.ibuild.modules.support_modules.helpers.SessionManager;

/**
 * Handles the app's exceptions: logs them with the context the caller passes, keeps the last crash
 * as a report that AppConfig.sendCrashReportToServerIfStillWaiting posts to the appcrashes URL on the
 * next start, and remembers the current activity and the most recent requests for that report.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";
    private static final int RECENT_REQUESTS_KEPT = 10;
    /**
     * ArrayDeque is not thread-safe, so every access locks on the deque itself.
     */
    private static final Deque<RecentRequest> recentRequests = new ArrayDeque<>();
    /**
     * Volatile and replaced whole, so a reader sees either the old or the new pair of activity and
     * restart class, never a mix.
     */
    private static volatile ActivityContext currentActivity;
    private static volatile WeakReference<Object> currentFragment = new WeakReference<>(null);

    private final Activity activity;
    private final Class<?> restartActivity;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Activity activity, Class<?> restartActivity) {
        this.activity = activity;
        this.restartActivity = restartActivity;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // AppCrashTracker.init runs on every screen: keep the handler the app started with.
        this.previousHandler = previous instanceof ExceptionHandler ? ((ExceptionHandler) previous).previousHandler : previous;
    }

    /** The activity on screen, as AppCrashTracker.init last set it. */
    public static class ActivityContext {
        /**
         * Weak, so a closed screen kept here can still be garbage collected; getActivity then
         * returns null.
         */
        private final WeakReference<Activity> activity;
        private final Class<?> restartActivity;

        ActivityContext(Activity activity, Class<?> restartActivity) {
            this.activity = new WeakReference<>(activity);
            this.restartActivity = restartActivity;
        }

        public Activity getActivity() {
            return activity.get();
        }

        public Class<?> getRestartActivity() {
            return restartActivity;
        }
    }

    /** One request of IbuildJsonObjectRequest, for the crash report. */
    public static class RecentRequest {
        public final String method;
        public final String url;
        public final String body;
        public final String caller;
        public final Date start = new Date();
        /**
         * Left null by the constructor and set by the caller once the request ends; null values
         * are left out of the JSON by org.json.
         */
        public Integer status;
        public Date end;
        public String errorResponse;

        RecentRequest(String method, String url, String body, String caller) {
            this.method = method;
            this.url = url;
            this.body = body;
            this.caller = caller;
        }

        JSONObject toJson() throws JSONException {
            return new JSONObject().put("method", method).put("url", url).put("body", body).put("caller", caller)
                    .put("start", start.toString()).put("status", status)
                    .put("end", end == null ? null : end.toString()).put("error_response", errorResponse);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e(TAG, "Uncaught exception in " + activity, exception);
        // The report is stored before delegating, because the previous handler may end the
        // process.
        SessionManager.session().setResentCrashMessage(crashReport(exception, activity, thread.getName()));
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, exception);
        }
    }

    public static void setCurrentActivity(Activity activity, Class<?> restartActivity) {
        currentActivity = new ActivityContext(activity, restartActivity);
    }

    public static ActivityContext getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentFragment(Object fragment) {
        currentFragment = new WeakReference<>(fragment);
    }

    /** Logs the exception with the values the caller was working on. */
    public static void handle(Throwable exception, Object... context) {
        Log.e(TAG, describe(context), exception);
    }

    /** Logs the exception and lets the app carry on. */
    public static void handleAndContinue(Throwable exception, Object... context) {
        handle(exception, context);
    }

    /** A failure of a screen that is gone is only logged quietly; anything else is handled. */
    public static void muffleOrHandleAndContinue(Throwable exception, Object... context) {
        // Only runtime exceptions that Utils.unattached accepts are muffled; checked exceptions
        // always go to handleAndContinue.
        if (exception instanceof RuntimeException && Utils.unattached((RuntimeException) exception)) {
            Log.w(TAG, "Ignored for a detached screen: " + exception);
        } else {
            handleAndContinue(exception, context);
        }
    }

    /** Keeps the crash report for the server and restarts the app at the current screen's restart activity. */
    public static void handleAndRestart(Throwable exception, Object... context) {
        handle(exception, context);
        // Read once into a local, so a concurrent setCurrentActivity cannot change the pair
        // between the checks below.
        final ActivityContext current = currentActivity;
        final Activity activity = current == null ? null : current.getActivity();
        SessionManager.session().setResentCrashMessage(crashReport(exception, activity, describe(context)));
        // Without a live activity or a restart class only the report is kept and the app carries
        // on where it is.
        if (activity != null && current.getRestartActivity() != null) {
            final Intent intent = new Intent(activity, current.getRestartActivity());
            // NEW_TASK with CLEAR_TASK drops every activity of the task, so the restart screen
            // becomes its only one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /** Logs the context with the exception and gives the exception back for the caller to throw. */
    public static <T extends Throwable> T except(T exception, Object... context) {
        handle(exception, context);
        return exception;
    }

    public static RuntimeException asRuntime(Throwable exception) {
        return exception instanceof RuntimeException ? (RuntimeException) exception : new RuntimeException(exception);
    }

    public static RecentRequest recordRecentRequest(String method, String url, Object body, String caller) {
        final RecentRequest request = new RecentRequest(method, url, body == null ? null : body.toString(), caller);
        synchronized (recentRequests) {
            recentRequests.addLast(request);
            // Drops the oldest entries once more than ten are held; the eleventh request pushes
            // out the first.
            while (recentRequests.size() > RECENT_REQUESTS_KEPT) {
                recentRequests.removeFirst();
            }
        }
        return request;
    }

    public static Activity coerceToActivity(Context context) {
        Context c = context;
        // Unwraps wrapper contexts until an Activity is found; a base context that is not a
        // wrapper ends the walk, and the current activity, which may be null, is used instead.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return currentActivity == null ? null : currentActivity.getActivity();
    }

    public static Object getFieldValueOverridingSecurity(Field field, Object owner) throws IllegalAccessException {
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The time this build of the app was installed or updated. */
    public static Date getBuildDate() {
        final PackageInfo info = packageInfo(AppController.getAppContext());
        // Returns the epoch when package info cannot be read.
        return info == null ? new Date(0) : new Date(info.lastUpdateTime);
    }

    public static String getBuildInfo(Context context) {
        final PackageInfo info = packageInfo(context);
        return info == null ? "" : "Version " + info.versionName + " (" + info.versionCode + ") built " + new Date(info.lastUpdateTime);
    }

    public static long getMaxMemoryBytes() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long getAvailableMemoryBytes() {
        final Runtime runtime = Runtime.getRuntime();
        // Headroom is the maximum heap minus the part in use: with a 256 MB maximum, 100 MB
        // allocated and 20 MB of it free, 80 MB is used and 176 MB remains.
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    /** A full bug report with screenshots needs a quarter of the heap free. */
    public static boolean safeToGenerateBigErrorEntry() {
        // With a 256 MB maximum the threshold is 64 MB, so the example above passes.
        return getAvailableMemoryBytes() > getMaxMemoryBytes() / 4;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context == null ? null : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    private static String describe(Object... context) {
        // deepToString also expands arrays nested inside the context values.
        return context == null || context.length == 0 ? "no context" : Arrays.deepToString(context);
    }

    static String crashReport(Throwable exception, Activity activity, String where) {
        final StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        final JSONObject report = new JSONObject();
        try {
            final JSONArray requests = new JSONArray();
            // Locked while copying, so recordRecentRequest cannot change the deque during
            // iteration.
            synchronized (recentRequests) {
                for (RecentRequest request : recentRequests) {
                    requests.put(request.toJson());
                }
            }
            final Object fragment = currentFragment.get();
            // Keys whose value is null, such as activity when none is known, are left out of the
            // JSON by org.json.
            report.put("error", String.valueOf(exception))
                    .put("stack_trace", trace.toString())
                    .put("activity", activity == null ? null : activity.getClass().getName())
                    .put("fragment", fragment == null ? null : fragment.getClass().getName())
                    .put("where", where)
                    .put("build_info", getBuildInfo(activity != null ? activity : AppController.getAppContext()))
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL + " SDK " + Build.VERSION.SDK_INT)
                    .put("available_memory", getAvailableMemoryBytes())
                    .put("recent_requests", requests);
        } catch (JSONException e) {
            // Keys added before the failing put stay, so a partial report is still returned.
            Log.e(TAG, "Could not build the crash report", e);
        }
        return report.toString();
    }
}
