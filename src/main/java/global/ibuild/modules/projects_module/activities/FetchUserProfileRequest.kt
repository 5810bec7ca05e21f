/*
 * Volley JSON request that TenderDetailsActivity uses to fetch a user's profile; its only change
 * is getHeaders, which returns the user headers AppConfig builds from the activity's session
 * whenever Volley asks for them.
 */
package global.ibuild.modules.projects_module.activities

import com.android.volley.AuthFailureError
import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

internal open class FetchUserProfileRequest(
    private val activity: TenderDetailsActivity,
    url: String?, type: Int,
    urlName: String,
    listener: Response.Listener<JSONObject>,
    error: Response.ErrorListener
) : IbuildJsonObjectRequest(type, urlName, listener, error) {
    @Throws(AuthFailureError::class)
    override fun getHeaders(): Map<String, String> {
        val session = activity.session
        return AppConfig.getHeadersForJsonUSER(session, activity)
    }
}
