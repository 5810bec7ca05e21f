/*
 * Volley JSON request that loadAllSkills uses to fetch the skill catalogue. It keeps the fragment
 * but never reads it.
 */
package global.ibuild.modules.users_locations.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal class LoadAllSkillsRequest(private val fragment: WorkerProfileFragment, private val URL: String, private val Method: Int, url: String, jsonRequest: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : IbuildJsonObjectRequest(Method, url, jsonRequest, listener, errorListener) {

    /**
     * This header set takes no session or activity, unlike the favourite and hire requests, which
     * build user headers.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJson_LESS()
    }
}
