/*
 * Switches a cell between a folded title and unfolded content by swapping the visibility of its
 * two layout children, with a 300 ms fade of the content unless skipped. onFinishInflate checks
 * the children and sets the folded state, so the cell must come from a layout. toggle flips the
 * unfolded flag, and the animating flag, shared with animate, blocks further toggles until the
 * fade ends.
 */
package global.ibuild.modules.timesheets_module.ui.foldingsheets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import global.ibuild.modules.timesheets_module.ui.foldingsheets.animations.AnimationEndListener;

/**
 * A cell with two children from its layout: the first is the content (shown unfolded), the second
 * the title (shown folded). It starts folded; toggle switches between the two.
 */
public class FoldingCell extends FrameLayout {
    private static final long ANIMATION_DURATION = 300;
    private boolean unfolded;
    private boolean animating;

    public FoldingCell(Context context) {
        super(context);
    }

    public FoldingCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FoldingCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // With any other child count, toggle's getChildAt calls would give null or the wrong view,
        // so inflation fails at once.
        if (getChildCount() != 2)
            throw new IllegalStateException("FoldingCell needs exactly two children: content and title");
        getChildAt(0).setVisibility(GONE);
        getChildAt(1).setVisibility(VISIBLE);
    }

    /**
     * Unfolds a folded cell and folds an unfolded one; a toggle during the animation is ignored.
     */
    public void toggle(boolean skipAnimation) {
        if (animating) return;
        final View content = getChildAt(0);
        final View title = getChildAt(1);
        // The flag flips before any animation, so it holds the target state, not what is on screen
        // mid-fade.
        unfolded = !unfolded;
        if (unfolded) {
            title.setVisibility(GONE);
            content.setVisibility(VISIBLE);
            if (!skipAnimation) animate(content, 0f, 1f, null);
        } else if (skipAnimation) {
            content.setVisibility(GONE);
            title.setVisibility(VISIBLE);
        } else {
            // When folding, the content stays visible while it fades out; the swap to the title
            // waits for the animation to end.
            animate(content, 1f, 0f, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    content.setVisibility(GONE);
                    title.setVisibility(VISIBLE);
                }
            });
        }
    }

    private void animate(View view, float from, float to, final AnimationEndListener end) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(ANIMATION_DURATION);
        // Set before the animation starts and cleared only in its end callback, so toggles in
        // between are dropped.
        animating = true;
        animation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
                if (end != null) end.onAnimationEnd(animation);
            }
        });
        view.startAnimation(animation);
    }
}
