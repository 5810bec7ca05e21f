/*
 * Logs, records and guards click and long-click callbacks. The final onClick and onLongClick build
 * a log string, write entry and exit log lines around the subclass hook Click or LongClick, and
 * add an EventStream entry. They route exceptions to ExceptionHandler instead of letting them
 * escape. The static wrap methods turn a plain platform listener into an instance by forwarding
 * the hook to it. Each instance also keeps its creation time, a caller description taken at
 * construction and a settable list of containing field names.
 */
package global.ibuild.modules.shared_files;

import android.view.View;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

public abstract class IbuildClickListener implements View.OnClickListener, LogsInstantiation, Utils.HasParent, View.OnLongClickListener {

    String TAG = getClass().getSimpleName();
    private final Object context;
    private final Object[] parents;
    /**
     * Last log string. Utils.logStr receives it and its result replaces it, so each call can build
     * on the previous one.
     */
    private String logStr = null;

    private final String instantiationLocation;
    private List<String> containingFields;
    private final long createdTime = (new Date()).getTime();

    @Override
    public List<String> getContainingFields() {
        return containingFields;
    }

    @Override
    public void setContainingFields(List<String> containingFields) {
        this.containingFields = containingFields;
    }

    @Override
    public long createdTime() {
        return createdTime;
    }

    @Override
    public String getInstantiationLocation() {
        return instantiationLocation;
    }

    private IbuildClickListener() {
        this.context = null;
        this.parents = null;
        this.instantiationLocation = null;
    }

    public IbuildClickListener(Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        // Caller description is captured once here with offset 4 and depth 3. The wrap methods use
        // the other constructor with 6 and 6.
        this.instantiationLocation = Utils.describeCaller(4, 3, "\n                   <- ");
    }

    public IbuildClickListener(int offset, int depth, Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        this.instantiationLocation = Utils.describeCaller(offset, depth, "\n                   <- ");
    }

    protected abstract void Click(View v);

    public void LongClick(View v) {
        Utils.LogI(TAG, "Ignoring long click");
        Utils.doNothing(v);
    }

    private String logStr(String short_str, View view) {
        return logStr = Utils.logStr(short_str, this, logStr, view, context, parents);
    }

    @Override
    public final void onClick(View v) {
        try {
            String str = logStr("Clicked", v);
            Utils.LogI(TAG, ">>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onClick, v, context, str));
            Click(v);
            Utils.LogI(TAG, "<<", str);
        }
        catch (Exception ex) {
            // When Utils.unattached accepts the exception, the click is dropped silently. Every
            // other exception goes to handleAndContinue with the context, this listener and the
            // view.
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this, v);
        }
    }

    @Override
    public final boolean onLongClick(View v) {
        try {
            String str = logStr("LonClicked", v);
            Utils.LogI(TAG, ">>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onClick, v, context, str));
            LongClick(v);
            Utils.LogI(TAG, "<<", str);
        } catch (Exception ex) {
            // Returns false only when Utils.unattached accepts the exception. Success and
            // exceptions passed to the handler both end at return true, so the long click is
            // reported as consumed even when the hook fails.
            if (Utils.unattached(ex)) return false;
            ExceptionHandler.handleAndContinue(ex, context, this, v);
        }
        return true;
    }

    @Override
    public View getParent() {
        // Only the first parent counts, and only when it is a View. A null array, no parents or a
        // non-View first parent all give null.
        if (parents != null && parents.length > 0 && parents[0] instanceof View) {
            return (View) parents[0];
        }
        return null;
    }

    public static global.ibuild.modules.shared_files.IbuildClickListener wrap(final View.OnClickListener orig, Object context, Object... parents) {
        if (orig == null) throw ExceptionHandler.except(new NullPointerException("Null delegate click listener"));
        // An existing instance is returned as is, so wrapping twice adds no second layer of
        // logging.
        if (orig instanceof global.ibuild.modules.shared_files.IbuildClickListener) return (global.ibuild.modules.shared_files.IbuildClickListener) orig;
        return new global.ibuild.modules.shared_files.IbuildClickListener(6, 6, context, parents) {
            @Override
            public void Click(android.view.View v) {
                orig.onClick(v);
            }
        };
    }

    public static global.ibuild.modules.shared_files.IbuildClickListener wrap(final View.OnLongClickListener orig, Object context, Object... parents) {
        if (orig == null) throw ExceptionHandler.except(new NullPointerException("Null delegate click listener"));
        if (orig instanceof global.ibuild.modules.shared_files.IbuildClickListener) return (global.ibuild.modules.shared_files.IbuildClickListener) orig;
        // Short clicks on the returned listener are only logged. Long clicks go to the delegate,
        // and its boolean result is ignored in favour of onLongClick's own return value.
        return new global.ibuild.modules.shared_files.IbuildClickListener(6, 6, context, parents) {
            @Override
            public void Click(android.view.View v) {
                Utils.LogI(TAG, "Ignoring short click");
                Utils.doNothing(v);
            }

            @Override
            public void LongClick(android.view.View v) {
                orig.onLongClick(v);
            }
        };
    }
}
