package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.view.View

import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.shared_files.Utils

/**
 * A failed workers fetch hides the loader, as WorkersResponseListener does, and is reported and
 * told to the user as RatePayActivity's other request errors are; nothing is retried.
 */
internal class WorkersErrorListener(private val activity: RatePayActivity) : Response.ErrorListener {
    override fun onErrorResponse(e: VolleyError) {
        activity.findViewById<LoadingView>(R.id.loader).visibility = View.GONE
        ExceptionHandler.handleAndContinue(e, activity)
        Utils.toast(activity, activity.getString(R.string.error_encountered_please_try_again))
    }
}
