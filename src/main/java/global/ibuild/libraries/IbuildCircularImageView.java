/*
 * Extends the CircularImageView library view so it can draw optional centered text over the round
 * image. setText and setTextOccupancy are forwarded to an IbuildImageViewTextOverlay, which paints
 * during onDraw.
 */
package global.ibuild.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.mikhaellopez.circularimageview.CircularImageView;

public class IbuildCircularImageView extends CircularImageView implements HasIbuildImageViewTextOverlay {
    /**
     * Field initializers run after the super constructor returns, so getContext already has the
     * view's context here.
     */
    IbuildImageViewTextOverlay overlay = new IbuildImageViewTextOverlay(getContext());

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void setTextOccupancy(float occupancy) {
        overlay.setTextOccupancy(occupancy);
    }

    @Override
    public void setText(String s) {
        overlay.setText(s);
    }

    @SuppressWarnings("unused")
    public IbuildCircularImageView(final Context context) {
        this(context, null);
    }

    public IbuildCircularImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IbuildCircularImageView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after super.onDraw so the text sits above the image.
        overlay.maybeDrawText(canvas);
    }
}
