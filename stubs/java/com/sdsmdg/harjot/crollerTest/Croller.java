// Stand-in for Croller (not served here): com.sdsmdg.harjot.crollerTest's circular seek dial over
// 1..max. Dragging round the centre sets the progress from the angle (clockwise from the bottom
// left, over a 300 degree sweep); the listener hears every change and the label shows in the middle.
package com.sdsmdg.harjot.crollerTest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Croller extends View {
    private static final float START_ANGLE = 120f;
    private static final float SWEEP_ANGLE = 300f;

    public interface onProgressChangedListener {
        void onProgressChanged(int progress);
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int min = 1;
    private int max = 25;
    private int progress = 1;
    private String label = "";
    private onProgressChangedListener listener;

    public Croller(Context context) {
        this(context, null);
    }

    /**
     * The constructor reads none of the library's own XML attributes, such as label or max, and
     * the stub has no setters for max, min or colours. So the dial always runs over 1..25 with
     * fixed colours, while the library's Croller takes these values from XML or from code.
     */
    public Croller(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(8 * density);
        track.setColor(Color.LTGRAY);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(8 * density);
        arc.setColor(Color.rgb(255, 152, 0));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(18 * density);
        text.setColor(Color.DKGRAY);
    }

    public void setOnProgressChangedListener(onProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setLabel(String label) {
        this.label = label == null ? "" : label;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    /** Clamped to min..max; the listener hears the value kept. */
    public void setProgress(int progress) {
        int clamped = Math.max(min, Math.min(max, progress));
        this.progress = clamped;
        if (listener != null) listener.onProgressChanged(clamped);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pad = arc.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - 2 * pad;
        float left = (getWidth() - size) / 2f, top = (getHeight() - size) / 2f;
        bounds.set(left, top, left + size, top + size);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE, false, track);
        float fraction = max == min ? 1f : (progress - min) / (float) (max - min);
        canvas.drawArc(bounds, START_ANGLE, SWEEP_ANGLE * fraction, false, arc);
        canvas.drawText(label, getWidth() / 2f, getHeight() / 2f + text.getTextSize() / 3f, text);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
            return super.onTouchEvent(event);
        double angle = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        double fromStart = (angle - START_ANGLE + 720) % 360;
        if (fromStart > SWEEP_ANGLE) return true;
        setProgress(min + (int) Math.round(fromStart / SWEEP_ANGLE * (max - min)));
        return true;
    }
}
