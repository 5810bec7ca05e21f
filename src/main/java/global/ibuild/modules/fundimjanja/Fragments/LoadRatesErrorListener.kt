package global.ibuild.modules.fundimjanja.Fragments

import com.android.volley.Response
import com.android.volley.VolleyError

/**
 * One stateless instance is shared by every rates request.
 */
internal object LoadRatesErrorListener : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError?) {
        // Failures to load rates are ignored.
    }
}
