/*
 * Sends job-related network requests through Volley and reports their results through callbacks.
 * Each method shows progress, builds an IbuildJsonObjectRequest with a success listener and an
 * error listener, and adds the request to the shared AppController queue. Both listeners hide
 * progress first, so the caller's progress indicator is cleared on success and on error. Results
 * reach the caller only through the passed lambdas.
 */
package global.ibuild.modules.jobs_module

import android.app.Activity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import org.json.JSONObject

object JobUtils {

    private val TAG = javaClass.simpleName

    /** Loads the users of the current business that hold the foreman (supervisor) role
     * and passes them to [onLoad].
     */
    fun getBusinessSupervisors(context: Activity,
                               showProgress:(msg: String)-> Unit,
                               hideProgress:()-> Unit,
                               onLoad:(supervisors: List<UserModel>)-> Unit ){
        // Filters by the foreman role id and adds shallow=true to the query.
        val url = AppConfig.USER_BUSINESSES_URL() + "/forcurrentbusiness?role_id=${AppConfig.foreman.id}" + "&shallow=true"
        showProgress(context.getString(R.string.please_wait))

        val request = object: IbuildJsonObjectRequest(Request.Method.GET ,url, false, null, true, null, object: Response.Listener<JSONObject>{
            override fun onResponse(response: JSONObject?) {
                hideProgress()
                try {
                    // When the response fails this check, onLoad is not called, so the caller gets
                    // no list at all, not even an empty one.
                    val good = AppConfig.isResponseGoodToProceed_Without_Message(response, context)
                    if (good) {
                        Utils.LogE(TAG, response)
                        val sp = response!!.optJSONArray("data")
                        // A missing or empty "data" array still calls onLoad, with an empty list.
                        if (sp!=null && sp.length() > 0) {
                            // Maps positions 1..length to indexes it-1, so a 3-item array is read
                            // at indexes 0, 1 and 2.
                            val supervisors = (1..sp.length()).map { sp.getJSONObject(it-1) }
                                    .map { UserModel.fromJson(it , false) }

                            onLoad(supervisors)
                        } else{ onLoad(emptyList()) }
                    }
                } catch (e: Exception){
                    // A parse failure in any item is reported here, and onLoad is not called.
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), JobUtils, url, response )
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                hideProgress()
            }
        })
        {
            // Headers are built each time Volley asks for them, using the session current at that
            // moment.
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(), context)
            }
        }
        // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a maximum retry
        // count and a backoff multiplier, here 0, 1 and 1.0.
        request.retryPolicy = DefaultRetryPolicy(0,
                1, 1.0f)
        AppController.getInstance().addToRequestQueue(request)
    }


    /** Recalls the given job with a PUT request to the job's endpoint and runs [after] on success. */
    fun recallJob(id: ID.Job?, context: Activity, showProgress: (msg: String) -> Unit, hideProgress: () -> Unit, after: (() -> Unit)? = null) {
        showProgress(context.getString(R.string.recalling_job___))
        // This tag is passed with the request when it is added to the queue.
        val tag_json_obj = "re_login_social"
        val url = AppConfig.JOBS() +"/$id"
        // The session is read once here and reused by getHeaders, unlike getBusinessSupervisors,
        // which reads the session when the headers are built.
        val session = SessionManager.session()
        // An empty map, so the PUT is sent with an empty JSON object as its body.
        val requestBody = HashMap<String, String>()

        val jsonObjReq = object : IbuildJsonObjectRequest(Request.Method.PUT, url, JSONObject(requestBody), object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject?) {
                hideProgress()
                // Unlike getBusinessSupervisors, a failed check here shows a retry toast.
                val good = AppConfig.isResponseGoodToProceed_Without_Message(response, context)
                if (good) {
                    Utils.toast(context, context.getString(R.string.done))
                    // after runs only after the check passes and the done toast is shown.
                    if(after != null){after()}
                } else {
                    Utils.toast(context, R.string.failed_try_again)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                hideProgress()
                // The error listener shows a message taken from the VolleyError and does not call
                // after.
                Utils.toast(context, AppConfig.getVolleyErrorMessageToDisplay(error))
            }
        }) {

            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, context)
            }
        }

        jsonObjReq.retryPolicy = DefaultRetryPolicy(0,
                1, 1.0f)

        // The request is queued under the tag set above.
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj)

    }
}
