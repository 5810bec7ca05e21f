/*
 * Estimates, in pixels, how far a ScrollView, ListView or RecyclerView is from its top edge
 * (isSlidingUp true) or from its bottom edge (false). ScrollView uses exact offsets. The list
 * estimates multiply item counts by the height of one visible child, so they are exact only when
 * all rows share that height. A null view, an empty or adapterless list, or any other view type
 * yields 0.
 */
package global.ibuild.modules.support_modules.helpers;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

class ScrollableViewHelper {

    /**
     * Computes the scroll position for the given view to determine if it is at its top or bottom.
     *
     * @param scrollableView The scrollable view to be evaluated.
     * @param isSlidingUp    Whether the scroll position is measured from the top (true) or from the bottom (false).
     * @return The approximate scroll position, or 0 if it cannot be determined.
     */
    int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
        if (scrollableView == null) {
            return 0;
        }

        if (scrollableView instanceof ScrollView) {
            if (isSlidingUp) {
                return scrollableView.getScrollY();
            } else {
                ScrollView scrollView = (ScrollView) scrollableView;
                // Content bottom minus viewport bottom. For example, a child bottom of 2000,
                // height 800 and scrollY 1200 gives 0, meaning the view is at its end.
                return scrollView.getChildAt(0).getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
            }
        } else if (scrollableView instanceof ListView) {
            ListView listView = (ListView) scrollableView;

            // These guards keep getChildAt and getAdapter from being used on an empty or unbound
            // list.
            if (listView.getChildCount() <= 0) {
                return 0;
            }

            if (listView.getAdapter() == null) {
                return 0;
            }

            if (isSlidingUp) {
                View firstChild = listView.getChildAt(0);
                int firstVisibleItem = listView.getFirstVisiblePosition();
                // With first visible position 5, row height 100 and child top -30, this gives 500
                // + 30 = 530.
                return (firstVisibleItem * firstChild.getHeight()) - firstChild.getTop();
            } else {
                View lastChild = listView.getChildAt(listView.getChildCount() - 1);
                int lastVisibleItem = listView.getLastVisiblePosition();
                // Rows below the last visible one, times the row height, plus the part of the last
                // child that extends past the list bottom.
                return (listView.getAdapter().getCount() - lastVisibleItem - 1) * lastChild.getHeight() + lastChild.getBottom() - listView.getBottom();
            }
        } else if (scrollableView instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) scrollableView;

            if (recyclerView.getChildCount() <= 0) {
                return 0;
            }

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

            if (recyclerView.getAdapter() == null) {
                return 0;
            }

            if (isSlidingUp) {
                View firstChild = recyclerView.getChildAt(0);
                int firstVisibleItem = recyclerView.getChildLayoutPosition(firstChild);
                // Decorated sizes include item decoration insets, so dividers count toward the
                // estimated offset.
                return (firstVisibleItem * layoutManager.getDecoratedMeasuredHeight(firstChild)) - layoutManager.getDecoratedTop(firstChild);
            } else {
                View lastChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                int lastVisibleItem = recyclerView.getChildLayoutPosition(lastChild);
                return ((recyclerView.getAdapter().getItemCount() - lastVisibleItem - 1) * layoutManager.getDecoratedMeasuredHeight(lastChild)) + layoutManager.getDecoratedBottom(lastChild) - recyclerView.getBottom();
            }
        }

        // Unsupported view types are treated as already at the edge.
        return 0;
    }
}
