/*
 * Shows one worker's timesheet screen with a name header, an avatar or initials, today's date, and
 * a tabbed pager. Worker, business, avatar and optional job IDs come from the launching intent. If
 * no job ID is given, the tabs are added at once. Otherwise the job is fetched first, and its
 * business ID replaces the intent's before the tabs are added. The pager is attached to the
 * ViewPager before that fetch returns, so the tabs appear later through notifyDataSetChanged. On
 * resume or a new intent carrying a name extra, every WorkerJobsTimeSheetsFragment is asked to
 * refresh.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.google.android.material.tabs.TabLayout

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView2
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.chats.fragments.ChatsFragment
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.util.Calendar

import org.json.JSONObject

class WorkerJobTimeSheetActivity : BaseActivity() {

    private var userID: ID.User? = null
    private var name: String? = null
    private var bizID: ID.Business? = null
    private var icon: String? = null
    var pagerAdapter: PagerAdapter? = null
    private var jobID: ID.Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.worker_job_timesheet_activity)
        userID = ID.User.wrap(Utils.getIntentLong(intent, ExtrasTag.user_id))
        name = Utils.getIntentString(intent, ExtrasTag.name)
        bizID = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        icon = Utils.getIntentString(intent, ExtrasTag.avatar)
        // A null job ID selects the immediate addFragments path in onCreate. A non-null ID that is
        // not an ID.Job throws ClassCastException here.
        jobID = Utils.getIntentId(intent, ExtrasTag.job_id) as ID.Job?

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            // The toolbar's navigation button just finishes the activity, the same as back.
            Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { finish() })
        }

        val toolbar: Toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.titleMarginStart = -8

        val tv = findViewById<iBUILDTextView>(R.id.worker_name)
        tv.text = name

        // Initials are set before Picasso loads the icon, and the default avatar is used as both
        // placeholder and error image.
        Utils.maybeSetInitials(findViewById<IbuildCircularImageView2>(R.id.profile_image), name)
        if (icon != null && Utils.present(icon!!)) {
            Utils.maybeSetInitials(findViewById<IbuildCircularImageView2>(R.id.profile_image), name)

            Utils.getPicasso(IbuildLocatingAppCompatActivity.context).load(icon)
                    .placeholder(Constants.defaultAvatar())
                    .error(Constants.defaultAvatar())
                    .into(findViewById<IbuildCircularImageView2>(R.id.profile_image))

        }

        val c = Calendar.getInstance()
        // The date header is built from the current time, so it always shows today.
        val title = Utils.getTimeSheetDateHeaders(applicationContext, c.time)
        val currentDate = findViewById<iBUILDTextView>(R.id.current_date)
        currentDate.text = title

        // The adapter must exist before the branch below, because addFragments skips its additions
        // when pagerAdapter is null.
        pagerAdapter = PagerAdapter(supportFragmentManager, this)

        if (jobID == null) {
            addFragments()
        } else {
            loadJobData()
        }

        val viewPager = findViewById<ViewPager>(R.id.viewpager)
        // keep two pages on either side of the current one
        viewPager.setOffscreenPageLimit(2)
        // On the job path the adapter may still be empty here; the fragments arrive after the
        // network response.
        viewPager.setAdapter(pagerAdapter)
        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        tabLayout.setupWithViewPager(viewPager)


    }

    /**
     * Adds the timesheet tab first and the chats tab second. userID and bizID must be non-null, or
     * the !! throws. For example, when a user views their own timesheet the ID check fails, size
     * is 1 and the tab strip is hidden.
     */
    private fun addFragments() {
        if (pagerAdapter != null) {
            pagerAdapter?.addFrag(WorkerJobsTimeSheetsFragment.newInstance(userID!!, bizID!!), getString(R.string.job_timesheet_title))
        }
        // Chats are offered only when viewing someone other than the logged-in user; the chat is
        // keyed by the logged-in business ID.
        if (userID != session.userId) {
            if (pagerAdapter != null) {
                pagerAdapter?.addFrag(ChatsFragment.newInstance(
                        session.businessLoggedInId.toString(),
                        ChatItemType.CONTRACTOR, name, true),
                        getString(R.string.chats)
                )
            }
        }

        pagerAdapter?.notifyDataSetChanged()
        if (pagerAdapter?.size == 1) {
            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            tabLayout.visibility = View.GONE
        }
    }

    /**
     * Requests JOBS()/<jobID> with user headers while a progress dialog shows. Both outcomes
     * dismiss it. On a good response the "data" object is parsed. If it parses, bizID comes from
     * the job and the tabs are added. If it does not parse, no tabs are added. A bad response
     * shows the server message as a toast.
     */
    private fun loadJobData() {

        val url = AppConfig.JOBS() + "/" + jobID
        showProgress(IbuildLocatingAppCompatActivity.context.getString(R.string.please_wait))
        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url, Response.Listener<JSONObject> { response ->
            dismissProgress()
            Utils.LogI("RESPONSE", "Response: ", response)
            val res = AppConfig.isResponseGoodToProceed_Without_Message(response, IbuildLocatingAppCompatActivity.context)
            if (res) {
                val jobsModel = Jobs_Model.fromJson(response.optJSONObject("data"))
                if (jobsModel != null) {
                    // This overrides any business ID taken from the intent, so the timesheet
                    // fragment uses the job's own business.
                    bizID = jobsModel.businessId
                    addFragments()
                }

            } else {
                Utils.toast(IbuildLocatingAppCompatActivity.context, Utils.getMessage(response))
            }
        }, Response.ErrorListener { error: VolleyError? ->
            dismissProgress()
            // Falls back to the error's toString when it has no localized message.
            Utils.toast(IbuildLocatingAppCompatActivity.context, error?.localizedMessage ?: error.toString())
        }) {
            override fun getHeaders(): Map<String, String> =
                    AppConfig.getHeadersForJsonUSER(session, this@WorkerJobTimeSheetActivity)
        }
        // Sets the request's initial timeout to 0 ms while keeping Volley's default retry count
        // and backoff multiplier.
        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)


    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Only intents carrying the name extra trigger a refresh; a null intent throws at the !!.
        if (intent!!.hasExtra(ExtrasTag.name.name)) {
            val fragments = supportFragmentManager.getFragments()
            if (!fragments.isEmpty()) {
                for (fragment in fragments) {
                    if (fragment != null) {
                        if (fragment is WorkerJobsTimeSheetsFragment) {
                            (fragment as WorkerJobsTimeSheetsFragment).updateFragmentData()
                        }

                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the first one after onCreate, and each timesheet
        // fragment present refreshes its data.
        val fragments = supportFragmentManager.getFragments()
        if (!fragments.isEmpty()) {
            for (fragment in fragments) {
                if (fragment != null) {
                    if (fragment is WorkerJobsTimeSheetsFragment) {
                        (fragment as WorkerJobsTimeSheetsFragment).updateFragmentData()
                    }

                }
            }
        }
    }

    override fun onBackPressed() {
        // Back closes the activity directly without calling super.
        finish()
    }


}
