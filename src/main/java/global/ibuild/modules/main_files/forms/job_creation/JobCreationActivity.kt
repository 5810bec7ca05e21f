/*
 * Runs a job-posting wizard on top of FormActivity. onCreate registers seven form pages under
 * string keys, and half a second later checks that the wallet balance is enough for creating a
 * job. postData sends the collected JSON as a POST to the jobs endpoint with user headers. On a
 * good response it parses the response's data object into job and calls showSuccess. successAction
 * relies on that stored job to open WorkersActivity for hiring, while afterPostAction returns to
 * the dashboard.
 */
package global.ibuild.modules.main_files.forms.job_creation

import android.os.Bundle
import android.os.Handler
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.WalletAccessPurpose
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.jobs_module.activities.WorkersActivity
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.main_files.forms.DatePickerForm
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.FormType
import global.ibuild.modules.main_files.forms.ItemSelectionForm
import global.ibuild.modules.main_files.forms.LocationForm
import global.ibuild.modules.main_files.forms.SingleInputForm
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import java.io.Serializable
import org.json.JSONObject

class JobCreationActivity : FormActivity() {

    /**
     * Stays null until a post succeeds, because only the success branch of postData sets it;
     * successAction reads it with !!.
     */
    var job: Jobs_Model? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getString(R.string.your_job_posting)
        setFinalButtonText(getString(R.string.post_job))

        // Each page is stored under the key shown here, and JobExtrasForm adds its own keys such
        // as hours_per_day and supervisors.
        addForm("name", SingleInputForm.newInstance(SingleInputForm.Type.TITLE, getString(R.string.give_job_a_name), getString(R.string.add_a_name), null, 50))
        addForm("desc", SingleInputForm.newInstance(SingleInputForm.Type.DESCRIPTION, getString(R.string.describe_job_for_workers), getString(R.string.enter_description_here), null, 300))
        addForm("worker_type", ItemSelectionForm.newInstance(ItemSelectionForm.SelectionType.WORKER_TYPE))
        addForm("payment_scheme", PaymentSchemeForm())
        addForm("extras", JobExtrasForm())
        addForm("date", DatePickerForm())
        addForm("location", LocationForm.newInstance(getString(R.string.where_will_the_work_be_done), FormType.Job))

        // check that the wallet balance is enough for posting a job
        Handler().postDelayed({
            // Handler() binds to the looper of the thread running onCreate, so the check runs on
            // that thread 500 ms after creation.
            Utils.confirmWalletBalanceAsAMinimumOf(session, this, WalletAccessPurpose.CREATING_JOB)
        }, 500)
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {

        showProgress(getString(R.string.posting_job___))
        val url = AppConfig.JOBS()

        val jsonObjReq: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.POST, url, data,
            { response: JSONObject ->
                dismissProgress()
                val str = response.toString()
                Utils.LogI("JOB CREATION", "Response: ", response)
                // When this returns false, job stays unchanged and showSuccess is not called.
                val responseGoodToProceed = AppConfig.isResponseGoodToProceed(str, this@JobCreationActivity)
                if (responseGoodToProceed) {
                    val json = JSONObject(str).getJSONObject("data")
                    job = Jobs_Model.fromJson(json)
                    showSuccess()

                }
            },
            { error ->
            dismissProgress()
            Utils.LogD("INTRO", "Error: " + error.message)
            // On failure the handler dismisses progress, logs the message and shows a toast built
            // from the Volley error, leaving job untouched.
            Utils.toast(baseContext, AppConfig.getVolleyErrorMessageToDisplay(error))
        }) {
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@JobCreationActivity)
            }
        }

        // The DefaultRetryPolicy arguments are initial timeout in milliseconds, maximum retries
        // and backoff multiplier, so here that is a zero timeout, one retry and a multiplier of
        // 1.0.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(
            0,
            1,
            1.0f
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social")
    }

    override fun afterPostAction() {
        // Opens DashboardActivity, then finish() removes this wizard from the back stack.
        Utils.startActivity(this, Utils.Intent(this, DashboardActivity::class.java))
        finish()
    }

    override fun successAction() {
        super.successAction()

        val intent = Utils.Intent(this, WorkersActivity::class.java)
        Utils.putIntentExtra(intent, ExtrasTag.FROM, "hire")
        // job!! throws if no successful response has set job; the id goes through val(), and
        // positionsOpen is cast to Serializable for the extra.
        Utils.putIntentExtra(intent, ExtrasTag.job_id, job!!.id.`val`())
        Utils.putIntentExtra(intent, ExtrasTag.job_positionsOpen, job!!.positionsOpen as Serializable)
        Utils.startActivity(this, intent)
        finish()
    }

}
