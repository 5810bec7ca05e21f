/*
 * Shows a success screen after a timesheet action and routes the user onward from it. It takes the
 * job and business IDs, three texts, a button-enable flag and a list of worker IDs from the
 * launching intent. The title text decides most behaviour: showSuccess picks the labels and the
 * icon by comparing the title with string resources, and both click handlers branch on whether it
 * matches the "timecards validated" string. Most navigation goes through goTo, which copies a map
 * into intent extras, starts the target and finishes this screen. A particle burst plays from the
 * icon one second after the content is shown.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.plattysoft.leonids.ParticleSystem
import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.activities.JobDetailsActivity
import global.ibuild.modules.jobs_module.timesheets.rate_pay.BottomSheetHowToPay
import global.ibuild.modules.jobs_module.timesheets.rate_pay.PayRateOption
import global.ibuild.modules.jobs_module.timesheets.rate_pay.RatePayActivity
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import java.util.Calendar

class TimeSheetSuccessActivity : BaseActivity() {

    /**
     * The success button handler dereferences jobId and bizId with !!, so both must be set by the
     * time the button is tapped.
     */
    private var jobId: ID.Job? = null
    private var bizId: ID.Business? = null
    private var title: String? = null
    private var message: String? = null
    private var prompt: String? = null
    /**
     * Dereferenced with !! in onCreate, so a null here throws before the screen is shown.
     */
    private var state: Boolean? = null
    /**
     * Forwarded to RatePayActivity as an array of worker IDs.
     */
    private var workerIDs: MutableList<String> = ArrayList()

    enum class ViewContext {
        TIMESHEETS
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.timesheet_success_activity)

        jobId = ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id))
        bizId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        title = Utils.getIntentString(intent, ExtrasTag.title)
        message = Utils.getIntentString(intent, ExtrasTag.message)
        prompt = Utils.getIntentString(intent, ExtrasTag.name)
        state = Utils.getIntentBoolean(intent, ExtrasTag.state)
        workerIDs = Utils.getIntentStringArray(intent, ExtrasTag.worker).toMutableList()

        // For a validated title, showSuccess relabels this view "view timesheets", so the branch
        // here matches that label; any other title sends the user to the dashboard.
        Utils.setOnClickListener(findViewById<TextView>(R.id.goHome), object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (title!!.contentEquals(getString(R.string.timecards_validated))) {
                    goToTimeSheets()

                } else {
                    goHomeScreen()
                }
            }
        })

        // title!! throws if the title extra was null; otherwise, a validated title opens the
        // payment-mode sheet and any other title goes to the timesheets.
        Utils.setOnClickListener(findViewById<Button>(R.id.successButton), object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (title!!.contentEquals(getString(R.string.timecards_validated))) {
                    startGroupRate(jobId!!.`val`(), bizId!!.`val`(), workerIDs)

                } else {
                    goToTimeSheets()

                }
            }
        })

        findViewById<Button>(R.id.successButton).isEnabled = state!!

        // Named arguments are needed because showSuccess declares message, prompt, title in that
        // order, so positional arguments would put the texts in the wrong views.
        showSuccess(title = title, message = message, prompt = prompt)

    }

    private fun goToTimeSheets() {

        // The current time is passed as a Date, which reaches goTo's Serializable branch. A null
        // jobId gives a null value, which matches no branch in goTo, so that extra is left out.
        goTo(JobDetailsActivity::class.java, mapOf(
                ExtrasTag.job_id.name to jobId?.`val`(),
                ExtrasTag.business_id.name to bizId?.`val`(),
                ExtrasTag.date.name to Calendar.getInstance().time,
                ExtrasTag.name.name to applicationContext.getString(R.string.app_name),
                ExtrasTag.viewContext.name to JobDetailsFragment.ViewContext.TIMESHEETS))
    }

    /**
     * ratingScheme is either "individually" or "group". The ID list becomes an Array<String>, and
     * since JVM arrays are Serializable it is added through goTo's Serializable branch.
     */
    private fun goToRating(jobID: Long, businessID: Long, idList: List<String>, ratingScheme: String) {
        goTo(RatePayActivity::class.java, mapOf(
                ExtrasTag.job_id.name to jobID,
                ExtrasTag.business_id.name to businessID,
                ExtrasTag.rate.name to ratingScheme,
                ExtrasTag.worker.name to idList.toTypedArray()))
    }

    private fun startGroupRate(
            jobID: Long,
            businessID: Long,
            idList: List<String>
    ) {

        // The sheet calls back with the chosen payment mode, and both choices open the same rating
        // screen with a different scheme string.
        BottomSheetHowToPay.newInstance(object : PayRateOption {
            override fun individually() {
                goToRating(jobID, businessID, idList, "individually")
            }

            override fun group() {
                goToRating(jobID, businessID, idList, "group")
            }
        }).show(supportFragmentManager, "time_sheet_payment")

    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the task, so the dashboard becomes its only
     * activity and back cannot return here.
     */
    private fun goHomeScreen() {
        val intent = Intent(applicationContext, DashboardActivity::class.java)
        intent.flags =
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        Utils.startActivity(applicationContext, intent)
        finish()

    }

    /**
     * Back always leads to the job's timesheets instead of the previous screen.
     */
    override fun onBackPressed() {
        goBack()
    }

    private fun goBack() {
        goToTimeSheets()
    }

    /**
     * A null argument leaves the layout's default text in place, but a null title still throws at
     * the title!! comparison below.
     */
    private fun showSuccess(message: String? = null, prompt: String? = null, title: String? = null) {

        if (title != null) {
            val txt = findViewById<TextView>(R.id.success_message)
            txt.text = title
        }

        if (prompt != null) {
            val txt = findViewById<TextView>(R.id.successPrompt)
            txt.text = prompt
        }

        if (message != null) {
            val txt = findViewById<TextView>(R.id.successSubTitle)
            txt.text = message
        }

        if (title!!.contentEquals(getString(R.string.timecard_paid))) {
            val icon = findViewById<ImageView>(R.id.icon)
            icon.setImageResource(R.drawable.timecard_paid)
        }

        // The validated state swaps the button roles: the main button becomes "rate and pay" and
        // the secondary text becomes "view timesheets", matching the click handlers in onCreate.
        if (title.contentEquals(getString(R.string.timecards_validated))) {
            val btn = findViewById<Button>(R.id.successButton)
            btn.text = applicationContext.getString(R.string.rate_and_pay_workers)

            val txt = findViewById<TextView>(R.id.goHome)
            txt.text = applicationContext.getString(R.string.view_timesheets)

            val icon = findViewById<ImageView>(R.id.icon)
            icon.setImageResource(R.drawable.timecard_validated)
        }
        // The rated state points the main button at the timesheet and the secondary text at the
        // home screen.
        if (title.contentEquals(getString(R.string.timecard_rated))) {
            val btn = findViewById<Button>(R.id.successButton)
            btn.text = applicationContext.getString(R.string.view_timesheet)

            val txt = findViewById<TextView>(R.id.goHome)
            txt.text = applicationContext.getString(R.string.go_to_homescreen)

            val icon = findViewById<ImageView>(R.id.icon)
            icon.setImageResource(R.drawable.timecard_validated)
        }

        if (title.contentEquals(getString(R.string.timecard_rated))) {
            val btn = findViewById<Button>(R.id.successButton)
            btn.text = applicationContext.getString(R.string.view_timesheet)

            val txt = findViewById<TextView>(R.id.goHome)
            txt.text = applicationContext.getString(R.string.go_to_homescreen)

            val icon = findViewById<ImageView>(R.id.icon)
            icon.setImageResource(R.drawable.timecard_validated)
        }

        // particle burst from the icon after a short delay
        Handler().postDelayed(
                object : Runnable {
                    override fun run() {

                        // Leonids ParticleSystem set up with at most 50 particles that each live
                        // 5000 ms, drawn with the circle drawable, then emitted once from the
                        // icon.
                        val particleSystem = ParticleSystem(this@TimeSheetSuccessActivity, 50, this@TimeSheetSuccessActivity.drawable(R.drawable.circle2), 5000)
                        particleSystem.setSpeedRange(0.2f, 0.5f)
                        particleSystem.oneShot(findViewById<ImageView>(R.id.icon), 100)
                    }
                }, 1000)

    }

    /**
     * REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a new
     * one. The explicit primitive branches come before Serializable so that the receiver can read
     * values with getLongExtra and the like. A boxed Long would also pass the Serializable check,
     * but would then be stored as a Serializable extra.
     */
    fun goTo(cls: Class<*>, map: Map<String, Any?>? = null) {
        val intent = Intent(applicationContext, cls)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        // copy supported value types into the intent extras
        map?.forEach { (key, value) ->
            when (value) {
                is String -> intent.putExtra(key, value)
                is Double -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Float -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
            }
        }

        // Finishing here means this success screen never stays on the back stack after it
        // navigates away.
        Utils.startActivity(this, intent)
        finish()
    }

}
