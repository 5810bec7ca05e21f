package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

/**
 * LinearLayoutManager that can stop scrolling, and survives an adapter whose data changed without
 * a notify: RecyclerView then throws "Inconsistency detected" from layout, which is reported here
 * instead of crashing; the next notify lays the list out again.
 */
public class IBuildLinearLayoutManager extends LinearLayoutManager {

    private boolean scrollEnabled = true;

    public IBuildLinearLayoutManager(Context context) {
        super(context);
    }

    public IBuildLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    /**
     * Used when a layout names this class in app:layoutManager.
     */
    public IBuildLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Off for a list shown in full inside a scrolling form.
     */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            ExceptionHandler.handleAndContinue(e, this, state);
        }
    }
}
