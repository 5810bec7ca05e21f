/*
 * Collects every finger stroke in one Path, drawn with a 4dp round-ended black pen on each draw.
 * Touches add to that Path and request a redraw; nothing here clears it, so the drawing only
 * grows.
 */
package global.ibuild.modules.support_modules.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A surface to draw on with a finger: every stroke stays on it as a black line.
 */
public class MyDrawView extends View {
    private final Path strokes = new Path();
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MyDrawView(Context context) {
        this(context, null);
    }

    public MyDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pen.setColor(Color.BLACK);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeJoin(Paint.Join.ROUND);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(strokes, pen);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a separate sub-path, so a stroke is not joined to the end
                // of the previous one.
                strokes.moveTo(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event are added first, so a fast stroke follows
                // the finger instead of becoming a straight chord.
                for (int i = 0; i < event.getHistorySize(); i++)
                    strokes.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                strokes.lineTo(event.getX(), event.getY());
                break;
            // Up, cancel and other actions add nothing and skip the redraw, but returning true
            // keeps the view receiving the gesture.
            default:
                return true;
        }
        invalidate();
        return true;
    }
}
