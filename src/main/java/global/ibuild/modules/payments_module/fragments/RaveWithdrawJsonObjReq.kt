/*
 * Volley JSON request that sends its body to requestUrl, with headers taken from the
 * BottomSheetWallet's session and activity through AppConfig.getHeadersForJsonUSER.
 */
package global.ibuild.modules.payments_module.fragments

import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class RaveWithdrawJsonObjReq(private val wallet: BottomSheetWallet, private val url: String, private val data: JSONObject, method: Int, requestUrl: String, body: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : IbuildJsonObjectRequest(method, requestUrl, body, listener, errorListener) {
    /**
     * Evaluated each time Volley performs the request, so the headers use the wallet's session as
     * it is at that moment.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(wallet.session, wallet.activity)
    }

}
