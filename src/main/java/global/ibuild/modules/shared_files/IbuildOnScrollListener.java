package global.ibuild.modules.shared_files;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

// Extends RecyclerView.OnScrollListener, but stores additional contextual information.
public abstract class IbuildOnScrollListener extends RecyclerView.OnScrollListener implements LogsInstantiation {

    // The TAG value for log messages from this object
    private String TAG = this.getClass().getSimpleName();

    // A character string to introduce the entry in the log
    // for this listener
    private String logStr = null;

    // Information to be logged when you examine the state of this object
    private List<String> containingFields;
    private final long createdTime = new Date().getTime();
    private String instantiationLocation;
    private Object context;
    private Object[] parents;

    /**
     * The only constructor, so the call-site record always starts at level 4 with depth 3.
     */
    public  IbuildOnScrollListener(Object context,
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


    private String logStr(View view) {
        return logStr = Utils.logStr("Scrolled", this, logStr, view, context, parents);
    }


    /**
     * Both hooks default to doing nothing, so a subclass overrides only the one it needs.
     */
    public void ScrollStateChanged (RecyclerView recyclerView, int newState) {

    }
    /**
     * Not final, unlike onScrolled; overriding it directly skips the logging and exception
     * handling.
     */
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        try {
            // The RecyclerView serves as the view for both the log string and the event entry.
            String str = logStr(recyclerView);
            Utils.LogI(TAG, ">Scr>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onScrollStateChanged, recyclerView, context, str));
            ScrollStateChanged(recyclerView, newState);
            Utils.LogI(TAG, "<Scr<", str);
        } catch (Exception ex) {
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this, recyclerView);
        }
    }

    // Called when the RecyclerView is scrolled.
    public void Scrolled (RecyclerView recyclerView, int dx, int dy) {

    }
    /**
     * Runs on every scroll step, and each call writes two log lines and one event entry.
     */
    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        try {
            String str = logStr(recyclerView);
            Utils.LogI(TAG, ">Scr>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onScrolled, recyclerView, context, str));
            Scrolled(recyclerView, dx, dy);
            Utils.LogI(TAG, "<Scr<", str);
        } catch (Exception ex) {
            // Exceptions that Utils.unattached accepts are dropped silently; others are handled
            // and not rethrown into the RecyclerView.
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this, recyclerView);
        }
    }
}
