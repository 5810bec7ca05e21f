/*
 * Abstract adapter-view selection listener that logs each callback before and after running it,
 * records it in EventStream, and routes it to the subclass hooks ItemSelected and NothingSelected.
 * An exception thrown by a hook is dropped when Utils.unattached accepts it and is otherwise
 * passed to ExceptionHandler.handleAndContinue, so none escapes to the framework. The static wrap
 * method turns a plain listener into one of these by forwarding both hooks to it. The class also
 * keeps the creation location, creation time and containing-field list that LogsInstantiation
 * exposes.
 */
package global.ibuild.modules.shared_files;

import android.view.View;
import android.widget.AdapterView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

/**
 * Wrapper for onItemSelected and onNothingSelected calls.
 *
 * For each method invocation, writes a summary before and after processing.
 *
 * Calls back the user functions NothingSelected() and ItemSelected()
 * from the wrapped listener methods.
 *
 */
public abstract class IbuildOnItemSelectedListener implements AdapterView.OnItemSelectedListener, LogsInstantiation {

    private  String TAG = this.getClass().getSimpleName();

    /**
     * Holds the last string returned by Utils.logStr, which is handed back to it on the next call.
     */
    private  String logStr = null;


    /**
     * Stays null until setContainingFields is called from outside.
     */
    private List<String> containingFields;

    // Creation time
    private final long createdTime = new Date().getTime();

    final private Object context;
    final private Object[] parents;

    private String instantiationLocation;

    /**
     * The before and max values go straight to Utils.describeCaller; wrap passes 6 and 6, while
     * the two-argument constructor uses 4 and 3.
     */
    public IbuildOnItemSelectedListener(int before, int max, Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(before, max, "\n                   <- ");
    }

    public IbuildOnItemSelectedListener(Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(4,3, "\n                   <- ");
    }

    @Override public List<String> getContainingFields(){ return containingFields; }
    @Override public void setContainingFields( List<String> _containingFields ){ containingFields = _containingFields; }

    @Override public long createdTime(){ return createdTime; }

    @Override public String getInstantiationLocation(){ return instantiationLocation; }

    private String logStr( View view ) {
        logStr = Utils.logStr("Item Selected", this, logStr, view, context, parents );
        return logStr;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On an exception the closing "<Sel<" line is not written, so a ">Sel>" line with no match
        // marks a failed hook.
        try{
            String rawLogStr = logStr( view );
            Utils.LogI(TAG, ">Sel>", rawLogStr);
            EventStream.add( new EventStream.EventStreamEntry( EventStream.EventKind.onItemSelected, view, context, rawLogStr  ));
            ItemSelected( parent, view, position, id );
            Utils.LogI(TAG, "<Sel<", rawLogStr);
        }
        catch (Exception uninitWidget ){
            if( Utils.unattached( uninitWidget ))
                return;
            ExceptionHandler.handleAndContinue( uninitWidget, this.context, this, parent, view, id );
        }
    }

    /**
     * A null delegate raises the exception built by ExceptionHandler.except. An already wrapped
     * listener is returned as is, so the context and parents passed here are dropped and the
     * callback is not logged twice.
     */
    public static IbuildOnItemSelectedListener wrap( final AdapterView.OnItemSelectedListener delegate, Object context, Object... parents ){
        if( delegate == null )
            throw ExceptionHandler.except(new NullPointerException("Null delegate listener"));
        else if( delegate instanceof IbuildOnItemSelectedListener)
            // Already wrapped...
            return (IbuildOnItemSelectedListener)delegate;
        else
            return new IbuildOnItemSelectedListener( 6,6, context, parents ) {
                // "Wrap it up" with an override of the callback
                @Override
                public void NothingSelected(AdapterView<?> adapterView) {
                    delegate.onNothingSelected( adapterView );
                }

                @Override
                public void ItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    delegate.onItemSelected( adapterView, view, i, l );
                }
            };
    }


    public abstract void  ItemSelected(AdapterView<?> adapterView, View view, int i, long l);

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
        // Follows the same sequence as onItemSelected, with the adapter view in place of the
        // selected item's view.
        try{
            String rawLogStr = logStr( adapterView );
            Utils.LogI(TAG, ">Sel>", rawLogStr);
            EventStream.add( new EventStream.EventStreamEntry( EventStream.EventKind.onScrolled, adapterView, context, rawLogStr  ));
            NothingSelected(adapterView);
            Utils.LogI(TAG, "<Sel<",  rawLogStr);
        }
        catch (Exception uninitWidget ){
            if( Utils.unattached( uninitWidget ))
                return;
            ExceptionHandler.handleAndContinue( uninitWidget, this.context, this, adapterView );
        }
    }

    public abstract void NothingSelected( AdapterView<?> adapterView );
}
