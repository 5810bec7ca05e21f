// Stand-in for RangeSeekBar (it.sephiroth.android.library.rangeseekbar, not served here): a
// two-thumb seek bar over 0..max. A touch drags the nearer thumb; the thumbs cannot cross. The
// listener hears every change (fromUser says whether a touch made it).
package it.sephiroth.android.library.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {

    public interface OnRangeSeekBarChangeListener {
        void onProgressChanged(RangeSeekBar rangeSeekBar, int progressStart, int progressEnd, boolean fromUser);

        void onStartTrackingTouch(RangeSeekBar rangeSeekBar);

        void onStopTrackingTouch(RangeSeekBar rangeSeekBar);
    }

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint range = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;
    private int max = 100;
    private int progressStart;
    private int progressEnd;
    private boolean draggingStart;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    /**
     * Only the base View reads attrs here, and none of the library's range attributes are applied
     * from XML. The bar therefore starts with both thumbs at 0 and max 100 until setMax or
     * setProgress is called. Both thumbs are drawn as plain circles rather than thumb drawables.
     */
    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        track.setColor(0xFFBDBDBD);
        track.setStrokeWidth(3 * density);
        range.setColor(0xFF3F51B5);
        range.setStrokeWidth(3 * density);
    }

    public int getProgressStart() {
        return progressStart;
    }

    public int getProgressEnd() {
        return progressEnd;
    }

    public void setMax(int max) {
        this.max = Math.max(1, max);
        set(progressStart, progressEnd, false);
    }

    public void setProgress(int start, int end) {
        set(start, end, false);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    private void set(int start, int end, boolean fromUser) {
        int s = Math.max(0, Math.min(max, start));
        int e = Math.max(s, Math.min(max, end));
        if (s == progressStart && e == progressEnd) return;
        progressStart = s;
        progressEnd = e;
        invalidate();
        if (listener != null) listener.onProgressChanged(this, s, e, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (thumbRadius * 2 + getPaddingTop() + getPaddingBottom()), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float width() {
        return Math.max(1f, getWidth() - getPaddingRight() - thumbRadius - left());
    }

    private float xOf(int value) {
        return left() + width() * value / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        canvas.drawLine(left(), y, left() + width(), y, track);
        canvas.drawLine(xOf(progressStart), y, xOf(progressEnd), y, range);
        canvas.drawCircle(xOf(progressStart), y, thumbRadius, range);
        canvas.drawCircle(xOf(progressEnd), y, thumbRadius, range);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        int value = Math.round((event.getX() - left()) / width() * max);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingStart = Math.abs(event.getX() - xOf(progressStart)) < Math.abs(event.getX() - xOf(progressEnd))
                        || (progressStart == progressEnd && value < progressStart);
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the thumb jumps to the touch
            case MotionEvent.ACTION_MOVE:
                if (draggingStart) set(Math.min(value, progressEnd), progressEnd, true);
                else set(progressStart, Math.max(value, progressStart), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return true;
        }
    }
}
