/*
 * Widens tabs so that together they cover at least the display width. Before each measure pass it
 * gives every tab a minimum width of the display width divided by the tab count, then lets
 * TabLayout measure as usual.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;

public class IBuildTabLayout extends TabLayout {

    public IBuildTabLayout(Context context) {
        super(context);
    }

    public IBuildTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IBuildTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first child is cast to ViewGroup and its children are treated as the tab views.
        ViewGroup slidingTabStrip = (ViewGroup) getChildAt(0);

        int tabCount = slidingTabStrip.getChildCount();
        if (tabCount != 0) {
            DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
            // Integer division, so a 1080-pixel-wide display with 4 tabs gives each tab a
            // 270-pixel minimum. The zero check above avoids dividing by zero when there are no
            // tabs.
            int maxWidth = displayMetrics.widthPixels / tabCount;

            for (int i = 0; i < tabCount; i++) {
                View tabView = slidingTabStrip.getChildAt(i);
                tabView.setMinimumWidth(maxWidth);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
