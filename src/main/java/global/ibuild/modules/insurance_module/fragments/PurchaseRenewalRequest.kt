/*
 * A Volley JSON request that sends requestData as its body with the caller's method, used here for
 * the renewal PATCH; its headers come from AppConfig.getHeadersForJsonUSER using the fragment's
 * session and activity, read each time the headers are requested.
 */
package global.ibuild.modules.insurance_module.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class PurchaseRenewalRequest(
    private val fragment: InsurancePoliciesFragment,
    private val url: String,
    private val data: JSONObject,
    private val expirationDate: String,
    private val errorMessage: String,
    method: Int,
    requestUrl: String,
    requestData: JSONObject,
    listener: Response.Listener<JSONObject>,
    errorListener: Response.ErrorListener
) : IbuildJsonObjectRequest(method, requestUrl, requestData, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> = AppConfig.getHeadersForJsonUSER(fragment.session, fragment.myActivity())
}
