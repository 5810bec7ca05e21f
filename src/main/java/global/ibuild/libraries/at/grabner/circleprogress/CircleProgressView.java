/*
 * Draws a grey ring with a teal arc over it, whose sweep is value percent of a full turn, and
 * shows the rounded value as centred text. setValue is the only way to change the value: it clamps
 * it, redraws and notifies the listener. onDraw derives every size from the smaller side of the
 * view.
 */
package global.ibuild.libraries.at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by the value (0 to 100), with the value in its middle.
 */
public class CircleProgressView extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(float value);
    }

    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private float value;
    private OnProgressChangedListener listener;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width is 4 dp converted to pixels, for example 12 px at density 3.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(stroke);
        rim.setColor(Color.LTGRAY);
        bar.setStyle(Paint.Style.STROKE);
        bar.setStrokeWidth(stroke);
        bar.setStrokeCap(Paint.Cap.ROUND);
        bar.setColor(Color.rgb(0, 150, 136));
        text.setTextAlign(Paint.Align.CENTER);
        text.setColor(Color.DKGRAY);
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /** Sets the value, kept within 0 to 100, and tells the listener when it changed. */
    public void setValue(float value) {
        float clamped = Math.max(0f, Math.min(100f, value));
        // An equal value skips both the redraw and the listener, including clamped repeats such as
        // 150 after 100, and 0 on a new view.
        if (clamped == this.value) return;
        this.value = clamped;
        invalidate();
        if (listener != null) listener.onProgressChanged(clamped);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the full stroke width keeps the stroke, which straddles the path, inside
        // the view.
        float inset = bar.getStrokeWidth();
        // Using the smaller side keeps the ring round, and the ring sits at the top left: a 300 by
        // 200 view draws it in its left 200 by 200 square.
        float side = Math.min(getWidth(), getHeight());
        ring.set(inset, inset, side - inset, side - inset);
        canvas.drawArc(ring, 0, 360, false, rim);
        // Starting at -90 degrees puts zero at twelve o'clock, and a value of 25 sweeps 90
        // degrees.
        canvas.drawArc(ring, -90, 360 * value / 100f, false, bar);
        text.setTextSize(side / 4);
        // Ascent is negative, so subtracting the mean of ascent and descent centres the glyphs
        // vertically on the middle of the ring.
        canvas.drawText(Math.round(value) + "%", side / 2, side / 2 - (text.ascent() + text.descent()) / 2, text);
    }
}
