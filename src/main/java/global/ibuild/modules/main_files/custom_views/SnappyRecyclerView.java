/*
 * Keeps a horizontal list snapped so that one item sits at the screen centre, both after a fling
 * and whenever scrolling comes to rest. fling and onScrollStateChanged share the same geometry.
 * They take the first and last laid-out views, work out how far each one is from being centred on
 * the full display width, and smooth-scroll by one of those distances. The layout manager must be
 * a LinearLayoutManager, because every method casts to it.
 */
package global.ibuild.modules.main_files.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import global.ibuild.libraries.IbuildRecyclerView;

public class SnappyRecyclerView extends IbuildRecyclerView {
  public SnappyRecyclerView(Context context) {
    super(context);
  }

  public SnappyRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * This can return RecyclerView.NO_POSITION when no item is fully on screen, for example while
   * one wide item straddles the edge.
   */
  public int getFirstVisibleItemPosition() {
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
    return firstVis;
  }

  @Override
  public boolean fling(int velocityX, int velocityY) {
    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
    int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    View lastView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
    View firstView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
    // With no attached views, for example with an empty adapter, there is nothing to measure, so
    // the default fling runs instead.
    if (lastView == null || firstView == null) {
      return super.fling(velocityX, velocityY);
    }
    // offsetl is the left edge that would centre the last view. With a 1080 px width and an 800 px
    // item it is 140, so a left edge of 600 gives lToMLen = 460, and scrolling by 460 centres that
    // item.
    int offsetl = (screenWidth - lastView.getWidth()) / 2;
    // offsetf is the right edge that would centre the first view, so scrolling by -rToMLen moves
    // the content right until that item is centred.
    int offsetf = (screenWidth - firstView.getWidth()) / 2 + firstView.getWidth();
    int leftl = lastView.getLeft();
    int rightf = firstView.getRight();
    int lToMLen = leftl - offsetl;
    int rToMLen = offsetf - rightf;
    // Slow flings snap to whichever item lies nearer the screen centre
    if (Math.abs(velocityX) < 1000) {
      int screenMid = screenWidth / 2;
      if (leftl > screenMid) {
        smoothScrollBy(-rToMLen, 0);
      } else if (rightf < screenMid) {
        smoothScrollBy(lToMLen, 0);
      } else {//default
        if (velocityX > 0) {
          smoothScrollBy(-rToMLen, 0);
        } else {
          smoothScrollBy(lToMLen, 0);
        }
      }
      return true;
    }
    // Fast flings always advance one item in the fling direction, to the last view for positive
    // velocity and to the first view otherwise. Returning true stops RecyclerView from running its
    // own momentum fling.
    if (velocityX > 0) {
      smoothScrollBy(lToMLen, 0);
    } else {
      smoothScrollBy(-rToMLen, 0);
    }
    return true;
  }

  @Override
  public void onScrollStateChanged(int state) {
    super.onScrollStateChanged(state);
    if (state == RecyclerView.SCROLL_STATE_IDLE) {
      LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
      int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
      View lastView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition());
      View firstView = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());
      if (lastView == null || firstView == null) {
        return;
      }
      int offsetl = (screenWidth - lastView.getWidth()) / 2;
      int offsetf = (screenWidth - firstView.getWidth()) / 2 + firstView.getWidth();
      int leftl = lastView.getLeft();
      int rightf = firstView.getRight();
      int lToMLen = leftl - offsetl;
      int rToMLen = offsetf - rightf;
      int screenMid = screenWidth / 2;
      // This uses the same rule as a slow fling but has no direction tie-break. When both edges
      // lie on the same side of the centre line, no further scroll is issued.
      if (leftl > screenMid) {
        smoothScrollBy(-rToMLen, 0);
      } else if (rightf < screenMid) {
        smoothScrollBy(lToMLen, 0);
      }
    }
  }
}
