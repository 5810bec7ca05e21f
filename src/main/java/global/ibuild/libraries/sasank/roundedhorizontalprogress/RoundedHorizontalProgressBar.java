/*
 * Styles a determinate ProgressBar from code: setProgressColors builds its two rounded layers, and
 * animateProgress moves its progress with an animator.
 */
package global.ibuild.libraries.sasank.roundedhorizontalprogress;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar (0 to 100) with rounded ends in two colours.
 */
public class RoundedHorizontalProgressBar extends ProgressBar {

    public RoundedHorizontalProgressBar(Context context) {
        this(context, null);
    }

    public RoundedHorizontalProgressBar(Context context, AttributeSet attrs) {
        // The horizontal style makes it a bar rather than a spinner, and max 100 makes progress a
        // percentage.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        setIndeterminate(false);
        setMax(100);
    }

    /** Colours of the track and of the filled part. */
    public void setProgressColors(int backgroundColor, int progressColor) {
        Drawable track = rounded(backgroundColor);
        // The clip shows a share of the fill from the start edge that grows with progress.
        Drawable fill = new ClipDrawable(rounded(progressColor), Gravity.START, ClipDrawable.HORIZONTAL);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{track, fill});
        // These ids let ProgressBar find the track and the layer it clips.
        layers.setId(0, android.R.id.background);
        layers.setId(1, android.R.id.progress);
        setProgressDrawable(layers);
    }

    /** Moves the bar from one value to another over the given milliseconds. */
    public void animateProgress(int durationMillis, int from, int to) {
        // Animates through the setProgress setter by property name, slowing down towards the end.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "progress", from, to);
        animator.setDuration(durationMillis);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }

    private Drawable rounded(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        // 8 dp in pixels: 16 at density 2.
        shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        return shape;
    }
}
