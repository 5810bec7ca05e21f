/*
 * Shows one job in a tabbed screen with a floating action menu. onCreate reads the job id,
 * business id, name and end date from the launching intent. It builds a pager of details,
 * timesheet and chat tabs, and wires the menu buttons to the insurance, hiring, recall and
 * extension screens. onResume and onNewIntent refresh the details and timesheet fragments by
 * scanning the fragment manager. Back presses close an open action menu before the activity
 * finishes.
 */
package global.ibuild.modules.jobs_module.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import global.ibuild.R
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.jobs_module.JobUtils
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.timesheets.JobDetailsFragment
import global.ibuild.modules.jobs_module.timesheets.JobExpirationExtension
import global.ibuild.modules.jobs_module.timesheets.JobTimeSheetFragment
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.main_files.forms.insurance.GroupInsurancePurchaseActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.chats.activities.ChatsActivity
import global.ibuild.modules.support_modules.chats.fragments.ChatsFragment
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_job_details.*

import java.util.Date

class JobDetailsActivity : BaseActivity() {

    var pagerAdapter: PagerAdapter? = null
    private var title: String? = null
    private var bizId: ID.Business? = null
    /**
     * Computed lazily, so the intent is read on first use rather than while the object is built.
     */
    private val jobId: ID.Job? by lazy { ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id)) }
    private var jobModel: Jobs_Model? = null
    private var endDate: Date? = null
    private var name: String? = null
    private var viewContext: JobDetailsFragment.ViewContext? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_details)

        title = Utils.getIntentString(intent, ExtrasTag.name)

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        if(toolbar!=null) {
            Utils.setNavigationOnClickListener(toolbar) { finish() }
            toolbar.setTitle(title)
            if(actionBar!=null) {
                actionBar.title = title
            }
        }

        //retrieve passed data
        endDate = Utils.getIntentSerializable(intent, ExtrasTag.date) as Date?
        bizId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        // This is the same name extra as title and jobTitle, so all three hold one value.
        name = Utils.getIntentString(intent, ExtrasTag.name)
        viewContext = intent.getSerializableExtra(ExtrasTag.viewContext.name) as? JobDetailsFragment.ViewContext
        val jobTitle = Utils.getIntentString(intent, ExtrasTag.name)

        pagerAdapter = PagerAdapter(supportFragmentManager, this)

        // bizId is a mutable property, so the compiler cannot smart-cast it here; that is why the
        // lines below use !! and an elvis throw, even though this check already passed.
        if (jobId != null && bizId!=null) {
            pagerAdapter?.addFrag(JobDetailsFragment.newInstance(jobId!!, bizId?: throw NullPointerException(), viewContext), getString(R.string.details))
            pagerAdapter?.addFrag(JobTimeSheetFragment.newInstance(jobId!!, bizId?: throw NullPointerException()), getString(R.string.job_timesheet_title))
        }

        // The chat tab is added whether or not the ids were present, so the pager has either one
        // page or three.
        pagerAdapter?.addFrag(ChatsFragment.newInstance(jobId.toString(), ChatItemType.JOB, jobTitle, true), getString(R.string.chats))
        // With at most three pages, a limit of 2 keeps every fragment alive, so onResume can find
        // the details and timesheet fragments in supportFragmentManager.
        viewpager.offscreenPageLimit = 2
        viewpager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewpager)

        Utils.setOnClickListener(provideInsurance) {
            val intent = Utils.Intent(this, GroupInsurancePurchaseActivity::class.java)
            Utils.putIntentExtra(intent, ExtrasTag.loadType, GroupInsurancePurchaseActivity.Type.JOB)
            // The ID wrapper itself goes into the extra, whereas the extension screen below
            // receives the raw value from val().
            Utils.putIntentExtra(intent, ExtrasTag.job_id, jobId)

            Utils.startActivity(this, intent)
        }

        Utils.setOnClickListener(hire_workers) {
            val intent = Utils.Intent(this, SharedMainActivity::class.java)
            Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.WORKERS_VIEW_ACTIVITY_NAME)
            Utils.startActivity(this, intent)
        }

        Utils.setOnClickListener(recall) {
            // The confirm lambda runs only when the user accepts the alert. It closes the menu,
            // then hands recallJob a progress callback and a dismiss callback. The trailing lambda
            // finishes this activity.
            BottomAlert.newInstance(getString(R.string.are_you_sure_you_want_to_recall_this_job),null, getString(R.string.confirm), {
                fab_menu.close(true)
                JobUtils.recallJob(jobId,this, {showProgress(it)},{dismissProgress()}) {
                    finish()
                }
            }).show(supportFragmentManager,"sd")
        }

        Utils.setOnClickListener(btn_extend_job) {
            val intent = Intent(this, JobExpirationExtension::class.java)
            Utils.putIntentExtra(intent,ExtrasTag.job_id, jobId?.`val`())
            Utils.putIntentExtra(intent,ExtrasTag.business_id, bizId?.`val`())
            Utils.putIntentExtra(intent,ExtrasTag.name,name)
            // The end date is sent as a user-facing string, not as the Date object.
            Utils.putIntentExtra(intent,ExtrasTag.date,Utils.userStringFromDate(endDate))
            Utils.startActivity(this,intent)
        }

        // the action menu is only shown to contractors
        fab_menu.hideMenuButton(false)
        // The menu button was just hidden without animation; it is shown again, animated, only
        // when the session user equals AppConfig.contractor.
        val user = session.userTypeCurrentlyLoggedIn
        if (user == AppConfig.contractor) fab_menu.showMenuButton(true)

        recall.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_job_details, menu)

        return true
    }

    /**
     * Opens ChatsActivity for the chats item, passing the job title from jobModel and the job id
     * as strings. It returns true for every item, including a null one.
     */
    override fun OptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            if (item.itemId == R.id.chats) {
                goTo(
                    ChatsActivity::class.java,
                    true,
                    mapOf(
                        ExtrasTag.selectable.name to false,
                        ExtrasTag.item_desc.name to jobModel?.title,
                        ExtrasTag.item_id.name to jobId?.toString(),
                        ExtrasTag.item_type.name to ChatItemType.JOB.name
                    )
                )
            }
        }

        return true
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // The fragments are refreshed only when the new intent carries the name extra.
        if (intent?.hasExtra(ExtrasTag.name.name)!!) {
            val fragments = supportFragmentManager.fragments
            if (fragments.isNotEmpty()) {
                fragments.forEach {
                    if (it is JobTimeSheetFragment) {
                        it.updateFragmentData()
                    }
                    if (it is JobDetailsFragment){
                        it.updateFragmentData()
                    }
                }
            }
        }
    }

    /**
     * This runs after onCreate as well, so both data fragments load on first show and again on
     * every return to this screen.
     */
    override fun onResume() {
        super.onResume()
        val fragments = supportFragmentManager.fragments
        if (fragments.isNotEmpty()) {
            fragments.forEach {
                if (it is JobTimeSheetFragment) {
                    it.updateFragmentData()
                }
                if (it is JobDetailsFragment){
                    it.updateFragmentData()
                }
            }
        }
    }

    override fun onBackPressed() {
        // When the action menu is open, the first back press only closes it and the activity
        // stays.
        if(fab_menu.isOpened){
            fab_menu.close(true)
            return
        }

        finish()
    }
}
