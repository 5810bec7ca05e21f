/*
 * Abstract app-bar offset listener that logs each onOffsetChanged call before and after running
 * the subclass hook OffsetChanged, and records each call in EventStream. An exception thrown by
 * the hook is dropped when Utils.unattached accepts it and is otherwise passed, together with the
 * offset, to ExceptionHandler.handleAndContinue. The static wrap method adapts a plain
 * AppBarLayout listener by forwarding the hook to it, and an already wrapped listener is returned
 * untouched.
 */
package global.ibuild.modules.shared_files;

import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

/**
 * Wrapper for onOffsetChanged call.
 *
 * For each method invocation, writes a summary before and after processing.
 *
 * Calls back the user function OffsetChanged() from the wrapped listener
 * method.
 *
 */
public abstract class IbuildOnOffsetChangedListener implements AppBarLayout.OnOffsetChangedListener, LogsInstantiation  {

    private  String TAG = this.getClass().getSimpleName();

    private  String logStr = null;


    private List<String> containingFields;

    // Creation time
    private final long createdTime = new Date().getTime();

    final private Object context;
    final private Object[] parents;

    private String instantiationLocation;

    /**
     * The before and max values go straight to Utils.describeCaller to build
     * instantiationLocation; wrap passes 6 and 6.
     */
    public IbuildOnOffsetChangedListener(int before, int max, Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(before, max, "\n                   <- ");
    }

    public IbuildOnOffsetChangedListener(Object context, Object... parents) {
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
    public void onOffsetChanged(AppBarLayout appBarLayout, int i ){
        try{
            // AppBarLayout calls this on every offset change, so each change writes a pair of log
            // lines and an event entry.
            String rawLogStr = logStr( appBarLayout );
            Utils.LogI(TAG, ">Sel>", rawLogStr);
            EventStream.add( new EventStream.EventStreamEntry( EventStream.EventKind.onItemSelected, appBarLayout, context, rawLogStr  ));
            OffsetChanged(appBarLayout, i);
            Utils.LogI(TAG, "<Sel<", rawLogStr);
        }
        catch (Exception uninitWidget ){
            // A dropped exception returns silently, without writing the closing log line.
            if( Utils.unattached( uninitWidget ))
                return;
            ExceptionHandler.handleAndContinue( uninitWidget, this.context, this, appBarLayout, i );
        }
    }

    public static IbuildOnOffsetChangedListener wrap(final AppBarLayout.OnOffsetChangedListener delegate, Object context, Object... parents ){
        if( delegate == null )
            throw ExceptionHandler.except(new NullPointerException("Null delegate listener"));
        else if( delegate instanceof IbuildOnOffsetChangedListener)
            // Already wrapped...
            return (IbuildOnOffsetChangedListener)delegate;
        else
            return new IbuildOnOffsetChangedListener( 6,6, context, parents ) {
                // "Wrap it up" with an override of the callback
                @Override
                public void OffsetChanged(AppBarLayout appBarLayout, int i ) {
                    delegate.onOffsetChanged( appBarLayout, i );
                }
            };
    }


    /**
     * The parameter i is the vertical offset reported by AppBarLayout, passed through unchanged.
     */
    public abstract void  OffsetChanged( AppBarLayout appBarLayout, int i );


}
