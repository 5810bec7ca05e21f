/*
 * Image view that behaves exactly like AppCompatImageView; each shorter constructor chains to the
 * three-argument one, defaulting to a null attribute set and style 0.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class IbuildImageView extends AppCompatImageView {

    public IbuildImageView(Context context) {
        this(context, null);
    }

    public IbuildImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IbuildImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Hands the description to the superclass unchanged.
     */
    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
    }

}
