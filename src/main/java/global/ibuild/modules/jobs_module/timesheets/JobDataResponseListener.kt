/*
 * Receives the job query response, logs it, and passes the first object of its data array to the
 * activity's getJobData, sending any failure to ExceptionHandler.
 */
package global.ibuild.modules.jobs_module.timesheets

import com.android.volley.Response
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.shared_files.Utils
import org.json.JSONArray
import org.json.JSONObject

class JobDataResponseListener(
    private val runnable: FetchJobDataRunnable,
    private val specs: JSONArray
) : Response.Listener<JSONObject> {

    override fun onResponse(jObj: JSONObject) {
        Utils.LogI(runnable.activity.javaClass.simpleName, "Response: ", jObj)
        try {
            val array = jObj.optJSONArray("data")
            // A missing data array skips the call; an empty one makes getJSONObject(0) throw,
            // which lands in the catch below.
            array?.let { runnable.activity.getJobData(array.getJSONObject(0)) }
        } catch (e: Exception) {
            // Exceptions that Utils.unattached accepts are dropped; others reach ExceptionHandler
            // with the specs and response.
            if (!Utils.unattached(e)) {
                ExceptionHandler.handleAndContinue(e, this, this, specs, jObj)
            }
        }
    }

}
