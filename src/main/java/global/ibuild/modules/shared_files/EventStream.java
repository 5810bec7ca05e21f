package global.ibuild.modules.shared_files;

import android.util.Log;

import java.util.Date;

/**
 * The trail of user-interface events (lifecycle callbacks, clicks, scrolls, navigation): each one
 * goes to the log with its time, so a bug report's log shows what the user did last.
 */
public class EventStream {

    private static final String TAG = "EventStream";

    public enum EventKind {
        onCreateView, ViewCreated, onActivityCreated, onFragmentActivityCreated, onViewStateRestored,
        onStart, onResume, onPause, onStop, onLowMemory, onDestroyView, onDestroy,
        onClick, onScrolled, onScrollStateChanged, onItemSelected, onNavigationItemSelected,
        addOnDestinationChangedListener,
        onActivityStarted, onActivityResumed, onActivityPaused, onActivityStopped,
        onActivitySaveInstanceState, onActivityDestroyed
    }

    public static class EventStreamEntry {
        private final Date time = new Date();
        private final EventKind kind;
        private final String subject;
        private final String detail;

        public EventStreamEntry(EventKind kind, Object subject) {
            this(kind, subject, null, null);
        }

        public EventStreamEntry(EventKind kind, Object subject, String detail) {
            this(kind, subject, null, detail);
        }

        /**
         * Only a description of the subject is kept, so no view or screen outlives its use here.
         * The context stands in when there is no subject.
         */
        public EventStreamEntry(EventKind kind, Object subject, Object context, String detail) {
            this.kind = kind;
            Object about = subject != null ? subject : context;
            this.subject = about == null ? null : about.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(about));
            this.detail = detail;
        }

        @Override
        public String toString() {
            return time.getTime() + " " + kind + (subject == null ? "" : " " + subject) + (detail == null ? "" : " " + detail);
        }
    }

    public static void add(EventStreamEntry entry) {
        if (entry != null) Log.v(TAG, entry.toString());
    }
}
