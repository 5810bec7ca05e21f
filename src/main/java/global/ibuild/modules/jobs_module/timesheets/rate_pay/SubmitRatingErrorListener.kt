/*
 * Turns any failed Volley request into a toast whose text AppConfig derives from the error;
 * nothing else happens here, so the request is neither retried nor logged.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.content.Context

import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

internal class SubmitRatingErrorListener(private val context: Context) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        Utils.toast(this.context, AppConfig.getVolleyErrorMessageToDisplay(e))
    }
}
