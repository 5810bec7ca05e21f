package global.ibuild.libraries;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Resources built from an underlying resource set.
 * The getString() methods are overridden to intercept the ID for the purposes of tracking usage counts.
 *
 */

public class ResourcesWrapper extends Resources {

    private Resources target;

    /**
     * Uses the target's own assets, metrics and configuration so that strings resolve exactly as
     * they would through target.
     */
    public ResourcesWrapper(Resources target, AssetManager assets, DisplayMetrics metrics, Configuration config) {
        super(target.getAssets(), target.getDisplayMetrics(), target.getConfiguration());
        this.target = target;
    }

    public String getString(int id)
            throws NotFoundException {
        // The string is fetched before counting, so an unknown ID throws NotFoundException and is
        // never counted.
        String ret = super.getString(id);
        ResourceCounter.increment(super.getResourceName(id));
        return ret;
    }

    public String getString(int id, Object... formatArgs)
            throws NotFoundException {
        String ret = super.getString(id, formatArgs);
        ResourceCounter.increment(super.getResourceName(id));
        return ret;
    }
}
