/*
 * Shows one job's details and the actions around it: a worker applies or opens their timesheet, a
 * contractor recalls, extends or hires through a floating menu. onCreate reads the job id,
 * business id, end date, name and view context from the intent, then calls getData, which sends
 * one batched query for the job and, when a business id is known, its business and ratings. Each
 * part of the response goes to getJobData, getBizData and getRatingsData, and getJobData fills the
 * views through bindJobData. If the intent carried no business id, getJobData takes it from the
 * job and calls getData again, so the job is fetched and bound twice. The fields jobModel, bizId
 * and viewContext are shared by the binding code, the click handlers and applyJob.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import cn.pedant.SweetAlert.SweetAlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.maps.model.LatLng
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.jobs_module.JobUtils
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.timesheets.JobExpirationExtension
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.projects_module.models.Contractor_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.users_locations.activities.ContractorProfileActivity

import java.util.Date

import kotlin.collections.listOfNotNull

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the data loaded by getData and the flags that decide which buttons show; every field
 * starts empty until onCreate or a response sets it.
 */
class JobDetailsActivity : BaseActivity() {
    private val TAG: String = javaClass.simpleName

    /**
     * Read from the intent on first access, so it is available to getData during onCreate.
     */
    internal val jobId: ID.Job? by lazy { ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id)) }
    /**
     * Can start null and be filled later from the job's businessId in getJobData; getData only
     * asks for business and ratings once this is set.
     */
    private var bizId: ID.Business? = null
    private var jobModel: Jobs_Model? = null
    private var business: Contractor_Model? = null
    /**
     * Comes from the intent, not from the loaded job, and is only used to pre-fill the extension
     * screen.
     */
    private var endDate: Date? = null
    private var name: String? = null

    /**
     * Null when the intent has no usable view context; bindJobData then hides the action button.
     */
    private var viewContext: ViewContext? = null

    /**
     * Chooses what the action button does: APPLY submits a job application, TIMESHEETS opens the
     * worker's timesheet for this job.
     */
    enum class ViewContext {
        APPLY,
        TIMESHEETS
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_details_page)
        setSupportActionBar(findViewById(R.id.toolbar))
        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)


        // The navigation listener is attached only when the layout actually contains a toolbar.
        if (findViewById<Toolbar>(R.id.toolbar) != null)
            Utils.setNavigationOnClickListener(findViewById(R.id.toolbar), View.OnClickListener { finish() })

        bizId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        endDate = Utils.getIntentSerializable(intent, ExtrasTag.date) as Date?
        name = Utils.getIntentString(intent, ExtrasTag.name)
        // Uses a safe cast, so a missing or non-ViewContext extra yields null instead of throwing.
        viewContext = Utils.getIntentSerializable(intent, ExtrasTag.viewContext) as? ViewContext


        // Tapping the loader only sets it visible again.
        Utils.setOnClickListener(findViewById<LoadingView?>(R.id.loader)) {
            val loader = findViewById<LoadingView?>(R.id.loader)
            loader.visibility = View.VISIBLE
        }


        val fab = findViewById<View>(R.id.fab_menu) as FloatingActionMenu

        // Starts loading before the click listeners below are attached; the response arrives later
        // on the main thread.
        getData()

        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.hire_workers)) {
            val i = Utils.Intent(this@JobDetailsActivity, SharedMainActivity::class.java)
            Utils.putIntentExtra(i, ExtrasTag.name, ActivityName.WORKERS_VIEW_ACTIVITY_NAME)
            Utils.startActivity(this@JobDetailsActivity, i)
        }

        // Asks for confirmation first; only the confirm action closes the menu and recalls the
        // job, and the screen finishes once the recall reports success.
        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.recall)) {
            BottomAlert.newInstance(
                getString(R.string.are_you_sure_you_want_to_recall_this_job), null,
                getString(R.string.confirm),
                {
                    findViewById<FloatingActionMenu>(R.id.fab_menu).close(true)
                    // The progress callbacks passed here are this activity's overrides, so the
                    // loader overlay shows while the recall runs.
                    JobUtils.recallJob(
                        jobId, this,
                        this::showProgress,
                        this::dismissProgress

                    ) { this.finish() }
                }
            )
                .show(supportFragmentManager, "sd")
        }

        // Passes the current job and business ids, the intent-supplied name and the end date to
        // the extension screen.
        Utils.setOnClickListener(findViewById<FloatingActionButton>(R.id.btn_extend_job)) {
            var intent = Intent(this@JobDetailsActivity, JobExpirationExtension::class.java)
            Utils.putIntentExtra(intent, ExtrasTag.job_id, jobId?.`val`())
            Utils.putIntentExtra(intent, ExtrasTag.business_id, bizId?.`val`())
            Utils.putIntentExtra(intent, ExtrasTag.name, name)
            // The end date is sent as a user-facing string, not as a Date.
            Utils.putIntentExtra(intent, ExtrasTag.date, Utils.userStringFromDate(endDate))
            Utils.startActivity(this@JobDetailsActivity, intent)
        }


        // The menu starts hidden without animation and is shown only to a contractor, so workers
        // never see recall, extend or hire.
        fab.hideMenuButton(false)
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            fab.showMenuButton(true)
        }
    }

    /**
     * Called from getJobData each time the job loads; it rewrites every view and replaces the
     * click listeners, so a second load just repeats the work.
     */
    private fun bindJobData() {

        supportActionBar?.title = jobModel?.title
        supportActionBar?.subtitle = jobModel?.businessName

        findViewById<TextView>(R.id.businessName).text = jobModel?.businessName
        findViewById<TextView>(R.id.job_id).text = getString(R.string.job_id_with_arg, jobId?.trimmed(true).toString())
        findViewById<TextView>(R.id.description).text = jobModel?.description
        findViewById<TextView>(R.id.skill_level).text = jobModel?.experience?.name
        findViewById<TextView>(R.id.skill_name).text = jobModel?.skillName
        // The skill icon is requested only when the job has an image link, otherwise the layout's
        // default remains.
        jobModel?.skillFeaturedImageLink?.also {
            Utils.getPicasso(IbuildLocatingAppCompatActivity.context)
                .load(it)
                .into(findViewById<ImageView>(R.id.skill_icon))
        }

        findViewById<TextView>(R.id.start_date).text = Utils.prettyPrintDateTime(jobModel?.startDate, Utils.PrettyDateType.COMPACT)
        // The second start date and the pay rate views copy text already set, so they always match
        // their first copy.
        findViewById<TextView>(R.id.start_date2).text = findViewById<TextView>(R.id.start_date).text

        findViewById<TextView>(R.id.end_date).text = Utils.prettyPrintDateTime(jobModel?.endDate, Utils.PrettyDateType.COMPACT)
        findViewById<TextView>(R.id.compensation).text = getPayRate()
        findViewById<TextView>(R.id.payRate).text = findViewById<TextView>(R.id.compensation).text
        findViewById<TextView>(R.id.location).text = jobModel?.locationDescription
        findViewById<TextView>(R.id.location_local).text = "${jobModel?.locationCountry}, ${jobModel?.locationCounty}, ${jobModel?.locationSubCounty}"

        // The static map needs both coordinates; the job id string serves as the image key and the
        // placeholder shows until it loads.
        if (jobModel?.locationLatitude != null && jobModel?.locationLongitude != null) {

            // Static map image of the job location
            K.loadImageFromUrl(
                K.staticImageURl(LatLng(jobModel!!.locationLatitude!!, jobModel!!.locationLongitude!!)),
                jobId?.toString(), findViewById(R.id.mapView), R.drawable.map_placeholder
            )


        }


        // TIMESHEETS gives "view timesheet"; APPLY and null both give "apply", though null hides
        // the button below.
        findViewById<TextView>(R.id.btn_action).setText(
            if (viewContext != null) when (viewContext) {
                ViewContext.TIMESHEETS -> {
                    R.string.view_timesheet
                }
                else -> {
                    R.string.apply
                }
            } else {
                R.string.apply
            }
        )


        // Visibility is only ever set to GONE here, so the button stays visible for TIMESHEETS and
        // for an APPLY job that has not ended.
        when (viewContext) {
            null -> {
                findViewById<TextView>(R.id.btn_action).visibility = View.GONE
            }
            ViewContext.APPLY -> {
                if (Utils.dateIsOlder(jobModel?.endDate)) {
                    findViewById<TextView>(R.id.btn_action).visibility = View.GONE

                }
            }
            ViewContext.TIMESHEETS -> {
            }
        }
        // Contractors never see the apply/timesheet button or the profile link, whatever the view
        // context.
        if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
            findViewById<TextView>(R.id.btn_action).visibility = View.GONE
            findViewById<TextView>(R.id.viewprofile).visibility = View.GONE
        }

        // The end date is checked again on click, because the job may expire while the screen is
        // open.
        findViewById<TextView>(R.id.btn_action).setOnClickListener(object : IbuildClickListener(applicationContext) {
            override fun Click(v: View?) {

                when (viewContext) {
                    ViewContext.APPLY -> {
                        if (Utils.dateIsOlder(jobModel?.endDate)) {

                            Utils.toast(this@JobDetailsActivity, getString(R.string.error_applying_job))
                        } else {
                            applyJob()
                        }
                    }
                    // Opens the dashboard straight at this worker's timesheet for the job, passing
                    // the job id, the user's full name and UUID.
                    ViewContext.TIMESHEETS ->
                        try {
                            goTo(
                                DashboardActivity::class.java, false,
                                mapOf(
                                    ExtrasTag.direction.name to R.id.openWorkerJobTimesheet,
                                    ExtrasTag.job_id.name to jobModel?.id?.`val`(),
                                    ExtrasTag.title.name to session.getUser().full_name,
                                    ExtrasTag.worker.name to session.getUser().UUID?.`val`()
                                )
                            )

                        } catch (e: Exception) {
                            // If building those extras throws, the dashboard opens at the general
                            // timesheets list instead.
                            goTo(
                                DashboardActivity::class.java, false,
                                mapOf(ExtrasTag.direction.name to R.id.viewTimesheets)
                            )

                        }
                }

                Utils.LogI("viewcontexts", viewContext)


            }
        })

        findViewById<TextView>(R.id.viewprofile).setOnClickListener(
            object : IbuildClickListener(this@JobDetailsActivity) {
                override fun Click(v: View?) {
                    goTo(ContractorProfileActivity::class.java, false,
                        mapOf(
                                ExtrasTag.business_id.name to bizId?.`val`(),
                                ExtrasTag.business_name.name to jobModel?.businessName))
                }
            })


    }

    /**
     * Builds one batched request whose response array follows the URL order: job at index 0,
     * business at 1, ratings at 2.
     */
    private fun getData() {


        val jobUrl = AppConfig.JOBS() + "/" + jobId
        // Business and ratings URLs are null until a business id is known, so the first load may
        // ask only for the job.
        val bizUrl = if (bizId == null) null else AppConfig.BUSINESSES_URL() + "/" + bizId
        val ratingUrl = if (bizId == null) null else AppConfig.BUSINESSES_URL() + "/" + bizId + "/ratings?offset=0&limit=1000"

        // The same specs are passed to the exception handler so a failure report includes what was
        // requested.
        val specs: JSONArray = Utils.makeSimpleListQueryBody(session, jobUrl, bizUrl, ratingUrl)

        showProgress(getString(R.string.loading_data___))


        Utils.makeSimpleListQuery(session, this@JobDetailsActivity, object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                Utils.LogI(TAG, "Response: ", jObj)

                try {
                    // A response without a "data" array does nothing apart from hiding the loader.
                    jObj.optJSONArray("data")?.also { array ->

                        getJobData(array.getJSONObject(0), bizUrl == null) // Get job data

                        // Indexes 1 and 2 are read only when a business URL was sent, matching the
                        // request order.
                        bizUrl?.also {

                            getBizData(array.getJSONObject(1)) // Get business data
                            getRatingsData(array.getJSONObject(2)) // Get business rating data

                        }

                    }

                } catch (e: Exception) {
                    // An error is reported only when Utils.unattached returns false for it.
                    if (!Utils.unattached(e))
                        ExceptionHandler.handleAndContinue(e, this, this, specs, jObj)
                }


                // Runs after the try/catch, so the loader is hidden even when parsing throws.
                dismissProgress()
            }

        }, specs).also {
            // Initial timeout of 0 ms, one retry and backoff multiplier 1.
            it.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
            AppController.getInstance().addToRequestQueue(it)
        }
    }


    /**
     * loadBiz is true when the request had no business URL; a job that names a business then sets
     * bizId and re-runs getData, which this time includes business and ratings.
     */
    private fun getJobData(response: JSONObject, loadBiz: Boolean) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {

            jobModel = Jobs_Model.fromJson(response.optJSONObject("data"))

            if (jobModel != null) {

                bindJobData()

                // A job without a businessId stops here, so business and ratings are never loaded.
                if (loadBiz && jobModel?.businessId != null) {
                    bizId = jobModel?.businessId
                    getData()
                }
            }
        }
    }

    /**
     * Only the avatar is used from the business; it loads when present, keyed by the business id,
     * with the default avatar as fallback.
     */
    private fun getBizData(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {

            business = Contractor_Model.fromJson(response.optJSONObject("data"))

            if (business != null) {
                if (Utils.present(business?.contractorAvatar)) {
                    K.loadImageFromUrl(business?.contractorAvatar, bizId.toString(), findViewById(R.id.contractor_icon), Constants.defaultAvatar())

                }
            }

        }
    }

    /**
     * Shows the business's average rating from the "milestone" object; without one the rating text
     * is cleared.
     */
    private fun getRatingsData(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {

            response.optJSONObject("data").optJSONObject("milestone")?.also { rawMilestone ->

                val grades = listOfNotNull(
                    rawMilestone.optString("avg_professionalism"),
                    rawMilestone.optString("avg_quality"),
                    rawMilestone.optString("avg_speed")
                )
                // org.json's optString gives an empty string rather than null for missing keys, so
                // the list always has three entries and the divisor is 3; e.g. "4.0", "3.5" and
                // "5.0" sum to 12.5 and give 4.17, shown as one decimal place.
                val grade = grades.map { Utils.toDouble(it) }
                    .sum()
                    .div(grades.size)


                findViewById<ScaleRatingBar>(R.id.rating).rating = grade.toFloat()
                findViewById<TextView>(R.id.rating_text).text = AppConfig.format1DP(grade)

            } ?: findViewById<TextView>(R.id.rating_text).setText("")


        }

    }


    /**
     * Always shows paymentRatePerHourQuantity, only the unit word changes with the scheme; e.g.
     * weekly passes the amount and the "week" string into args_per_args.
     */
    private fun getPayRate(): String {

        return when (jobModel?.payment_scheme) {

            PaymentScheme.daily -> this.getString(
                R.string.args_per_args,
                jobModel?.paymentRatePerHourQuantity?.prettyString(),
                this.getString(R.string.day)
            )
            PaymentScheme.weekly -> this.getString(
                R.string.args_per_args,
                jobModel?.paymentRatePerHourQuantity?.prettyString(),
                this.getString(R.string.week)
            )
            PaymentScheme.monthly -> this.getString(
                R.string.args_per_args,
                jobModel?.paymentRatePerHourQuantity?.prettyString(),
                this.getString(R.string.month)
            )
            PaymentScheme.lumpsum -> this.getString(
                R.string.args_per_args,
                jobModel?.paymentRatePerHourQuantity?.prettyString(),
                this.getString(R.string.unit)
            )
            PaymentScheme.piecework -> this.getString(
                R.string.args_per_args,
                jobModel?.paymentRatePerHourQuantity?.prettyString(),
                this.getString(R.string.piecework)
            )

            else -> {
                // Any other scheme, or a job or scheme that is null, falls back to the "hour"
                // unit.
                this.getString(
                    R.string.args_per_args,
                    jobModel?.paymentRatePerHourQuantity?.prettyString(),
                    this.getString(R.string.hour)
                )
            }
        }


    }

    /**
     * Posts an application for this job; the loader stays up until either listener runs.
     */
    private fun applyJob() {

        showProgress(getString(R.string.please_wait__))

        // The job id is sent as a string under "job_id".
        val params = mapOf(
                "job_id" to jobId?.toString()
        )


        val apply = object : IbuildJsonObjectRequest(
                Request.Method.POST,
                AppConfig.JOB_APPLICATIONS(),
                JSONObject(params),
                Response.Listener { response ->

                    Utils.LogI(TAG, "JOB APP REPONSE: ", response)

                    dismissProgress()


                    val res = AppConfig.isResponseGoodToProceed(response.toString(), this@JobDetailsActivity)
                    // A failed check does nothing here, so the button stays for another try.
                    if (res) {

                        success(response.optString("message"))
                        // Hidden after success so the same job cannot be applied for twice from
                        // this screen.
                        findViewById<TextView>(R.id.btn_action).visibility = View.GONE
                    } else
                        Utils.doNothing()


                },
                Response.ErrorListener { error ->
                    dismissProgress()


                    Utils.LogD("ssdsd", "Error: " + error.message)

                    Utils.toast(
                            this@JobDetailsActivity,
                            AppConfig.getVolleyErrorMessageToDisplay(error)
                    )
                }

        ) {
            // Each request takes its headers from the current session.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@JobDetailsActivity)
            }
        }
        // Same retry settings as getData: initial timeout of 0 ms, one retry, multiplier 1.
        apply.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        // Adding request to request queue
        AppController.getInstance()
                .addToRequestQueue(apply, "re_login_social")


    }

    /**
     * The message is ignored; only the full-screen loader is shown.
     */
    override fun showProgress(msg: String?) {
        findViewById<LoadingView?>(R.id.loader).visibility = View.VISIBLE
    }

    /**
     * Runs the base class's dismissal first, then hides the loader shown by showProgress.
     */
    override fun dismissProgress() {
        super.dismissProgress()
        findViewById<LoadingView?>(R.id.loader).visibility = View.GONE
    }

    /**
     * Shows the server's message in a success dialog with a single confirm button.
     */
    private fun success(msg: String) {
        SweetAlertDialog(this).apply {
            contentText = msg
            confirmText = getString(R.string.okay)
            titleText = getString(R.string.success)
        }.show()


    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_job_details, menu)

        return true
    }

    /**
     * Only the chats item does anything: it opens a chat tied to this job, not selectable, with
     * the job title, id and JOB type.
     */
    override fun OptionsItemSelected(item: MenuItem?): Boolean {
        val id = item?.itemId
        if (id == R.id.chats) {

            goTo(
                ChatsActivity::class.java, true, mapOf(
                    ExtrasTag.selectable.name to false,
                    ExtrasTag.item_desc.name to jobModel?.title,
                    ExtrasTag.item_id.name to jobId?.toString(),
                    ExtrasTag.item_type.name to ChatItemType.JOB.name
                )
            )


        }

        // Returns true for every item, chats or not.
        return true

    }

    /**
     * Back first closes an open floating menu, and leaves the screen only when the menu is already
     * closed.
     */
    override fun onBackPressed() {
        if (findViewById<FloatingActionMenu>(R.id.fab_menu).isOpened)
            findViewById<FloatingActionMenu>(R.id.fab_menu).close(true)
        else {
            super.onBackPressed()
        }
    }

}
