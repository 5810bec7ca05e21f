package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * GridLayoutManager that can stop scrolling: a grid shown in full inside a scrolling form.
 */
public class IBuildGridLayoutManager extends GridLayoutManager {

    private boolean scrollEnabled = true;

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
}
