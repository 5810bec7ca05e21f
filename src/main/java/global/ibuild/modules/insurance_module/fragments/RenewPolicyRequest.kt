/*
 * A Volley JSON request used to fetch an offering before renewal; its headers come from
 * AppConfig.getHeadersForJsonUSER with the fragment's session and activity, read each time the
 * headers are requested.
 */
package global.ibuild.modules.insurance_module.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class RenewPolicyRequest(
    private val fragment: InsurancePoliciesFragment,
    private val url: String,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, requestUrl, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> = AppConfig.getHeadersForJsonUSER(fragment.session, fragment.myActivity())
}
