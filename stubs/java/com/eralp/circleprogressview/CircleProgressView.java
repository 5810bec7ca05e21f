// Stand-in for CircleProgressView (com.eralp.circleprogressview, not served here). The app only
// declares fields of this type and calls none of its members, so this is a plain View that can be
// inflated from XML and draws nothing of its own.
package com.eralp.circleprogressview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    public CircleProgressView(Context context) {
        super(context);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
