/*
 * Abstract bottom-navigation listener that logs each onNavigationItemSelected call before and
 * after running the subclass hook NavigationItemSelected. It records each call in EventStream and
 * returns the hook's answer to the view. The static wrap method adapts a plain listener by
 * forwarding the hook to it. Exceptions are reported through ExceptionHandler unless
 * Utils.unattached accepts them.
 */
package global.ibuild.modules.shared_files;

import android.view.MenuItem;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import global.ibuild.libraries.crush_tracker.ExceptionHandler;

import java.util.Date;
import java.util.List;

/**
 * Wrapper for onNavigationItemSelected call.
 *
 * For each method invocation, writes a summary before and after processing.
 *
 * Calls back the user function NavigationItemSelected() from the wrapped
 * listener method.
 *
 */
public abstract class IbuildOnNavigationItemSelectedListener implements BottomNavigationView.OnNavigationItemSelectedListener, LogsInstantiation  {

    private  String TAG = this.getClass().getSimpleName();

    private  String logStr = null;

    private List<String> containingFields;

    // Creation time
    private final long createdTime = new Date().getTime();

    final private Object context;
    final private Object[] parents;

    private String instantiationLocation;

    public IbuildOnNavigationItemSelectedListener(int before, int max, Object context, Object... parents) {
        this.context = context;
        this.parents = parents;
        instantiationLocation = Utils.describeCaller(before, max, "\n                   <- ");
    }

    public IbuildOnNavigationItemSelectedListener(Object context, Object... parents) {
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
    public boolean onNavigationItemSelected(MenuItem menuItem ){
        try{
            // A MenuItem carries no view, so null goes into both the log string and the event
            // entry.
            String rawLogStr = logStr( null );
            Utils.LogI(TAG, ">Sel>", rawLogStr);
            EventStream.add( new EventStream.EventStreamEntry( EventStream.EventKind.onNavigationItemSelected, null, context, rawLogStr  ));
            boolean response = NavigationItemSelected(menuItem);
            Utils.LogI(TAG, "<Sel<", rawLogStr);
            return response;
        }
        catch (Exception uninitWidget ){
            // Whether or not it is reported, any exception falls through to return false, which
            // tells BottomNavigationView not to show the item as selected.
            if( !Utils.unattached( uninitWidget ))
                ExceptionHandler.handleAndContinue( uninitWidget, this.context, this, menuItem );
        }
        return false;
    }

    /**
     * An already wrapped listener is returned unchanged, and the given context and parents are
     * dropped. A new wrapper is built with describeCaller values 4 and 6.
     */
    public static IbuildOnNavigationItemSelectedListener wrap(final BottomNavigationView.OnNavigationItemSelectedListener delegate, Object context, Object... parents ){
        if( delegate == null )
            throw ExceptionHandler.except(new NullPointerException("Null delegate click listener"));
        else if( delegate instanceof IbuildOnNavigationItemSelectedListener)
            // Already wrapped...
            return (IbuildOnNavigationItemSelectedListener)delegate;
        else
            return new IbuildOnNavigationItemSelectedListener( 4,6, context, parents ) {
                @Override
                public boolean NavigationItemSelected(MenuItem menuItem) {
                    return delegate.onNavigationItemSelected(menuItem);
                }
            };
    }


    /**
     * When no exception is thrown, its boolean result becomes the return value of
     * onNavigationItemSelected.
     */
    public abstract boolean NavigationItemSelected( MenuItem menuItem );



}
