/*
 * Volley JSON request for the contractor listing. It forwards method, URL, token refresh, search,
 * progress and page settings to IbuildJsonObjectRequest, and builds user headers from the owning
 * fragment's session.
 */
package global.ibuild.modules.projects_module.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

 open class ContractorListingRequest constructor(

    private val fragment:ContractorListingFragment,
    private val url: String,
    private val searchQuery: String?,
    method: Int,
    requestUrl: String,
    refresh_token: Boolean,
    search_query: String?,
    show_inspector_progress: Boolean,
    pageNumber: Int?,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(
    method,
    requestUrl,
    refresh_token,
    search_query,
    show_inspector_progress,
    pageNumber,listener,errorListener
) {



    /**
     * Headers are built on each call from the fragment's session, so they reflect the session
     * state when Volley asks for them.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(   fragment.session,fragment)
    }

}
