/*
 * Handles a promotion response. When data is not null, its raw_html goes through K.getHtmlData and
 * is loaded into the promotion WebView, handlers that open the promotion by its id are attached,
 * and the layout is shown. A null data field, or a fragment with no view or WebView, leaves the
 * screen unchanged.
 */
package global.ibuild.modules.main_files.v2.fragments

import android.util.Log
import android.view.View
import android.webkit.WebView

import com.android.volley.Response

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K

import org.json.JSONObject

class PromotionResponseListener(internal val fragment: HomeFragment): Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        Log.e("", "advert Response: $response")

        if(!response.isNull("data")){
            // getJSONObject, getString and getLong throw JSONException if data is not an object or
            // raw_html or id is missing.
            val htmlData = K.getHtmlData(response.getJSONObject("data").getString("raw_html"))
            val dataId = response.getJSONObject("data").getLong("id")
            Log.e("", "html Response: $htmlData")
            // This check covers a response that arrives when the fragment has no view; the !!
            // calls below depend on it.
            if(fragment.view?.findViewById<WebView>(R.id.promotion_image) != null){
                fragment.view!!.findViewById<WebView>(R.id.promotion_image).loadDataWithBaseURL("https://www.promotions.example", htmlData, "text/html", "UTF-8", null)
                fragment.view!!.findViewById<WebView>(R.id.promotion_image).setOnTouchListener(
                    PromotionTouchListener(
                        this,
                        dataId
                    )
                )

                fragment.view!!.findViewById<WebView>(R.id.promotion_image).setOnClickListener(
                    PromotionImageClickListener(
                        this,
                        dataId,
                        fragment.myActivity()
                    )
                )
                fragment.view!!.findViewById<View>(R.id.promotion_layout)
                    .setOnClickListener(PromotionLayoutClickListener(this, dataId, fragment.myActivity()))

                fragment.view!!.findViewById<View>(R.id.promotion_layout).visibility = View.VISIBLE
            }
        }
    }

}
