/*
 * Shows one job's details together with the posting business and that business's ratings, and
 * offers an action button that either applies for the job or opens timesheets. newInstance and
 * initArgs store the job id, optional business id and view context. Once the view exists, getData
 * sends one batched list query and splits the response array into job, business and ratings parts,
 * each parsed and bound to views. When no business id was given, the parsed job supplies one and
 * getData runs a second round for business and ratings. The loader view serves as the progress
 * indicator for both the fetch and the apply request.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.pedant.SweetAlert.SweetAlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.maps.model.LatLng

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.projects_module.models.Contractor_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity

import kotlinx.android.synthetic.main.job_details_fragment.*

import org.json.JSONObject

/**
 * Arguments live in fields set by initArgs, so callers should create it through newInstance.
 */
class JobDetailsFragment : BaseFragment() {

    /**
     * Selects the action button's label and click behaviour: APPLY posts a job application,
     * TIMESHEETS opens the dashboard on its timesheets screen.
     */
    enum class ViewContext {
        APPLY, TIMESHEETS
    }

    /**
     * May start null; getJobData fills it from the job's businessId, which makes the next getData
     * include business and ratings URLs.
     */
    private var bizId: ID.Business? = null
    private var business: Contractor_Model? = null
    private var jobId: ID.Job? = null
    private var jobModel: Jobs_Model? = null
    private var viewContext: ViewContext? = null
    private val TAG = javaClass.simpleName
    internal var session = SessionManager.session()

    companion object {
        // A null vContext throws at the !! before any fragment is returned, despite the nullable
        // parameter.
        fun newInstance(jobId: ID.Job, bizId: ID.Business, vContext: ViewContext?): JobDetailsFragment {
            val fragment = JobDetailsFragment()
            fragment.initArgs(jobId, bizId, vContext!!)
            return fragment
        }
    }

    fun initArgs(jobId: ID.Job, bizId: ID.Business, vContext: ViewContext) {
        this@JobDetailsFragment.jobId = jobId
        this@JobDetailsFragment.bizId = bizId
        this@JobDetailsFragment.viewContext = vContext
    }

