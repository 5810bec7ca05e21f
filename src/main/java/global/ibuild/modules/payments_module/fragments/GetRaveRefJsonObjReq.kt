/*
 * Volley JSON request whose only change to IbuildJsonObjectRequest is its headers, built by
 * AppConfig.getHeadersForJsonUSER from the session and activity of the BottomSheetWallet passed
 * in.
 */
package global.ibuild.modules.payments_module.fragments

import com.android.volley.Response

import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.support_modules.helpers.AppConfig

import org.json.JSONObject

class GetRaveRefJsonObjReq(private val wallet: BottomSheetWallet, private val url: String, private val data: JSONObject, private val amount: CurrencyQuantity, method: Int, requestUrl: String, body: JSONObject, listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener) : IbuildJsonObjectRequest(method, requestUrl, body, listener, errorListener) {
    /**
     * Volley calls this when it performs the request, so the wallet's session is read at that
     * point, not at construction.
     */
    override fun getHeaders(): Map<String, String> {
        return AppConfig.getHeadersForJsonUSER(wallet.session, wallet.activity)
    }

}
