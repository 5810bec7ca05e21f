/*
 * Handles a failed milestone approval by hiding the progress indicator first and then showing the
 * fixed unable-to-approve message, whatever the Volley error says.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

class ApproveMilestoneErrorListener(private val hideProgress: () -> Unit, private val context: Activity) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        hideProgress()
        Utils.toast(context, context.getString(R.string.unable_to_approve_milestone))
    }
}
