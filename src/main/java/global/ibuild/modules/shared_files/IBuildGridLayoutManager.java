package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

/**
 * GridLayoutManager that can stop scrolling (a grid shown in full inside a scrolling form) and
 * reports, rather than crashes on, an adapter that changed without a notify.
 */
public class IBuildGridLayoutManager extends GridLayoutManager {

    private boolean scrollEnabled = true;

    public IBuildGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public IBuildGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    /**
     * Used when a layout names this class in app:layoutManager (spanCount from the attributes).
     */
    public IBuildGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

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
