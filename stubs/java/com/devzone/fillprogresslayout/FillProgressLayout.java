// Stand-in for FillProgressLayout (com.devzone, not served here): a LinearLayout whose background
// fills from the left in proportion to its progress (0..100), animated on request, behind its
// children.
package com.devzone.fillprogresslayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Fills from the left, behind its children, by progress clamped to 0..100; colour and 600 ms
 * duration are fixed, ignoring the XML attributes the library reads.
 */
public class FillProgressLayout extends LinearLayout {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float shown;
    private ValueAnimator animator;

    public FillProgressLayout(Context context) {
        this(context, null);
    }

    public FillProgressLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        fill.setColor(0x6633B5E5);
    }

    public void setProgress(int progress, boolean animated) {
        float target = Math.max(0, Math.min(100, progress));
        if (animator != null) animator.cancel();
        if (!animated) {
            shown = target;
            invalidate();
            return;
        }
        animator = ValueAnimator.ofFloat(shown, target);
        animator.setDuration(600);
        animator.addUpdateListener(a -> {
            shown = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * shown / 100f, getHeight(), fill);
    }
}
