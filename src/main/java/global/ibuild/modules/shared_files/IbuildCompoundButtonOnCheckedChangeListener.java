/*
 * Logs each CompoundButton checked change and records it in EventStream as an item-selected event.
 * It then calls the subclass hook CheckedChanged with the button and its new state, and passes any
 * exception to ExceptionHandler. The static wrap adapts a plain listener by forwarding the hook to
 * it; it returns an existing instance of this class unchanged and throws for null. Creation time,
 * a caller description and a settable list of containing field names are kept per instance.
 */
package global.ibuild.modules.shared_files;

import android.view.View;
import android.widget.CompoundButton;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

public abstract class IbuildCompoundButtonOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener, LogsInstantiation {
    private String TAG = getClass().getSimpleName();
    private final Object context;
    private final Object[] parents;
    /**
     * Previous log string, fed back into Utils.logStr and replaced by its result on each change.
     */
    private String logStr = null;

    private final String instantiationLocation;

    private List<String> containingFields;
    private final long createdTime = new Date().getTime();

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

    public IbuildCompoundButtonOnCheckedChangeListener(Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        this.instantiationLocation = Utils.describeCaller(4, 3, "\n                   <- ");
    }

    public abstract void CheckedChanged(CompoundButton buttonView, boolean status);

    private String logStr(View v) {
        return logStr = Utils.logStr("Item Selected", this, logStr, v, context, parents);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean status) {
        try {
            String str = logStr(buttonView);
            Utils.LogI(TAG, ">Sel>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onItemSelected, buttonView, context, str));
            CheckedChanged(buttonView, status);
            Utils.LogI(TAG, "<Sel<", str);
        }
        catch (Exception ex) {
            // Exceptions accepted by Utils.unattached are dropped. Others go to handleAndContinue
            // along with the button and the boolean state.
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this, buttonView, status);
        }
    }

    public static global.ibuild.modules.shared_files.IbuildCompoundButtonOnCheckedChangeListener wrap(final CompoundButton.OnCheckedChangeListener orig,
                                                                                                       Object context, Object... parents) {
        if (orig == null) throw ExceptionHandler.except(new NullPointerException("Null delegate click listener"));
        if (orig instanceof global.ibuild.modules.shared_files.IbuildCompoundButtonOnCheckedChangeListener) return (global.ibuild.modules.shared_files.IbuildCompoundButtonOnCheckedChangeListener) orig;
        // Goes through the only constructor, so the caller description uses offset 4 and depth 3
        // even when built inside wrap.
        return new global.ibuild.modules.shared_files.IbuildCompoundButtonOnCheckedChangeListener(context, parents) {
            @Override
            public void CheckedChanged(CompoundButton buttonView, boolean status) {
                orig.onCheckedChanged(buttonView, status);
            }
        };
    }
}
