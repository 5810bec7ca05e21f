/*
 * A JSON object request that passes its arguments unchanged to IbuildJsonObjectRequest and sends
 * only a UTF-8 JSON Content-Type header.
 */
package global.ibuild.modules.fundimjanja.Activities

import com.android.volley.Response
import global.ibuild.libraries.IbuildJsonObjectRequest
import org.json.JSONObject

internal class IbuildUserExistsRequest constructor(
    method: Int,
    endpoint: String,
    requestBody: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, endpoint, requestBody, listener, errorListener) {

    /**
     * Returns a new map without calling super, so any headers the base class would add are
     * replaced.
     */
    override fun getHeaders(): Map<String, String> {
        return mapOf(
            "Content-Type" to "application/json; charset=utf-8"
        )
    }
}
