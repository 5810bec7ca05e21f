/*
 * Draws a text string in white, centered on a canvas, with the text size set to a fraction of the
 * canvas's smaller side. Owning views forward setText and call maybeDrawText from onDraw; a null
 * text draws nothing. One Rect is reused for both the clip bounds and the text bounds.
 */
package global.ibuild.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class IbuildImageViewTextOverlay {
    @SuppressWarnings("unused")
    private IbuildImageViewTextOverlay() {
    }

    public IbuildImageViewTextOverlay(Context context) {
        gothicTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/ITC Franklin Gothic Book Cyrillic.ttf");
    }

    private String text = null;
    /**
     * Fraction of the smaller clip side used as text size; 0.5 on a 100x80 clip gives 40.
     */
    private float textOccupancy = 0.50f;
    private int typefactMode = Typeface.NORMAL;
    private Paint textPaint = initPaint();
    private Rect r = new Rect();
    private Typeface gothicTypeface;

    public void setTextOccupancy(float occupancy) {
        textOccupancy = occupancy;
    }

    public void setGothicTypeface(Typeface gothicTypeface) {
        this.gothicTypeface = gothicTypeface;
    }

    private static Paint initPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.WHITE);
        return p;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void maybeDrawText(Canvas canvas) {
        if (text != null) {
            canvas.getClipBounds(r);
            int cHeight = r.height();
            int cWidth = r.width();
            textPaint.setTypeface(Typeface.create(gothicTypeface, typefactMode));
            textPaint.setTextSize(Math.min(cHeight, cWidth) * textOccupancy);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Overwrites r with the glyph bounds; the clip size was already copied into cHeight
            // and cWidth.
            textPaint.getTextBounds(text, 0, text.length(), r);
            // Subtracting r.left and r.bottom offsets the glyph bounds from the drawing origin, so
            // the visible text, not its baseline, is centered.
            float x = (cWidth / 2f) - (r.width() / 2f) - r.left;
            float y = (cHeight / 2f) + r.height() / 2f - r.bottom;
            canvas.drawText(text, x, y, textPaint);
        }
    }
}
