/*
 * Gives CircleImageView the same text-over-image behavior: setText and setTextOccupancy go to an
 * IbuildImageViewTextOverlay, which paints in onDraw.
 */
package global.ibuild.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

public class IbuildCircularImageView2 extends CircleImageView implements HasIbuildImageViewTextOverlay {
    /**
     * Built after the super constructor has run, so getContext is already available.
     */
    IbuildImageViewTextOverlay overlay = new IbuildImageViewTextOverlay(getContext());

    public void setTextOccupancy(float occupancy) {
        overlay.setTextOccupancy(occupancy);
    }

    @Override
    public void setText(String s) {
        overlay.setText(s);
    }

    @SuppressWarnings("unused")
    public IbuildCircularImageView2(final Context context) {
        this(context, null);
    }

    public IbuildCircularImageView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IbuildCircularImageView2(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Called after the image is drawn so the text appears on top.
        overlay.maybeDrawText(canvas);
    }
}
