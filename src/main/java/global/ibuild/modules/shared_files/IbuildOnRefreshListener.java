package global.ibuild.modules.shared_files;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

// Implements SwipeRefreshLayout.OnRefreshListener, but stores additional contextual information.
public abstract class IbuildOnRefreshListener implements SwipeRefreshLayout.OnRefreshListener, LogsInstantiation {

    // The TAG value for log messages from this object
    private String TAG = this.getClass().getSimpleName();

    // A character string to introduce the entry in the log
    // for this listener
    private String logStr = null;

    // Information to be logged when you examine the state of this object
    private List<String> containingFields;
    /**
     * Creation time in milliseconds since the epoch, fixed when the listener is built.
     */
    private final long createdTime = new Date().getTime();
    private String instantiationLocation;
    private Object context;
    private Object[] parents;


    public  IbuildOnRefreshListener(int startLevel, int levelsToReport,
                              Object context,
                              Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(startLevel, levelsToReport, "\n                   <- ");
    }
    public  IbuildOnRefreshListener(Object context,
                              Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(4, 3, "\n                   <- ");
    }


    // Get the fields that refer to this object, in the containing object
    @Override public List<String> getContainingFields() {
        return containingFields;
    }
    // Set the fields that refer to this object, in the containing object
    @Override public void setContainingFields(List<String> fields) {
        containingFields = fields;
    }
    @Override public long createdTime() {
        return createdTime;
    }
    @Override public String getInstantiationLocation() {
        return instantiationLocation;
    }


    private String logStr(View item) {
        // The previous string is handed back to Utils.logStr and the result stored for the next
        // call; no view is passed for a refresh.
        return logStr = Utils.logStr("Item Selected", this, logStr, item, context, parents);
    }

    public abstract void Refresh ();

    /**
     * Not final, so a subclass that overrides onRefresh instead of Refresh loses the logging and
     * exception handling.
     */
    @Override
    public void onRefresh() {
        try {
            String str = logStr(null);
            Utils.LogI(TAG, ">Sel>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onItemSelected, null, context, str));
            Refresh();
            Utils.LogI(TAG, "<Sel<", str);
        } catch (Exception ex) {
            // Exceptions that Utils.unattached accepts are dropped silently; others are handled
            // and not rethrown, so the refresh callback returns normally.
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this);
        }
    }

    public static IbuildOnRefreshListener wrap(final SwipeRefreshLayout.OnRefreshListener delegate,
                                               Object context,
                                               Object... parents) {
        // A null delegate fails here, at wrap time, rather than on the first refresh.
        if (delegate == null)
            throw ExceptionHandler.except(new NullPointerException("Null delegate click listener"), new Object[0]);
        // Already wrapped listeners come back unchanged, and the context and parents given here
        // are not used.
        if (delegate instanceof IbuildOnRefreshListener) return (IbuildOnRefreshListener) delegate;
        return new IbuildOnRefreshListener(6, 6, context, parents) {
            @Override public void Refresh() {
                delegate.onRefresh();
            }
        };
    }
}
