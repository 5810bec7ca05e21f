// Stand-in for AndroidDraw's DrawView (com.divyanshu.draw, not served here): a finger-drawing view.
// Each stroke is a Path with its Paint, kept in order in mPaths; undo moves the last stroke to a
// redo list, redo brings it back, clearCanvas drops all; getBitmap renders the strokes on white.
package com.divyanshu.draw.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Records finger strokes in order in mPaths, drawing the one in progress last; undo and redo move
 * the newest stroke between mPaths and a redo list that a new touch empties, and getBitmap paints
 * on white. Every stroke is black and 8 dp wide here, as this stub has none of the library's
 * colour, width or alpha setters.
 */
public class DrawView extends View {

    public final LinkedHashMap<Path, Paint> mPaths = new LinkedHashMap<>();

    private final List<Map.Entry<Path, Paint>> undone = new ArrayList<>();
    private Path current;
    private Paint currentPaint;

    public DrawView(Context context) {
        this(context, null);
    }

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Paint newPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(8f * getResources().getDisplayMetrics().density);
        return paint;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                current = new Path();
                currentPaint = newPaint();
                current.moveTo(x, y);
                current.lineTo(x, y);
                undone.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) current.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.lineTo(x, y);
                    mPaths.put(current, currentPaint);
                    current = null;
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Map.Entry<Path, Paint> stroke : mPaths.entrySet()) canvas.drawPath(stroke.getKey(), stroke.getValue());
        if (current != null) canvas.drawPath(current, currentPaint);
    }

    public void undo() {
        if (mPaths.isEmpty()) return;
        Map.Entry<Path, Paint> last = null;
        for (Map.Entry<Path, Paint> stroke : mPaths.entrySet()) last = stroke;
        undone.add(new AbstractMap.SimpleEntry<>(last.getKey(), last.getValue()));
        mPaths.remove(last.getKey());
        invalidate();
    }

    public void redo() {
        if (undone.isEmpty()) return;
        Map.Entry<Path, Paint> stroke = undone.remove(undone.size() - 1);
        mPaths.put(stroke.getKey(), stroke.getValue());
        invalidate();
    }

    public void clearCanvas() {
        mPaths.clear();
        undone.clear();
        current = null;
        invalidate();
    }

    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }
}
