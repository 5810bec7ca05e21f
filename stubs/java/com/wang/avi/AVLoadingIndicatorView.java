// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served here): a loading indicator that
// draws five vertical bars pulsing in turn while it is attached and visible. Every named indicator
// style is drawn this way.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {

    private static final int BARS = 5;
    private static final long PERIOD_MS = 900;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /** Any style name is drawn as the pulsing bars. */
    public void setIndicator(String indicatorName) {
        invalidate();
    }

    public void setIndicatorColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = getWidth() / (float) (BARS * 2 - 1);
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < BARS; i++) {
            double phase = ((now + i * PERIOD_MS / BARS) % PERIOD_MS) / (double) PERIOD_MS;
            float scale = (float) (0.4 + 0.6 * Math.abs(Math.sin(Math.PI * phase)));
            float half = getHeight() * scale / 2f;
            float x = slot * i * 2;
            canvas.drawRect(x, getHeight() / 2f - half, x + slot, getHeight() / 2f + half, paint);
        }
        if (isShown()) postInvalidateOnAnimation();
    }
}