    override fun CreateView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View? {
        return inflater.inflate(R.layout.job_details_fragment, viewGroup, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // A click on the loader only sets it visible again, so tapping it never dismisses
        // progress.
        Utils.setOnClickListener(loader) { loader.visibility = View.VISIBLE }

        getData()
    }

    /**
     * Public hook for a full reload; it repeats the same batched query as the first load.
     */
    fun updateFragmentData() {
        getData()
    }

    private fun bindJobData() {
        // The action bar is updated before the isAlive check, so the title changes even when the
        // fragment's views are no longer usable.
        myActivity().actionBar?.title = jobModel?.title
        myActivity().actionBar?.subtitle = jobModel?.businessName

        // Every line below touches synthetic view references, which are only valid while the
        // fragment's view exists.
        if (!isAlive) return

        businessName.text = jobModel?.businessName
        job_id.text = getString(R.string.job_id_with_arg, jobId?.trimmed(true).toString())

        description.text = jobModel?.description
        skill_level.text = jobModel?.experience?.name
        skill_name.text = jobModel?.skillName
        jobModel?.skillFeaturedImageLink?.let {
            Utils.getPicasso(context).load(it).into(skill_icon)
        }
        start_date.text = Utils.prettyPrintDateTime(jobModel?.startDate, Utils.PrettyDateType.COMPACT)
        start_date2.text = start_date.text
        end_date.text = Utils.prettyPrintDateTime(jobModel?.endDate, Utils.PrettyDateType.COMPACT)
        compensation.text = getPayRate()
        payRate.text = compensation.text
        location.text = jobModel?.locationDescription
        // A null country, county or subcounty shows as the word null, since Kotlin string
        // templates render null that way.
        location_local.text = "${jobModel?.locationCountry}, ${jobModel?.locationCounty}, ${jobModel?.locationSubCounty}"

        // The static map loads only when both coordinates exist, using the job id as the image key
        // and a placeholder while loading.
        if (jobModel?.locationLatitude != null && jobModel?.locationLongitude != null)
            K.loadImageFromUrl(jobModel?.locationLatitude?.let { jobModel?.locationLongitude?.let { it1 -> K.staticImageURl(LatLng(it, it1)) } }, jobId?.toString(), mapView, R.drawable.map_placeholder)

        // A null context falls back to the apply label; the button is hidden below in that case
        // anyway.
        btn_action.setText(viewContext?.let {
            when (it) {
                ViewContext.APPLY -> {
                    R.string.apply
                }
                ViewContext.TIMESHEETS -> {
                    R.string.view_timesheet
                }
            }
        } ?: R.string.apply)

        // APPLY hides the button once the end date has passed, TIMESHEETS always leaves it shown,
        // and a null context hides it.
        viewContext?.let {
            if (it == ViewContext.APPLY) {
                if (Utils.dateIsOlder(jobModel?.endDate)) btn_action.visibility = View.GONE
            }
        } ?: kotlin.run {
            btn_action.visibility = View.GONE
        }

        // Users logged in as contractors do not get the link to view the business profile.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor)
            viewprofile.visibility = View.GONE

        btn_action.setOnClickListener(object : IbuildClickListener(myActivity()) {
            override fun Click(v: View?) {
                viewContext?.let {
                    when (it) {
                        ViewContext.APPLY -> {
                            // The end date is checked again at click time, so a job that ends
                            // while the screen is open gives a toast instead of a request.
                            if (Utils.dateIsOlder(jobModel?.endDate)) {
                                Utils.toast(myActivity(), getString(R.string.error_applying_job))
                                return
                            }
                            applyJob()
                        }
                        // DashboardActivity receives the timesheets menu id as its direction extra
                        // and opens on that screen.
                        ViewContext.TIMESHEETS -> Utils.startActivity(this@JobDetailsFragment, Intent(myActivity(), DashboardActivity::class.java).putExtra(ExtrasTag.direction.name, R.id.viewTimesheets))
                    }
                }
            }
        })

        viewprofile.setOnClickListener(object : IbuildClickListener(this@JobDetailsFragment) {
            override fun Click(v: View?) {
                // The profile screen gets the business id and name; either may be null if the job
                // or business id has not loaded.
                this@JobDetailsFragment.goTo(ContractorProfileActivity::class.java,
                        map = mapOf(
                                ExtrasTag.business_id.name to bizId?.`val`(),
                                ExtrasTag.business_name.name to jobModel?.businessName
                        )
                )
            }


        })

    }

    /**
     * Builds one batched request whose response array holds the parts in request order: index 0
     * job, 1 business, 2 ratings. The business and ratings URLs are null when bizId is unknown,
     * and then only index 0 is read.
     */
    private fun getData() {
        // Job, business and ratings are fetched together in one batched list query
        val bizUrl = if (bizId != null) "${AppConfig.BUSINESSES_URL()}/${bizId}" else null
        val data = Utils.makeSimpleListQueryBody(session,
                "${AppConfig.JOBS()}/${jobId}",
                bizUrl,
                if (bizId != null) "${AppConfig.BUSINESSES_URL()}/${bizId}/ratings?offset=0&limit=1000" else null)


        showProgress(getString(R.string.loading_data___))
        val listener = object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)

                try {
                    val dataArray = jObj.optJSONArray("data")
                    if (dataArray != null) {
                        // loadBiz is true only when this round carried no business URL, letting
                        // getJobData start the second round.
                        getJobData(dataArray.getJSONObject(0), bizUrl == null)

                        if (bizUrl != null) {
                            getBizData(dataArray.getJSONObject(1))

                            getRatingsData(dataArray.getJSONObject(2))
                        }
                    }
                } catch (e: Exception) {
                    // Failures caused by the fragment already being detached are dropped; any
                    // other parse failure goes to the exception handler with the request body and
                    // response.
                    if (!Utils.unattached(e))
                        ExceptionHandler.handleAndContinue(e, this, this, data, jObj)
                }
                // Runs after the try/catch, so the loader is hidden even when parsing fails.
                hideProgress()
            }
        }
        Utils.makeSimpleListQuery(session, this, listener, data).apply {
            // Volley's retry policy here is initial timeout 0 ms, one retry and backoff multiplier
            // 1.
            setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
            AppController.getInstance().addToRequestQueue(this)
        }
    }


    private fun getJobData(response: JSONObject, loadBiz: Boolean) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
            val result = response.optJSONObject("data")

            jobModel = Jobs_Model.fromJson(result)
            jobModel?.let {
                bindJobData()
                // After bizId is set, the next getData has a business URL, so loadBiz is false and
                // this branch cannot start a third round.
                if (loadBiz && jobModel?.businessId != null) {
                    bizId = jobModel?.businessId
                    getData()
                }
            }
        }
    }

    private fun getBizData(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
            val result = response.optJSONObject("data")

            business = Contractor_Model.fromJson(result)

            // The avatar loads only when the business parsed, has an avatar value and the image
            // view still exists; bizId is the cache key.
            if (business != null && Utils.present(business?.contractorAvatar)) {
                if (contractor_icon != null)
                    K.loadImageFromUrl(business?.contractorAvatar, bizId.toString(), contractor_icon, Constants.defaultAvatar())
            }
        }
    }


    private fun getRatingsData(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {

            // If the part has no data object, the chained call throws and getData's catch handles
            // it.
            val milestone = response.optJSONObject("data").optJSONObject("milestone")
            if (milestone != null) {

                // org.json's optString returns an empty string for a missing key rather than null,
                // so this list always has three entries and the divisor is always 3.
                val values = listOfNotNull(
                        milestone.optString("avg_professionalism"),
                        milestone.optString("avg_quality"),
                        milestone.optString("avg_speed")
                )

                // Average of the three scores, for example (4.0 + 3.5 + 4.5) / 3 = 4.0, which sets
                // the rating bar and the one-decimal text.
                val rate = values.map {
                    Utils.toDouble(it)
                }.sum() / values.size

                if (rating != null) {
                    rating.setRating(rate.toFloat())

                    rating_text.text = AppConfig.format1DP(rate)
                }
            } else {
                // No milestone object means no ratings summary, so the text is cleared.
                rating_text?.text = ""
            }
        }
    }

    /**
     * Every scheme formats the same rate quantity and only the unit differs: piecework uses the
     * job's unit name, and daily, weekly, monthly and lumpsum use fixed strings. Any other scheme,
     * including null, falls back to per hour.
     */
    private fun getPayRate(): String {
        return when (jobModel?.payment_scheme) {
            PaymentScheme.piecework -> {
                getString(R.string.args_per_args, jobModel?.paymentRatePerHourQuantity?.prettyString(), jobModel?.pieceworkUnitName)
            }
            PaymentScheme.daily -> {
                getString(R.string.args_per_args, jobModel?.paymentRatePerHourQuantity?.prettyString(), getString(R.string.day))
            }
            PaymentScheme.weekly -> {
                getString(R.string.args_per_args, jobModel?.paymentRatePerHourQuantity?.prettyString(), getString(R.string.week))
            }
            PaymentScheme.monthly -> {
                getString(R.string.args_per_args, jobModel?.paymentRatePerHourQuantity?.prettyString(), getString(R.string.month))
            }
            PaymentScheme.lumpsum -> {
                getString(R.string.args_per_args, jobModel?.paymentRatePerHourQuantity?.prettyString(), getString(R.string.unit))
            }
            else -> {
                getString(R.string.args_per_args, jobModel?.paymentRatePerHourQuantity?.prettyString(), getString(R.string.hour))
            }
        }
    }

    /**
     * Posts an application holding only the job id. On an accepted response it shows a success
     * dialog with the server message and hides the button, so the same screen cannot send a second
     * application.
     */
    private fun applyJob() {
        showProgress(getString(R.string.please_wait__))
        object : IbuildJsonObjectRequest(
                Request.Method.POST,
                AppConfig.JOB_APPLICATIONS(),
                JSONObject(mapOf(
                        "job_id" to jobId?.toString()
                )),
                Response.Listener<JSONObject> { response ->
                    Utils.LogI(TAG, "JOB APP REPONSE: ", response)
                    hideProgress()
                    if (AppConfig.isResponseGoodToProceed(response.toString(), myActivity())) {
                        success(response.optString("message"))

                        btn_action?.visibility = View.GONE

                    } else {
                        Utils.doNothing()
                    }
                },
                Response.ErrorListener { error ->
                    hideProgress()
                    Utils.LogD("ssdsd",
                            "Error: " + error.message)
                    // Volley errors are turned into a user-facing message by AppConfig and shown
                    // as a toast.
                    Utils.toast(myActivity(), AppConfig.getVolleyErrorMessageToDisplay(error))
                }) {
            override fun getHeaders(): Map<String, String> {
                // Auth headers come from the current session for each send, including the retry.
                return AppConfig.getHeadersForJsonUSER(session, this@JobDetailsFragment)
            }
        }.apply {
            setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
            // The request is queued under this tag, which Volley uses to cancel requests by tag.
            AppController.getInstance().addToRequestQueue(this, "re_login_social")
        }

    }

    /**
     * Ignores the message and does not call the base class, so the inline loader is the only
     * progress shown.
     */
    override fun showProgress(msg: String?) {
        if (loader != null) loader.visibility = View.VISIBLE
    }

    /**
     * Calls the base class first, then hides the inline loader if the view still exists.
     */
    override fun hideProgress() {
        super.hideProgress()
        if (loader != null) loader.visibility = View.GONE
    }

    /**
     * Confirmation dialog for a successful application, showing the server's message text.
     */
    private fun success(msg: String) {
        SweetAlertDialog(myActivity())
                .setContentText(msg)
                .setConfirmText(getString(R.string.okay))
                .setTitleText(getString(R.string.success))
                .show()
    }
}
