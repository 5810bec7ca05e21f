/*
 * Volley JSON request that hireWorker in WorkerProfileFragment uses for its direct-hire POST. It
 * differs from its parent request only in the headers it sends.
 */
package global.ibuild.modules.users_locations.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class HireWorkerRequest(private val fragment: WorkerProfileFragment, private val URL: String, private val rawData: JSONObject, private val Method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : IbuildJsonObjectRequest(Method, url, jsonRequest, listener, errorListener) {

    /**
     * The headers are built on every call from the fragment's session and host activity, so they
     * follow the session as it stands at send time.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(fragment.session,fragment.myActivity())
    }
}
