/*
 * RelativeLayout with no added behaviour; each shorter constructor fills in null attributes or
 * zero style values and delegates, so every path reaches the four-argument super constructor.
 */
package global.ibuild.modules.shared_files;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

// Plain RelativeLayout subclass.
public class IbuildRelativeLayout extends RelativeLayout
{
    public IbuildRelativeLayout(Context context) {
        this(context, null);
    }

    public IbuildRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IbuildRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public IbuildRelativeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }
}
