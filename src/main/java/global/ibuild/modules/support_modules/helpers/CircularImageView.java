package global.ibuild.modules.support_modules.helpers;

import android.content.Context;
import android.util.AttributeSet;

import global.ibuild.libraries.IbuildCircularImageView;

/**
 * The round image view of the list rows and profile screens; the same view as
 * {@link IbuildCircularImageView}.
 */
public class CircularImageView extends IbuildCircularImageView {

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
