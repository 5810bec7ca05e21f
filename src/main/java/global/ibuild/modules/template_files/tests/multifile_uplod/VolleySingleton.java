/*
 * Wraps a Volley RequestQueue created from the Context given at construction.
 */
package global.ibuild.modules.template_files.tests.multifile_uplod;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {

    private VolleySingleton sInstance = null;

    private RequestQueue mRequestQueue;

    private Context con;

    VolleySingleton(Context c) {
        con = c;
        mRequestQueue = Volley.newRequestQueue(con);
    }

    /**
     * On the first call, builds another instance from the stored Context, with its own new queue,
     * then returns that cached instance on later calls to this object.
     */
    public VolleySingleton getInstance() {
        if (sInstance == null) {
            sInstance = new VolleySingleton(con);
        }
        return sInstance;
    }

    RequestQueue getRequestQueue() {
        return mRequestQueue;
    }


}
