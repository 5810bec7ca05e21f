// Stand-in for pre-lollipop-activity-transition (com.kogitune, not served here): the entering
// side of the shared-view animation. Here it is a pass-through: start() shows the target view as
// laid out, with no animation.
package com.kogitune.activity_transition;

import android.animation.TimeInterpolator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ActivityTransition {

    private View toView;

    private ActivityTransition() {
    }

    /** The launching intent would carry the start view's place; with no animation it is not read. */
    public static ActivityTransition with(Intent intent) {
        return new ActivityTransition();
    }

    public ActivityTransition to(View toView) {
        this.toView = toView;
        return this;
    }

    public ActivityTransition duration(int duration) {
        return this;
    }

    public ActivityTransition interpolator(TimeInterpolator interpolator) {
        return this;
    }

    public void start(Bundle savedInstanceState) {
        if (toView != null) toView.setVisibility(View.VISIBLE);
    }
}
