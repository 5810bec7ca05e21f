// Stand-in for pre-lollipop-activity-transition (com.kogitune, not served here): the launching
// side. Here it just starts the activity, with no shared-view animation.
package com.kogitune.activity_transition;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public class ActivityTransitionLauncher {

    private final Activity activity;

    private ActivityTransitionLauncher(Activity activity) {
        this.activity = activity;
    }

    public static ActivityTransitionLauncher with(Activity activity) {
        return new ActivityTransitionLauncher(activity);
    }

    public ActivityTransitionLauncher from(View fromView) {
        return this;
    }

    public void launch(Intent intent) {
        activity.startActivity(intent);
    }
}
