package global.ibuild.modules.projects_module.models;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The frame CustomMapFragment wraps its map view in, so the drag listener set on the fragment has
 * a parent view to sit on.
 */
public class MapWrapperLayout extends FrameLayout {

    public MapWrapperLayout(Context context) {
        super(context);
    }
}
