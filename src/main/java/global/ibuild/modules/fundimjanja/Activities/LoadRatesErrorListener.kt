/*
 * Volley error listener that discards every failure, so callers see no error callback or UI
 * change.
 */
package global.ibuild.modules.fundimjanja.Activities

import com.android.volley.Response
import com.android.volley.VolleyError

internal object LoadRatesErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        // errors are ignored
    }
}
