/*
 * Asks the server for a single job's data and routes the reply to JobDataResponseListener, which
 * hands it back to the validation activity.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.DefaultRetryPolicy
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

class FetchJobDataRunnable(val activity: TimecardValidationActivity) : Runnable {
    override fun run() {
        // For example, a jobId of 42 gives AppConfig.JOBS() followed by "/42".
        val endPoint = AppConfig.JOBS() + "/" + activity.jobId
        val specs = Utils.makeSimpleListQueryBody(activity.session, endPoint)
        val jObjResponseListener = JobDataResponseListener(this, specs)
        val request = Utils.makeSimpleListQuery(activity.session, activity, jObjResponseListener, specs)
        // DefaultRetryPolicy arguments are initial timeout in ms, maximum retries and backoff
        // multiplier: here 0, 1 and 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }
}
