/*
 * Adds no behavior to RecyclerView; the shorter constructors chain to the three-argument form with
 * null attributes and a zero default style.
 */
package global.ibuild.libraries;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class IbuildRecyclerView extends RecyclerView {

    public IbuildRecyclerView(Context context) {
        this(context, null);
    }

    public IbuildRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IbuildRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
