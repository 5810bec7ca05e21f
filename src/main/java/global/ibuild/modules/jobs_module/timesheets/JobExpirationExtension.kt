/*
 * Lets the user choose a new end date for a job on a calendar and sends it to the server. The
 * calendar listener keeps the first tapped day as a user-format string. The action button checks
 * it against the job's current end date from the intent. If it is later, a PATCH sets that date
 * and the ongoing status; otherwise a custom toast explains the rejection. A response that passes
 * AppConfig's check opens the success screen with job, business and message extras, then closes
 * this screen.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView
import com.hbb20.R as CountryR

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.JobStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.util.Calendar

import org.json.JSONObject

class JobExpirationExtension : BaseActivity(), DateRangeCalendarView.CalendarListener {
    /**
     * Read from the intent on first use; it is both the last URL segment of the PATCH and an extra
     * for the success screen.
     */
    private val jobId: ID.Job? by lazy { ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id)) }
    private val businessID: ID.Business? by lazy { ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id)) }
    /**
     * Must be in the format Utils.dateFromUserString parses, since the chosen date is compared
     * against it.
     */
    private var jobCurrentEndDate: String? = null
    /**
     * Null until a day is tapped; it is also sent as end_date and shown in the success message.
     */
    private var startDate: String? = null
    /**
     * Only used to fill the success message next to the new date.
     */
    private var name: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.job_expiration_extension_activity)
        jobCurrentEndDate = Utils.getIntentString(intent, ExtrasTag.date)
        name = Utils.getIntentString(intent, ExtrasTag.name)

        findViewById<DateRangeCalendarView>(R.id.calendarView).setCalendarListener(this)

        Utils.setOnClickListener(findViewById<View>(R.id.btn_action) as TextView, object : View.OnClickListener {
            override fun onClick(view: View) {
                // The null check runs first, so an untouched calendar never reaches parsing. after
                // is strict: choosing the same day as the current end date also shows the error
                // toast.
                if (startDate != null && Utils.dateFromUserString(startDate).after(Utils.dateFromUserString(jobCurrentEndDate))) {
                    extendJob()
                } else {
                    val errorMessage: String = getString(R.string.selected_date_is_before_end_date)
                    showTimeSheetToast(errorMessage)
                }
            }
        })
    }

    /**
     * Converted with userStringFromDate so it parses back in the button check. The !! throws if
     * the calendar passes null.
     */
    override fun onFirstDateSelected(startDate: Calendar?) {
        this.startDate = Utils.userStringFromDate(startDate!!.time)
    }

    /**
     * Left empty because only the first tapped day is used; the range end is ignored.
     */
    override fun onDateRangeSelected(startDate: Calendar?, endDate: Calendar?) {
    }


    /**
     * Shows progress until Volley calls one of the two listeners below, each of which dismisses
     * it.
     */
    private fun extendJob() {
        showProgress(getString(R.string.extending_job))
        val url: String = AppConfig.JOBS() + "/" + jobId
        val jsonRequest: JSONObject = JSONObject()
        jsonRequest.put("end_date", startDate)
        // The extension also sets the job back to the ongoing status in the same request.
        jsonRequest.put("status", JobStatus.ongoing.toKey())

        val jsonObjReqs: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.PATCH, url, jsonRequest, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                dismissProgress()
                // Declared outside try so the catch can report whatever was parsed before a
                // failure; null means parsing never got that far.
                var responseJson: JSONObject? = null
                var statusCode: Int? = null
                try {
                    Utils.LogI("RESPONSE", response)
                    responseJson = JSONObject(response.toString())
                    statusCode = Utils.getStatusCode(responseJson)
                    // The server message is toasted before the success check. A missing "message"
                    // key makes getString throw JSONException, which skips the success page and
                    // goes to the catch.
                    Utils.toast(applicationContext, responseJson.getString("message"))
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())) {
                        dismissProgress()
                        showSuccessPage()
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(e, this@JobExpirationExtension, url, jsonRequest, response, responseJson, statusCode)
                }
            }
        }, object : Response.ErrorListener {
            override fun onErrorResponse(e: VolleyError) {
                dismissProgress()
                ExceptionHandler.handleAndContinue(e, this@JobExpirationExtension, url, jsonRequest)
                // Failures show only a generic retry message, never server text.
                Utils.toast(applicationContext, AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
            }
        }) {
            override fun getHeaders(): Map<String, String> {
                // Auth headers come from the activity's session on each request.
                return AppConfig.getHeadersForJsonUSER(session, this@JobExpirationExtension)
            }
        }
        // Arguments are Volley's initial timeout in ms, maximum retries and backoff multiplier, in
        // that order.
        jsonObjReqs.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        AppController.getInstance().addToRequestQueue(jsonObjReqs, "re_login_social")
    }

    private fun showSuccessPage() {
        // An empty worker list, so the extra is present but has no entries.
        val workers: Array<String> = ArrayList<String>().toTypedArray()
        // Missing job or business ids are passed as null values rather than left out.
        val pairs = arrayOf(
                ExtrasTag.title.name to getString(R.string.job_dates_extended),
                ExtrasTag.name.name to getString(R.string.return_to_timesheets_to_manage_workers),
                ExtrasTag.message.name to getString(R.string.job_extension_status, name, startDate),
                ExtrasTag.job_id.name to jobId?.`val`(),
                ExtrasTag.state.name to true,
                ExtrasTag.business_id.name to businessID?.`val`(),
                ExtrasTag.worker.name to workers
        )
        goTo(TimeSheetSuccessActivity::class.java, false, mapOf(*pairs))
        // Finishing removes this screen from the back stack, so back from the success screen does
        // not return here.
        finish()
    }

    private fun showTimeSheetToast(toastMessageString: String) {
        val li = layoutInflater
        val layout: View = li.inflate(R.layout.custom_timesheet_toast, findViewById<ViewGroup>(R.id.toast_layout_root))
        // The message view is looked up by an id from the com.hbb20 R class, so the inflated
        // layout must contain a TextView with that id or the cast fails.
        val toastDescription = layout.findViewById<View>(CountryR.id.message) as TextView
        toastDescription.text = toastMessageString

        val toast = Toast(applicationContext)
        toast.setGravity(Gravity.BOTTOM, 0, 300)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }
}
