/*
 * A Volley JSON request for the group insurance purchase. It builds its headers from the
 * purchasing activity's session through AppConfig.
 */
package global.ibuild.modules.main_files.forms.insurance

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class PurchaseInsuranceRequest(
    private val activity: GroupInsurancePurchaseActivity,
    private val url: String,
    private val errorMessage: String,
    method: Int, requestUrl: String?, body: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener?
) :
    IbuildJsonObjectRequest(method, requestUrl, body, listener, errorListener) {

    /**
     * Volley calls this while sending the request, so the headers reflect the session as it is at
     * send time.
     */
    override fun getHeaders(): MutableMap<String, String> {
        return AppConfig.getHeadersForJsonUSER(activity.session, activity)
    }

}
