/*
 * Measures the soft keyboard after each layout pass and reports its height to an optional
 * delegate. The subtracted status bar comes from AndroidUtilities.statusBarHeight, so that value
 * must be set first.
 */
package global.ibuild.modules.support_modules.messages.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import global.ibuild.modules.support_modules.messages.AndroidUtilities;

/**
 * Tells its delegate, on every layout, how much of the window the soft keyboard covers (0 when
 * none).
 */
public class SizeNotifierRelativeLayout extends RelativeLayout {

    private final Rect rect = new Rect();
    public SizeNotifierRelativeLayoutDelegate delegate;

    public interface SizeNotifierRelativeLayoutDelegate {
        void onSizeChanged(int keyboardHeight);
    }

    public SizeNotifierRelativeLayout(Context context) {
        super(context);
    }

    public SizeNotifierRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (delegate != null) {
            // For example, a 1920 px root, a 72 px status bar and a 1000 px visible frame give
            // 1920 - 72 - 1000 = 848 px; Math.max turns a negative result into 0.
            int usableViewHeight = getRootView().getHeight() - AndroidUtilities.statusBarHeight;
            getWindowVisibleDisplayFrame(rect);
            delegate.onSizeChanged(Math.max(0, usableViewHeight - (rect.bottom - rect.top)));
        }
    }
}
