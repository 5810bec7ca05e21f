/*
 * Wraps ViewPager page-change handling so that each page selection is logged, recorded in
 * EventStream and passed to the subclass hook PageSelected. Any exception it raises goes to
 * ExceptionHandler instead of escaping. Each instance keeps the context and parent objects it was
 * built with, plus its creation time and a caller description, and exposes them through
 * LogsInstantiation. Subclasses supply PageSelected and the two scroll callbacks. wrap adapts a
 * plain listener by forwarding all three callbacks to it.
 */
package global.ibuild.modules.shared_files;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

// Implements ViewPager.OnPageChangeListener, but stores additional contextual information.
public abstract class IbuildOnPageChangeListener implements ViewPager.OnPageChangeListener, LogsInstantiation, Utils.HasParent {

    // The TAG value for log messages from this object
    private String TAG = this.getClass().getSimpleName();

    // A character string to introduce the entry in the log
    // for this listener
    private String logStr = null;

    // Information to be logged when you examine the state of this object
    private List<String> containingFields;
    private final long createdTime = new Date().getTime();
    private String instantiationLocation;
    private Object context;
    private Object[] parents;

    // This constructor should not be invoked.
    @SuppressWarnings("unused")
    private IbuildOnPageChangeListener() {
    }

    /**
     * Lets the caller choose the two stack-level values given to Utils.describeCaller; wrap passes
     * 4 and 6.
     */
    public  IbuildOnPageChangeListener(int startLevel, int levelsToReport,
                              Object context,
                              Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(startLevel, levelsToReport, "\n                   <- ");
    }
    public  IbuildOnPageChangeListener(Object context,
                              Object... parents) {
        this.context = context;
        this.parents = parents;
        // The shorter form fixes those values at 4 and 3.
        instantiationLocation = Utils.describeCaller(4, 3, "\n                   <- ");
    }

    // Get the fields that refer to this object, in the containing object
    @Override public List<String> getContainingFields() {
        return containingFields;
    }
    // Set the fields that refer to this object, in the containing object
    @Override public void setContainingFields(List<String> fields) {
        containingFields = fields;
    }
    @Override public long createdTime() {
        return createdTime;
    }
    @Override public String getInstantiationLocation() {
        return instantiationLocation;
    }


    private String logStr(View v) {
        // The previous result is passed back in and the returned value replaces it, so the field
        // carries state between calls; onPageSelected passes no view.
        return logStr = Utils.logStr("Clicked", this, logStr, v, context, parents);
    }

    public abstract void PageSelected (int position);

    @Override
    public final void onPageSelected(int position) {
        // If PageSelected throws, the closing "<<" log line is skipped and the exception goes to
        // ExceptionHandler with the position, unless Utils.unattached reports true, in which case
        // it is dropped.
        try {
            String str = logStr(null);
            Utils.LogI(TAG, ">>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onClick, null, context, str));
            PageSelected(position);
            Utils.LogI(TAG, "<<", str);
        } catch (Exception ex) {
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this, position);
        }
    }

    @Override
    public View getParent() {
        // Only the first parent counts, and only when it is a View; no parents or a non-View first
        // parent gives null.
        if (parents != null && parents.length > 0 && parents[0] instanceof View) return (View) parents[0];
        else return null;
    }

    public static IbuildOnPageChangeListener wrap(final ViewPager.OnPageChangeListener delegate,
                                                  Object context,
                                                  Object... parents) {
        if (delegate == null)
            throw ExceptionHandler.except(new NullPointerException("Null delegate click listener"), new Object[0]);
        // A delegate that is already an IbuildOnPageChangeListener is returned as-is, ignoring the
        // context and parents given here, so wrapping twice adds no second layer.
        if (delegate instanceof IbuildOnPageChangeListener) return (IbuildOnPageChangeListener) delegate;
        return new IbuildOnPageChangeListener(4, 6, context, parents) {
            @Override public void PageSelected(int position) {
                delegate.onPageSelected(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                delegate.onPageScrollStateChanged(state);
            }
        };
    }
}
