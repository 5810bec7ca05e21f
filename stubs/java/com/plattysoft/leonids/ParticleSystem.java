// Stand-in for Leonids (com.plattysoft.leonids, not served here): a plain burst. oneShot puts up to
// maxParticles copies of the drawable (numParticles of them) over the emitter's centre in the
// activity's content view, flies each in a random direction at a speed from the speed range (px
// per ms) while it fades, and removes it when its time to live ends. No rotation, gravity or
// other modifiers.
package com.plattysoft.leonids;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

public class ParticleSystem {

    private final Activity activity;
    private final int maxParticles;
    private final Drawable drawable;
    private final long timeToLive;
    private float speedMin;
    private float speedMax;
    private final Random random = new Random();

    public ParticleSystem(Activity activity, int maxParticles, Drawable drawable, long timeToLive) {
        this.activity = activity;
        this.maxParticles = maxParticles;
        this.drawable = drawable;
        this.timeToLive = timeToLive;
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        this.speedMin = speedMin;
        this.speedMax = speedMax;
        return this;
    }

    public void oneShot(View emitter, int numParticles) {
        if (emitter == null || drawable == null) return;
        ViewGroup parent = activity.findViewById(android.R.id.content);
        if (!(parent instanceof FrameLayout)) return;
        final FrameLayout layer = (FrameLayout) parent;
        int[] origin = new int[2];
        int[] at = new int[2];
        emitter.getLocationInWindow(at);
        layer.getLocationInWindow(origin);
        int size = Math.max(1, drawable.getIntrinsicWidth());
        float cx = at[0] - origin[0] + emitter.getWidth() / 2f - size / 2f;
        float cy = at[1] - origin[1] + emitter.getHeight() / 2f - size / 2f;
        int count = Math.min(numParticles, maxParticles);
        for (int i = 0; i < count; i++) {
            final ImageView particle = new ImageView(activity);
            particle.setImageDrawable(drawable.getConstantState() != null
                    ? drawable.getConstantState().newDrawable().mutate() : drawable);
            particle.setX(cx);
            particle.setY(cy);
            layer.addView(particle, new FrameLayout.LayoutParams(size, size));
            double angle = random.nextDouble() * 2 * Math.PI;
            float distance = (speedMin + random.nextFloat() * (speedMax - speedMin)) * timeToLive;
            particle.animate()
                    .translationXBy((float) (Math.cos(angle) * distance))
                    .translationYBy((float) (Math.sin(angle) * distance))
                    .alpha(0f)
                    .setDuration(timeToLive)
                    .withEndAction(() -> layer.removeView(particle))
                    .start();
        }
    }
}
