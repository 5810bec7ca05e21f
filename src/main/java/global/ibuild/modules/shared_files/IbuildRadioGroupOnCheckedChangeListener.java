/*
 * Wraps RadioGroup checked-change handling so each change is logged, added to EventStream as an
 * item-selected entry against the group, and handed to the subclass hook CheckedChanged, with
 * exceptions routed to ExceptionHandler. Instances carry their context, parent objects, creation
 * time and a caller description for LogsInstantiation. wrap turns any plain listener into one of
 * these by forwarding to it.
 */
package global.ibuild.modules.shared_files;

import android.view.View;
import android.widget.RadioGroup;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

// Implements RadioGroup.OnCheckedChangeListener, but stores additional contextual information.
@SuppressWarnings({"unused", "deprecation", "EmptyMethod"})
public abstract class IbuildRadioGroupOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener, LogsInstantiation {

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

    // Explicit stack-level values for Utils.describeCaller; wrap passes 6 and 6, while the shorter
    // constructor below uses 4 and 3.
    public  IbuildRadioGroupOnCheckedChangeListener(int startLevel, int levelsToReport,
                                                   Object context,
                                                   Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(startLevel, levelsToReport, "\n                   <- ");
    }
    public  IbuildRadioGroupOnCheckedChangeListener(Object context,
                                                   Object... parents) {
        this.context = context;
        this.parents = parents;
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


    private String logStr(View view) {
        // Feeds the previously built string back to Utils.logStr and keeps the new result, so
        // state carries across changes; the group itself is passed as the view.
        return logStr = Utils.logStr("Item Selected", this, logStr, view, context, parents);
    }

    public abstract void CheckedChanged (RadioGroup group, int checkedId);

    // This method is not final, so a subclass that overrides it skips the logging and EventStream
    // steps unless it calls super.
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // An exception from CheckedChanged skips the closing log line; the handler gets the group
        // and checked id, unless Utils.unattached reports true, in which case it is dropped.
        try {
            String str = logStr(radioGroup);
            Utils.LogI(TAG, ">Sel>", str);
            EventStream.add(new EventStream.EventStreamEntry(EventStream.EventKind.onItemSelected, radioGroup, context, str));
            CheckedChanged(radioGroup, checkedId);
            Utils.LogI(TAG, "<Sel<", str);
        } catch (Exception ex) {
            if (Utils.unattached(ex)) return;
            ExceptionHandler.handleAndContinue(ex, context, this, radioGroup, checkedId);
        }
    }

    public static IbuildRadioGroupOnCheckedChangeListener wrap(final RadioGroup.OnCheckedChangeListener delegate,
                                                               Object context,
                                                               Object... parents) {
        if (delegate == null)
            throw ExceptionHandler.except(new NullPointerException("Null delegate listener"), new Object[0]);
        // An already-wrapped delegate comes back unchanged, ignoring the context and parents
        // passed here, so repeated wrapping never nests.
        if (delegate instanceof IbuildRadioGroupOnCheckedChangeListener) return (IbuildRadioGroupOnCheckedChangeListener) delegate;
        return new IbuildRadioGroupOnCheckedChangeListener(6, 6, context, parents) {
            @Override
            public void CheckedChanged(RadioGroup group, int checkedId) {
                delegate.onCheckedChanged(group, checkedId);
            }
        };
    }
}
