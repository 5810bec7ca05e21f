/*
 * A custom view that draws five faces in equal-width cells. Each face has a grey or coloured
 * circle, two eye points, a mouth curve and its level digit underneath. The chosen face is held as
 * an index from 0 to 4, with NONE meaning no choice. It is set either by setSelectedSmile, which
 * notifies nobody, or by a tap. On release, a tap maps its x position to a cell and then calls
 * both listeners. The smiley listener gets the index and the rating listener gets the index plus
 * one.
 */
package global.ibuild.libraries.smilerating;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five faces from sad (TERRIBLE) to happy (GREAT), each with its level 1 to 5 under it. A tap picks
 * a face; the chosen one is drawn in colour.
 */
public class SmileRating extends View {
    /**
     * The face constants are cell indexes left to right, and a face's level is its index plus one.
     */
    public static final int NONE = -1, TERRIBLE = 0, BAD = 1, OKAY = 2, GOOD = 3, GREAT = 4;
    private static final int FACES = 5;

    public interface OnSmileySelectionListener {
        void onSmileySelected(int smiley, boolean reselected);
    }

    public interface OnRatingSelectedListener {
        void onRatingSelected(int level, boolean reselected);
    }

    private final Paint face = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mouth = new Path();
    private final float density;
    /**
     * Starting at NONE (-1) makes getRating return 0 until a face is chosen.
     */
    private int selected = NONE;
    private OnSmileySelectionListener smileyListener;
    private OnRatingSelectedListener ratingListener;

    public SmileRating(Context context) {
        this(context, null);
    }

    public SmileRating(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2 * density);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(Color.DKGRAY);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(12 * density);
        text.setColor(Color.DKGRAY);
    }

    public void setTypeface(Typeface typeface) {
        text.setTypeface(typeface);
        invalidate();
    }

    public void setOnSmileySelectionListener(OnSmileySelectionListener listener) {
        smileyListener = listener;
    }

    public void setOnRatingSelectedListener(OnRatingSelectedListener listener) {
        ratingListener = listener;
    }

    /** Shows the given face (TERRIBLE..GREAT, or NONE) as chosen, without telling the listeners. */
    public void setSelectedSmile(int smile) {
        // Anything outside 0..4, e.g. 7, becomes NONE.
        selected = smile >= TERRIBLE && smile <= GREAT ? smile : NONE;
        invalidate();
    }

    /** The level chosen, 1 (TERRIBLE) to 5 (GREAT), or 0 when none is. */
    public int getRating() {
        return selected + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 56 dp per face and 72 dp of height; resolveSize keeps the parent's limits when
        // they are tighter.
        int width = resolveSize((int) (FACES * 56 * density), widthMeasureSpec);
        int height = resolveSize((int) (72 * density), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) FACES;
        // Space kept under the faces for the digit, one and a half text heights.
        float labelSpace = text.getTextSize() * 1.5f;
        // At density 1 in a 280 × 72 view: the cell is 56, labelSpace 18 and the face area 54, so
        // the radius is min(56, 54) × 0.4 = 21.6 and cy is 27.
        float radius = Math.min(cell, getHeight() - labelSpace) * 0.4f;
        float cy = (getHeight() - labelSpace) / 2f;
        for (int i = 0; i < FACES; i++) {
            float cx = cell * (i + 0.5f);
            face.setColor(i == selected ? Color.rgb(255, 193, 7) : Color.LTGRAY);
            canvas.drawCircle(cx, cy, radius, face);
            canvas.drawPoint(cx - radius / 3, cy - radius / 4, line);
            canvas.drawPoint(cx + radius / 3, cy - radius / 4, line);
            // The mouth bends from a frown (TERRIBLE) through a straight line (OKAY) to a smile (GREAT).
            float mouthY = cy + radius / 3, bend = (i - OKAY) * radius / 3;
            mouth.reset();
            mouth.moveTo(cx - radius / 2, mouthY);
            // The curve's control point sits at mouthY + bend, and since y grows downward a
            // positive bend (faces above OKAY) sags into a smile; with radius 21.6 the bend runs
            // from −14.4 to 14.4.
            mouth.quadTo(cx, mouthY + bend, cx + radius / 2, mouthY);
            canvas.drawPath(mouth, line);
            // The baseline is raised by the descent so the digit ends inside the view's bottom
            // edge.
            canvas.drawText(String.valueOf(i + 1), cx, getHeight() - text.descent(), text);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view does not consume the touch.
        if (!isEnabled()) return false;
        // Only the release picks a face, but true is returned for every event, since a view must
        // take ACTION_DOWN to receive the ACTION_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The x position divided by the cell width, truncated and clamped to 0..4; in a
            // 280-wide view x = 150 gives 2.67, so OKAY, and a finger released past either edge
            // picks the end face.
            int smiley = Math.max(TERRIBLE, Math.min(GREAT, (int) (event.getX() / (getWidth() / (float) FACES))));
            // Compared before setSelectedSmile overwrites selected.
            boolean reselected = smiley == selected;
            setSelectedSmile(smiley);
            if (smileyListener != null) smileyListener.onSmileySelected(smiley, reselected);
            if (ratingListener != null) ratingListener.onRatingSelected(smiley + 1, reselected);
            // Lets the standard click handling and any OnClickListener run too.
            performClick();
        }
        return true;
    }
}
