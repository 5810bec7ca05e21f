/*
 * Runs the screen where a job's selected worker timecards are rated, and then either paid from a
 * wallet or, for a foreman, only rated. onCreate reads the job, business, rating scheme and worker
 * IDs from the intent; getData then loads reviews through the view model and the job, and
 * getJobData chains into getJobWorkers. The next button moves from TimeCardSelectionFragment to a
 * per-worker or group rating fragment and then to TimeCardReview, which relabels the button so the
 * next press confirms. For a payer, confirming runs the PIN sheet, triggerPayingWorkers,
 * payWorkers, approveTimesheetSegments, rateWorkers and showSuccessPage; for a foreman it runs
 * startRating and submitRating. The shared lists workersList, workerIDs and
 * selectedWorkerTimeSheets decide, through getTimeSheetsToPay, which timesheets are totalled,
 * paid, approved and rated.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.jobs_module.timesheets.BottomSheetPinRequest
import global.ibuild.modules.jobs_module.timesheets.JobTimeSheetViewModel
import global.ibuild.modules.jobs_module.timesheets.JobTimeSheetViewModelFactory
import global.ibuild.modules.jobs_module.timesheets.TimeSheetSuccessActivity
import global.ibuild.modules.jobs_module.viewholders.MainTimeSheetViewHolder
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.rate_pay_activity.*

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the rate-and-pay flow's state between fragment steps and network callbacks; every request
 * is queued on AppController and answered on Volley listeners that call back into this activity.
 */
class RatePayActivity : BaseActivity() {
    /**
     * Set only by getJobData from the job response. showReviewFragment, showRatingFragment and
     * triggerPayingWorkers use it with !!, so they need the job response to have arrived first.
     */
    var jobModel: Jobs_Model? = null
    /**
     * Set true by showSuccessPage. submitRating's response handler checks it, so only the first
     * rating response opens the success page, even though startRating sends one request per
     * segment.
     */
    private var paymentSuccess = false
    var jobId: ID.Job? = null
    /**
     * Read from the intent. It gates the reviews query in getData and becomes business_id in each
     * timesheet rating that startRating sends.
     */
    private var bizId: ID.Business? = null
    /**
     * Compared case-sensitively with "group" in showRatingFragment; a null value throws there
     * because of the !!.
     */
    var ratingScheme: String? = null
    private var segmentsRated = 0
    var workers: JSONArray? = null
    var job: JSONObject? = null
    /**
     * Passed to every fragment and filtered by workerIDs when totalling, paying and rating, so the
     * same instance must stay in place; clear() empties it rather than replacing it.
     */
    val workersList: MutableList<Worker_Attendance> = ArrayList()
    /**
     * Replaced as a whole on each rateComplete callback, then copied into the job's attendance
     * list just before payWorkers runs.
     */
    private val workersListRated: MutableList<Worker_Attendance> = ArrayList()
    /**
     * Strings from the intent that are parsed with toLong wherever workers are matched, so a
     * non-numeric entry throws NumberFormatException there.
     */
    var workerIDs: MutableList<String> = mutableListOf()
    /**
     * Only the date of each selection is read here, as a key that decides which days' timesheets
     * are paid and rated.
     */
    var selectedWorkerTimeSheets: MutableList<TimeSheetSelection> = mutableListOf()
    /**
     * A local copy of the view model's reviews, refreshed by observeReviews and read by
     * isWorkerRated.
     */
    private var reviewsList: MutableList<Reviews_Model> = mutableListOf()
    private lateinit var jobTimeSheetViewModel: JobTimeSheetViewModel

    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.rate_pay_activity)
        setSupportActionBar(toolbar)
        supportActionBar?.title = getString(R.string.rate_and_pay_workers)
        btn_back.text = getString(R.string.go_back)
        // The view model must exist before getData, which starts the reviews load on it and then
        // observes its LiveData.
        val myViewModelFactory = JobTimeSheetViewModelFactory(WeakReference(this))
        jobTimeSheetViewModel = ViewModelProviders.of(this, myViewModelFactory)
            .get(JobTimeSheetViewModel::class.java)
        jobId = ID.Job.wrap(Utils.getIntentLong(intent, ExtrasTag.job_id))
        bizId = ID.Business.wrap(Utils.getIntentLong(intent, ExtrasTag.business_id))
        ratingScheme = Utils.getIntentString(intent, ExtrasTag.rate)
        workerIDs = Utils.getIntentStringArray(intent, ExtrasTag.worker).toMutableList()
        // Starts the reviews load and the job request; the fragment steps need jobModel, which
        // this chain fills.
        getData()
        // The button's meaning depends on its label: showReviewFragment sets it to the confirm
        // text, and until then each press only advances the fragment step.
        Utils.setOnClickListener(btn_action_next, object : View.OnClickListener {
            override fun onClick(v: View) {
                val action = btn_action_next.text.toString()
                val confirm = getString(R.string.confirm_all)
                if (action.contentEquals(confirm)) {
                    // A foreman only submits ratings; no payment, PIN or balance check is involved
                    // on this branch.
                    if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
                        startRating()
                    } else {
                        // Sums totalPay of every timesheet that getTimeSheetsToPay would return.
                        // Example: worker A owed 600 on a selected Tuesday and worker B owed 400
                        // gives 1000.
                        val totalAmount: CurrencyQuantity = getTotalAmountToPay()
                        // The charges payWorkers will incur, one per worker on that worker's
                        // amount. Example: at 3%, workers owed 600 and 400 give fees of 18 + 12.
                        val fees = getChargesToPay()
                        // Shows the total, the fees and workerIDs.size; the worker count covers
                        // every ID from the intent, including those with no matching timesheet.
                        showPinRequest(
                            totalAmount.prettyString(),
                            CurrencyQuantity.prettyString(fees), workerIDs.size.toString()
                        )
                    }
                } else {
                    nextFragment()
                }
            }
        })
        Utils.setOnClickListener(
            btn_back,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                }
            }
        )
    }

    /**
     * Step logic: from selection, go straight to review when any timesheet to pay already has a
     * review today, otherwise to rating; from either rating fragment, go to review. With the
     * review fragment showing, nothing changes here.
     */
    private fun nextFragment() {
        val currentFragment = supportFragmentManager
            .findFragmentById(R.id.container)
        if (currentFragment is TimeCardSelectionFragment) {
            // Hidden only while leaving selection; showReviewFragment makes it visible again.
            persistent.visibility = View.GONE
            if (determineRateOrPay()) {
                showReviewFragment()
            } else {
                showRatingFragment()
            }
        } else if (currentFragment is TimeCardRateFragment ||
            currentFragment is TimeCardGroupRatePayFragment
        ) {
            showReviewFragment()
        }
        // For a foreman, once the label reads confirm, the button is kept enabled so the next
        // press runs startRating.
        if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
            val action = btn_action_next.text.toString()
            val confirm = getString(R.string.confirm_all)
            if (action.contentEquals(confirm)) {
                btn_action_next.isEnabled = true
            }
        }
    }

    private fun showReviewFragment() {
        // This label change switches onCreate's click handler from advancing steps to confirming.
        btn_action_next.text = getString(R.string.confirm_all)
        persistent.visibility = View.VISIBLE
        // Of the review listener's callbacks, only previousFragment acts, and it closes the
        // activity.
        val review = TimeCardReview.newInstance(
            jobId, jobModel!!, workersList, workerIDs, selectedWorkerTimeSheets,
            object : RatePayListener {
                override fun enableNext(value: Boolean, selections: List<TimeSheetSelection>) {

                }

                override fun enableBack(value: Boolean) {

                }

                override fun enableConfirmAll(value: Boolean) {

                }

                override fun rateComplete(workers: List<Worker_Attendance>) {
                }

                override fun previousFragment() {
                    showPreviousFragment()
                }
            }
        )
        btn_action_next.isEnabled = true
        btn_back.isEnabled = true
        showFragment(review)
    }

    /**
     * Both fragments are built and share one callback shape; only the one picked by ratingScheme
     * is shown.
     */
    private fun showRatingFragment() {
        val rate = TimeCardRateFragment.newInstance(
            jobId, jobModel!!, workersList, workerIDs,
            selectedWorkerTimeSheets,
            object : RatePayListener {
                override fun enableNext(value: Boolean, selections: List<TimeSheetSelection>) {
                }

                override fun enableBack(value: Boolean) {
                }

                override fun enableConfirmAll(value: Boolean) {
                }

                // Replaces the rated workers with the fragment's result and then advances; because
                // a rating fragment is current, nextFragment shows the review step.
                override fun rateComplete(workers: List<Worker_Attendance>) {
                    if (!workersListRated.isEmpty()) {
                        workersListRated.clear()
                    }
                    workersListRated.addAll(workers)
                    nextFragment()
                }

                override fun previousFragment() {
                    showPreviousFragment()
                }
            }
        )
        val groupRate = TimeCardGroupRatePayFragment.newInstance(
            jobId, jobModel!!, workersList, workerIDs,
            selectedWorkerTimeSheets,
            object : RatePayListener {
                override fun enableNext(value: Boolean, selections: List<TimeSheetSelection>) {
                }

                override fun enableBack(value: Boolean) {
                }

                override fun enableConfirmAll(value: Boolean) {
                }

                override fun rateComplete(workers: List<Worker_Attendance>) {
                    if (!workersListRated.isEmpty()) {
                        workersListRated.clear()
                    }
                    workersListRated.addAll(workers)
                    nextFragment()
                }

                override fun previousFragment() {
                    showPreviousFragment()
                }
            }
        )
        // Only the exact string "group" selects the group fragment; any other scheme, such as
        // "Group", gets the per-worker fragment.
        if (ratingScheme!!.contentEquals("group")) {
            showFragment(groupRate)
        } else {
            showFragment(rate)
        }
    }

    /**
     * Returns true when at least one timesheet to pay has its first segment reviewed today.
     * Example: three timesheets, one whose first segment has a review created today, gives true,
     * and rating is skipped. No timesheets, a null jobModel or segment-less timesheets all give
     * false.
     */
    private fun determineRateOrPay(): Boolean {
        val ratedList: MutableList<Boolean> = ArrayList()
        val notRatedList: MutableList<Boolean> = ArrayList()
        val paymentItems: List<TimeSheet> = getTimeSheetsToPay()
        if (!paymentItems.isEmpty()) {
            for (timeSheet in paymentItems) {
                if (!timeSheet.timeSheetSegments.isEmpty()) {
                    val segment: TimeSheetSegment = timeSheet.timeSheetSegments[0]
                    if (jobModel != null) {
                        if (isWorkerRated(jobModel!!, segment.getId())) {
                            ratedList.add(true)
                        } else {
                            notRatedList.add(false)
                        }
                    }
                } else {
                    notRatedList.add(false)
                }
            }
        }
        // Only the rated list decides the result; unrated timesheets never force false.
        return ratedList.isNotEmpty()
    }

    /**
     * Despite the parameter name, it is called with a segment ID, and it is compared with each
     * review's type_id, which is how startRating posts timesheet ratings.
     */
    private fun isWorkerRated(job: Jobs_Model, timeSheetID: ID.Timesheet): Boolean {
        val matches = reviewsList.filter { ID.`is`(it.type_id.`val`(), timeSheetID.`val`()) }.toMutableList()

        // The day start uses the job's timezone if set, else the default; the day end is computed
        // without a timezone argument.
        val timeZone = job.timezone ?: Utils.getDefaultTimeZone()

        val todayEnd = Utils.endOfDay(Calendar.getInstance().time)
        val todayStart = Utils.beginningOfDay(Calendar.getInstance().time, timeZone)

        // Both bounds are strict, so a review created exactly at either instant does not count. If
        // the reviews LiveData has not delivered yet, reviewsList is empty and the result is
        // false.
        return matches.any { review ->
            review.created_at.after(todayStart) && review.created_at.before(todayEnd)
        }
    }

    fun showFragment(fragment: Fragment) {
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        // Replace keeps a single step in the container; nothing is added to the back stack.
        transaction.replace(R.id.container, fragment, fragment.tag)
        // Allows committing after the activity state is saved, at the cost of the change being
        // lost if the state is later restored.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Back from any step closes the activity instead of returning to an earlier fragment.
     */
    fun showPreviousFragment() {
        finish()
    }

    /**
     * Works out a timesheet's pay from hours capped by the job's daily limit and hands them, with
     * the job's scheme, lump sum, lots and rates, to calculateVariedPayWithPaymentSchemes. An
     * empty timesheet is worth zero in the user's currency.
     */
    fun getTotalPay(timeSheet: TimeSheet, job: Jobs_Model): CurrencyQuantity {
        if (timeSheet.timeSheetSegments.isEmpty()) {
            return CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency)
        }
        val totalTimeSheetPaidHours = timeSheet.totalDurationForPaidSegments
        var duration = timeSheet.totalDurationForAllSegments
        // Validated hours on the first segment replace the recorded duration (whole hours only)
        if (timeSheet.timeSheetSegments[0].validatedHours != null) {
            duration = timeSheet.timeSheetSegments[0].validatedHours.toInt().toDouble()
        }
        val timeSheetSegments = timeSheet.timeSheetSegments
        // Throws if the job has no hours_per_day, because of the !!.
        val maxHoursAllowed = getMaxHoursAllowedPerJobFromTimeSegments(
            timeSheetSegments,
            job.hours_per_day!!
        )
        // Example with 8 hours per day on one day: recorded 10 and paid 0 gives diff 10 > 8, so
        // used is 8 - 0 = 8. Validated 6.7 becomes 6; with 2 paid, diff 4 is not above 8 and 6 is
        // not below 2, so used is 4.
        val diff = duration - totalTimeSheetPaidHours
        val used = if (diff > maxHoursAllowed) {
            // When the cap is below the hours already paid, the whole cap is used rather than a
            // negative remainder.
            if (maxHoursAllowed < totalTimeSheetPaidHours) maxHoursAllowed else maxHoursAllowed - totalTimeSheetPaidHours
        } else {
            if (timeSheet.timeSheetSegments[0].validatedHours == null) {
                // With no validated hours, the timesheet's own getTotalDuration(true) is used
                // instead of diff.
                timeSheet.getTotalDuration(true)
            } else if (duration < totalTimeSheetPaidHours) duration else diff
        }
        return MainTimeSheetViewHolder.calculateVariedPayWithPaymentSchemes(
            job.paymentRatePerHourQuantity,
            used,
            job.payment_scheme,
            job.hours_per_day,
            job.lumpsum_amount_quantity,
            getWorkerNumberOfLotsDelivered(timeSheet.timeSheetSegments[0].numberOfLotsDelivered),
            job.ratePerLotQuantity
        )
    }

    /**
     * Empties the shared list in place, so fragments holding the same instance see it empty too.
     */
    fun clear() {
        if (!workersList.isEmpty()) {
            workersList.clear()
        }
    }

    private fun getMaxHoursAllowedPerJobFromTimeSegments(
        timeSheetSegments: List<TimeSheetSegment>,
        jobHoursPerDay: Double
    ): Double {
        // No segments means no allowed hours.
        if (timeSheetSegments.isEmpty()) {
            return 0.0
        }
        // Counting starts at one day. Unsorted segments on Mon, Tue, Mon count 3 days, because
        // each change from the previous segment's day adds one.
        var totalDays = 1
        val startDate: Date = timeSheetSegments[0].date
        for (i in 1 until timeSheetSegments.size) {
            val endDate = timeSheetSegments[i].date
            // Each later segment is compared with the previous segment's day, so only a change of
            // day adds one. Segments on Mon, Tue, Tue count as 2 days; with 8 hours per day that
            // allows 16 hours.
            if (Utils.beginningOfDay(timeSheetSegments[i - 1].date).compareTo(Utils.beginningOfDay(endDate)) != 0) {
                totalDays++
            }
        }
        // Allowed hours are the job's hours per day times the day count, for example 2 days at 8
        // hours gives 16.0.
        return totalDays.toDouble().let { jobHoursPerDay?.times(it) } ?: 0.0
    }

    /**
     * A null lot count becomes 0.0 so the pay calculation always gets a number.
     */
    private fun getWorkerNumberOfLotsDelivered(numberOfLotsDelivered: Double?): Double {
        if (numberOfLotsDelivered != null) {
            return numberOfLotsDelivered
        }
        return 0.0
    }


    private fun showPinRequest(amount: String, charges: String, workers: String) {
        // The displayed strings are for the user only; confirm runs triggerPayingWorkers, which
        // recomputes the totals and fees.
        BottomSheetPinRequest.newInstance(amount, charges, workers,
            object : PaymentInterface {
                override fun confirm() {
                    triggerPayingWorkers()
                }
            }
        ).show(supportFragmentManager, "pin_request")
    }

    /**
     * Repeats getTimeSheetsToPay's selection and sums totalPay over the result; with nothing
     * selected it returns zero in the user's currency.
     */
    private fun getTotalAmountToPay(): CurrencyQuantity {
        val dates = mutableListOf<TimeSheetSelection>()
        // Compare the list of all selected timecards with workers that will be paid
        val workers = mutableListOf<Worker_Attendance>()
        // Only workers whose user_id appears in workerIDs are considered.
        val attended = workerIDs.map { it.toLong() }.toMutableList()
        workers.addAll(workersList.filter { it.user_id.`val`() in attended })
        for (worker in workers) {
            val timeSheets = mutableListOf<TimeSheet>()
            if (worker.timeSheet != null) {
                timeSheets.add(worker.timeSheet!!)
            }
            if (worker.pastTimeSheets != null) {
                timeSheets.addAll(worker.pastTimeSheets!!)
            }
            // Current and past timesheets are grouped by date, so each day's timesheets are taken
            // or dropped together.
            val matchedTimeSheets = timeSheets.groupBy { it.getDate() }
            for ((date, timeSheetsForDate) in matchedTimeSheets) {
                val timeSheetSelection = TimeSheetSelection(
                    date,
                    false, timeSheetsForDate.toMutableList()
                )
                // A date group is kept only when some selection has the same date. Example:
                // timesheets on Monday and Tuesday with only Tuesday selected keep only Tuesday's.
                if (selectedWorkerTimeSheets.groupBy { it.date }.containsKey(date)) {
                    dates.add(timeSheetSelection)
                }
            }
        }
        val allTimeSheetsToPay = mutableListOf<TimeSheet>()
        for (selection in dates) {
            allTimeSheetsToPay.addAll(selection.timeSheets)
        }
        var amount = CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency())
        for (item in allTimeSheetsToPay) {
            amount = Utils.add(amount, item.totalPay)
        }
        return amount
    }
    /**
     * Sums totalPay starting from zero in the user's currency; getChargesToPay and payWorkers call
     * it once per worker.
     */
    private fun getTimeSheetAmount(allTimeSheetsToPay: MutableList<TimeSheet>): CurrencyQuantity {
        var amount = CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency())
        for (item in allTimeSheetsToPay) {
            amount = Utils.add(amount, item.totalPay)
        }
        return amount
    }
    
    /**
     * The transaction charges payWorkers will incur: one charge per worker, on that worker's
     * amount, as payWorkers adds them up.
     */
    private fun getChargesToPay(): CurrencyQuantity {
        var fees = CurrencyQuantity(Utils.BD_ZERO, session.getCurrentUserCurrency())
        // Grouping by user_id means one charge per worker on their combined amount: a worker owed
        // 300 on each of two dates is charged once on 600.
        for ((_, timeSheets) in getTimeSheetsToPay().groupBy { it.user_id }) {
            val amount = getTimeSheetAmount(timeSheets.toMutableList())
            // The charge is the amount with charge minus the amount, so only the charge is added
            // to fees.
            fees = Utils.add(fees, Utils.subtract(
                AppConfig.getAmountPlusApplicableTransactionCharge(
                    TransactionType.PAYMENT_FOR_COMPLETED_JOB, amount, Utils.MC_LIABILITIES
                ), amount
            ))
        }
        return fees
    }

    /**
     * Recomputes the total and the fees instead of trusting what the PIN sheet showed, then
     * compares their sum with the wallet's available balance before any payment request.
     */
    private fun triggerPayingWorkers() {
        val total =  getTotalAmountToPay()
        
        val fees = getChargesToPay()
        val totalNeeded = Utils.add(total, fees)
        val availableBalance = session.getCurrentWalletAvailableBalance()
        // Example: total 1000 plus fees 30 against a balance of 1000 is short by 30, which is
        // passed to insufficientBalance with the business wallet ID.
        if (Utils.subtract(availableBalance, totalNeeded).LT0()) {
            val amountNeeded = Utils.subtract(totalNeeded, availableBalance)
            insufficientBalance(amountNeeded, session.getCurrentBusinessWallet().getId())
            Utils.toast(this@RatePayActivity, R.string.insufficient_funds)
        } else {
            // The job's attendance list is replaced with the workers from the last rateComplete
            // before the payment request is built.
            jobModel!!.workerAttendanceList.clear()
            jobModel!!.workerAttendanceList.addAll(workersListRated)
            // A JSONException while building the payment is reported, and the screen stays as it
            // is.
            try {
                payWorkers(jobModel!!, getTimeSheetsToPay())
            } catch (e: JSONException) {
                ExceptionHandler.handleAndContinue(e, this)
            }
        }
    }

    /**
     * Each resume reloads the wallet balance for users other than a foreman.
     */
    override fun onResume() {
        super.onResume()
        refreshContractorWalletBalance()
    }

    private fun refreshContractorWalletBalance() {
        if (session.userTypeCurrentlyLoggedIn != AppConfig.foreman) {
            loadWalletBalance()
        }
    }

    /**
     * Only the Mpesa request code with RESULT_OK is handled; other results are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == Activity.RESULT_OK) {
            // A missing state defaults to pending, which takes the non-success branch.
            val state = Utils.getIntentInt(data, ExtrasTag.state, Mpesa.STATE_PENDING)
            val msg = Utils.getIntentString(data, ExtrasTag.msg)
            if (state != null && state == Mpesa.STATE_SUCCESS) {
                toastLong("Success! Proceeding with payments")
                // The payment is retried only after the balance reload completes, so
                // triggerPayingWorkers checks funds against the reloaded balance.
                loadWalletBalance { triggerPayingWorkers() }
            } else {
                if (msg != null) Utils.toast(IbuildLocatingAppCompatActivity.context, msg)
                if (session.userTypeCurrentlyLoggedIn != AppConfig.foreman) {
                    // Even when the top-up is not reported as successful, users other than a
                    // foreman still reload and retry, and the retry repeats the balance check.
                    loadWalletBalance { triggerPayingWorkers() }
                }
            }
        }

    }

    /**
     * Returns the timesheets to pay, ordered by worker as in workersList and, within a worker, by
     * each date's first appearance among current then past timesheets.
     */
    private fun getTimeSheetsToPay(): List<TimeSheet> {
        val dates = mutableListOf<TimeSheetSelection>()
        // Compare the list of all selected timecards with workers that will be paid
        val workers = mutableListOf<Worker_Attendance>()
        val attended = workerIDs.map { it.toLong() }.toMutableList()
        workers.addAll(workersList.filter { it.user_id.`val`() in attended })
        for (worker in workers) {
            val timeSheets = mutableListOf<TimeSheet>()
            if (worker.timeSheet != null) {
                timeSheets.add(worker.timeSheet!!)
            }
            if (worker.pastTimeSheets != null) {
                timeSheets.addAll(worker.pastTimeSheets!!)
            }
            val matchedTimeSheets = timeSheets.groupBy { it.getDate() }
            for ((date, timeSheetsForDate) in matchedTimeSheets) {
                val timeSheetSelection = TimeSheetSelection(
                    date,
                    false, timeSheetsForDate.toMutableList()
                )
                if (selectedWorkerTimeSheets.groupBy { it.date }.containsKey(date)) {
                    dates.add(timeSheetSelection)
                }
            }
        }
        val allTimeSheetsToPay = mutableListOf<TimeSheet>()
        for (selection in dates) {
            allTimeSheetsToPay.addAll(selection.timeSheets)
        }
        return allTimeSheetsToPay
    }


    /**
     * Sends one POST for all workers and, only on a good response, continues to
     * approveTimesheetSegments. A missing currency, a missing local wallet or too little in that
     * wallet stops it before sending.
     */
    private fun payWorkers(job: Jobs_Model, allTimeSheetsToPay: List<TimeSheet>) {
        showProgress(getString(R.string.wait__processing_approval))
        val selectedWallet = Utils.selectedWalletForContext(session, applicationContext)
        // The sender wallet is chosen for this context, and the same ID is looked up in the user's
        // local wallets below.
        val url = AppConfig.JOBS() + '/' + job.getId() + "/payments?sender_wallet_id=" + selectedWallet + "&limit=1000000000"
        val currency = session.getCurrentUserCurrency()
        if (currency == null) {
            dismissProgress()
            ExceptionHandler.handleAndContinue(
                IllegalArgumentException("Missing user currency"), this, url
            )
            Utils.toast(applicationContext, getString(R.string.you_do_nothave_a_currency_registered))
            return
        }
        val currencyId = currency.id
        val jsonRequest = JSONArray()
        //group the timesheets to pay per worker
        val itemsGroupByUser = allTimeSheetsToPay.groupBy { it.user_id }
        var totalCalculatedFees = Utils.BD_ZERO
        for ((_, timeSheetsForDate) in itemsGroupByUser) {
            val json = JSONObject()
            val totalAmount = getTimeSheetAmount(timeSheetsForDate.toMutableList())
            val amountFee = AppConfig.getAmountPlusApplicableTransactionCharge(
                TransactionType.PAYMENT_FOR_COMPLETED_JOB, totalAmount, Utils.MC_LIABILITIES
            )
            // This adds the amount with its charge, not the charge alone. Example at 3%: 600 and
            // 400 add 618 + 412 = 1030.
            totalCalculatedFees = totalCalculatedFees.add(amountFee.quantity)
            json.put("user_id", timeSheetsForDate[0].user_id)
            json.put("amount", totalAmount.quantity)
            json.put("currency", currencyId)
            jsonRequest.put(json)
        }


        val userId = session.getUserId()
        val user: UserModel = SessionManager.session().userMapGet(userId)
        val selectedWalletLocal = user.getWallet(selectedWallet)
        if (selectedWalletLocal == null) {
            dismissProgress()
            val msg = getString(
                R.string.wallet_not_found_with_args,
                selectedWallet,
                userId
            )
            ExceptionHandler.handleAndContinue(
                IllegalStateException(msg),
                selectedWallet,
                userId,
                job,
                allTimeSheetsToPay,
                url,
                currency,
                jsonRequest,
                user
            )
            Utils.toast(this, msg)
            return
        }
        // The sum of amounts with charges is compared with the local wallet's available amount:
        // 1030 against 1000 stops here with both values shown.
        if (totalCalculatedFees.compareTo(selectedWalletLocal.available_amount) > 0) {
            dismissProgress()
            Utils.toast(
                this, getString(
                    R.string.rate_payinsufficient_funds,
                    CurrencyQuantity.prettyString(totalCalculatedFees, currencyId),
                    CurrencyQuantity.prettyString(selectedWalletLocal.available_amount, currencyId)
                )
            )
            return
        }
        Utils.LogI("BODY", jsonRequest)
        val jsonObjReq = PayWorkersRequest(
            activity = this,
            url = url,
            jsonRequest = jsonRequest,
            job = job,
            allTimeSheetsToPay = allTimeSheetsToPay,
            Request.Method.POST,
            url,
            false,
            null,
            false,
            null,
            jsonRequest,
            Response.Listener { response: JSONObject ->
                dismissProgress()
                var jsonObject: JSONObject? = null
                var code: Int? = null
                try {
                    
                    Utils.LogI("RESPONSE", response)
                    jsonObject = JSONObject(response.toString())
                    code = Utils.getStatusCode(jsonObject)
                    val message = jsonObject.optString("message")
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                            response,
                            AppController.getAppContext()
                        )
                    ) {
                        // Timesheet segments are approved only after the payment response passes
                        // the response check; otherwise only the server's message is shown.
                        approveTimesheetSegments(job, allTimeSheetsToPay)

                    } else {
                        Utils.toast(applicationContext, message)
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(
                        e, this@RatePayActivity, url, jsonRequest,
                        response, jsonObject, code
                    )
                }
            }, Response.ErrorListener { e: VolleyError ->
                dismissProgress()
                ExceptionHandler.handleAndContinue(
                    e,
                    this@RatePayActivity,
                    url, jsonRequest
                )
                Utils.toast(
                    applicationContext,
                    AppController.getAppContext()
                        .getString(R.string.error_encountered_please_try_again)
                )
            }
        )

        // The first argument is the initial timeout in milliseconds, set to zero, with Volley's
        // default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }

    /**
     * Sends a PUT listing every segment ID of the paid timesheets, then on success moves on to
     * rating: startRating for a foreman, or job-level ratings through rateWorkers otherwise.
     */
    private fun approveTimesheetSegments(
        job: Jobs_Model,
        allTimeSheetsToPay: List<TimeSheet>
    ) {
        val url = AppConfig.JOBS() + '/' + job.getId() + "/timesheetapproval"
        val jsonRequest = JSONArray()
        for (timeSheet in allTimeSheetsToPay) {
            val segments = timeSheet.timeSheetSegments
            // Timesheets with a null segment list add nothing to the approval.
            if (segments != null) {
                for (segment in segments) {
                    jsonRequest.put(segment.getId())
                }
            }
        }
        val jsonObjReq = ApproveTimesheetSegmentsRequest(
            activity = this,
            url = url,
            jsonRequest = jsonRequest,
            job = job,
            Request.Method.PUT,
            url,
            false,
            null,
            false,
            null,
            jsonRequest,
            Response.Listener { response: JSONObject ->
                dismissProgress()
                var jsonObject: JSONObject? = null
                var code: Int? = null
                try {
                    Utils.LogI("RESPONSE", response)
                    jsonObject = JSONObject(response.toString())
                    code = Utils.getStatusCode(jsonObject)
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                            response,
                            AppController.getAppContext()
                        )
                    ) {
                        Utils.toast(
                            this@RatePayActivity,
                            getString(R.string.timesheets_have_been_successfully_paid)
                        )
                        if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) {
                            startRating()
                        } else {
                            rateWorkers(processedRatingData(job.id))
                        }
                    } else {
                        // getString throws if the response has no message; the catch below reports
                        // that.
                        Utils.toast(
                            this@RatePayActivity,
                            jsonObject.getString("message")
                        )
                    }
                } catch (e: java.lang.Exception) {
                    ExceptionHandler.handleAndContinue(
                        e, this@RatePayActivity, url, jsonRequest, response,
                        jsonObject, code
                    )
                }
            }, Response.ErrorListener { e: VolleyError ->
                dismissProgress()
                ExceptionHandler.handleAndContinue(
                    e,
                    this@RatePayActivity,
                    url, jsonRequest
                )
                Utils.toast(
                    applicationContext,
                    AppController.getAppContext()
                        .getString(R.string.error_encountered_please_try_again)
                )
            }
        )
        jsonObjReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }



    /**
     * Builds one job-level review per worker in workersList that has a rating, whether or not that
     * worker was in workerIDs. Example: four workers, three rated, gives three objects.
     */
    private fun processedRatingData(jobID: ID.Job): List<JSONObject> {
        val list: MutableList<JSONObject> = ArrayList()
        for (i in workersList.indices) {
            val workerId = workersList[i].user_id
            var jsonObject: JSONObject? = null
            try {
                if (workersList[i].rating != null) {
                    jsonObject = JSONObject()
                    jsonObject.put("user_id", workerId)
                    jsonObject.put("type", "job")
                    jsonObject.put("type_id", jobID)
                    jsonObject.put("professionalism", workersList[i].rating!!.sum_professionalism)
                    jsonObject.put("quality", workersList[i].rating!!.sum_quality)
                    jsonObject.put("speed", workersList[i].rating!!.sum_speed)
                    // Only professionalism, quality and speed carry values; the other fields are
                    // sent as empty strings.
                    jsonObject.put("responsiveness", "")
                    jsonObject.put("courtesy", "")
                    jsonObject.put("reliability", "")
                    jsonObject.put("review", "")
                    list.add(jsonObject)
                }
            } catch (e: JSONException) {
                // A worker whose object fails to build is left out, because it is added to the
                // list only after all puts succeed.
                ExceptionHandler.handleAndContinue(e, this, list)
            }
        }
        return list
    }

    /**
     * Wraps each review as a POST to the reviews URL inside one batched list query; stop_on_error
     * false lets the other reviews proceed when one fails.
     */
    private fun ratingSpecs(data: List<JSONObject>): JSONArray {
        val specs = arrayOfNulls<Any>(data.size)
        for (i in data.indices) {
            specs[i] = Utils.toJsonObject(
                "method", "POST",
                "url", AppConfig.REVIEWS_URL(),
                "body", data[i],
                "stop_on_error", false
            )
        }
        return Utils.makeSimpleListQueryBody(
            session, *specs
        )
    }
    /**
     * This method sends a POST request to rate_pay workers
     */
    private fun rateWorkers(data: List<JSONObject>) {
        val jsonRequest = ratingSpecs(data)
        Utils.LogI("LIST_SPECS", jsonRequest)
        // The response content is not inspected; any response dismisses progress and opens the
        // success page.
        val jsonObjReq = Utils.makeSimpleListQuery(session, this, Response.Listener { response: JSONObject? ->
            dismissProgress()
            showSuccessPage()
        }, jsonRequest)
        jsonObjReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }

    /**
     * Sends one timesheet rating per segment of every timesheet to pay, using the matching
     * worker's rating. Example: a worker with two timesheets of three segments each causes six
     * POSTs; workers without a rating cause none.
     */
    private fun startRating() {

        val attended = workerIDs.map { it.toLong() }.toMutableList()
        val workers = workersList.filter { it.user_id.`val`() in attended }
        val itemsGroupByUser = getTimeSheetsToPay()
        for (timeSheet in itemsGroupByUser) {
            // Matches the timesheet's user against the workers filtered by workerIDs.
            val userRating = workers.find { ID.User.`is`(it.user_id, timeSheet.user_id) }
            for (timesheetId in timeSheet.getSegmentIds()) {
                segmentsRated++
                if (userRating != null) {
                    try {
                        if (userRating.rating != null) {
                            submitRating(
                                typeId = timesheetId,
                                idOfReceiver = bizId,
                                userId = userRating.user_id,
                                review = if (userRating.rating!!.review == null) "" else userRating.rating!!.review,
                                quality = userRating.rating!!.sum_quality.toString(),
                                professionalism = userRating.rating!!.sum_professionalism.toString(),
                                speed = userRating.rating!!.sum_speed.toString(),
                                applicationContext
                            )
                        }
                    } catch (e: JSONException) {
                        ExceptionHandler.handleAndContinue(e, this, userRating.rating)
                    }
                }
            }
        }
    }

    /**
     * Posts a single timesheet rating for one segment to the reviews URL.
     */
    private fun submitRating(
        typeId: ID?, idOfReceiver: ID.Business?, userId: ID.User?, review: String, quality: String,
        professionalism: String, speed: String, mContext: Context
    ) {
        val ratingJson = JSONObject()
        try {
            ratingJson.put("user_id", userId)
            ratingJson.put("business_id", idOfReceiver)
            ratingJson.put("type", "timesheet")
            ratingJson.put("type_id", typeId!!.`val`())
            ratingJson.put("professionalism", professionalism)
            ratingJson.put("speed", speed)
            ratingJson.put("quality", quality)
            ratingJson.put("review", review)
        } catch (e: java.lang.Exception) {
            // A failure while building the JSON is reported, and the request is still sent with
            // whatever fields were added.
            ExceptionHandler.handleAndContinue(
                e, AppController.getAppContext(),
                this, "timesheet", typeId, idOfReceiver, review, quality,
                professionalism, speed, mContext,
                ratingJson
            )
        }
        val url = AppConfig.REVIEWS_URL()
        val jsonObjReq = SubmitRatingRequest(
            this, url, ratingJson, mContext, Request.Method.POST, url,
            ratingJson, Response.Listener { response: JSONObject ->
                Utils.LogI("Review response", response)
                val segmentLists = getTimeSheetsToPay().map { it.timeSheetSegments }.toMutableList()
                for (segments in segmentLists) {
                    segments.size
                }

                // The first rating response leads to the success page, which sets paymentSuccess
                // and finishes, so later responses do nothing more.
                if (!paymentSuccess) {
                    showSuccessPage()
                }
            }, SubmitRatingErrorListener(mContext)
        )
        jsonObjReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq, "re_login_social")
    }

    /**
     * Recomputes the paid total for the message and sends different title and message extras for a
     * foreman and for a payer, then closes this screen.
     */
    private fun showSuccessPage() {
        val workersIds = workerIDs.map { it.toLong() }.toMutableList()
        val workers = workersIds.size.toString()
        val totalPaid = getTotalAmountToPay().prettyString()
        // Set before navigating so rating responses still arriving do not open the success page
        // again.
        paymentSuccess = true
        goTo(
            cls = TimeSheetSuccessActivity::class.java, map = mapOf<String, Any?>(
                ExtrasTag.title.name to getString(if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) R.string.timecard_rated else R.string.timecard_paid),
                ExtrasTag.name.name to if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) getString(R.string.return_to_timesheets_rating) else getString(
                    R.string.return_to_timesheets
                ),
                ExtrasTag.message.name to if (session.userTypeCurrentlyLoggedIn == AppConfig.foreman) getString(R.string.return_to_timesheets_rating) else getString(
                    R.string.funds_transfer_report, totalPaid, workers
                ),
                ExtrasTag.job_id.name to jobId?.`val`(),
                ExtrasTag.state.name to true,
                ExtrasTag.business_id.name to bizId?.`val`(),
                ExtrasTag.worker.name to workerIDs.toTypedArray()
            )
        )
        finish()
    }

    /**
     * Callbacks the step fragments use to reach this activity; here only rateComplete and
     * previousFragment do anything.
     */
    interface RatePayListener {
        fun enableConfirmAll(value: Boolean)
        fun enableNext(value: Boolean, selections: List<TimeSheetSelection>)
        fun enableBack(value: Boolean)
        fun rateComplete(workers: List<Worker_Attendance>)
        fun previousFragment()
    }

    /**
     * Starts two independent loads: reviews for the business through the view model, and the job
     * through a batched list query whose first data element goes to getJobData.
     */
    private fun getData() {
        // With no business ID, no reviews are requested, so isWorkerRated finds no matches.
        bizId?.let { jobTimeSheetViewModel.getWorkerReviews(it) }
        observeReviews()
        findViewById<LoadingView>(R.id.loader).visibility = View.VISIBLE
        val url = AppConfig.JOBS() + '/' + jobId
        val requestBody = Utils.makeSimpleListQueryBody(session, url)
        val jsonObjReq = Utils.makeSimpleListQuery(session, this,
            object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    Utils.LogI(TAG, "Response: ", jObj)
                    try {
                        val data = jObj.optJSONArray("data")
                        if (data != null) {
                            getJobData(data.getJSONObject(0))
                        }
                    } catch (e: Exception) {
                        // Errors for which Utils.unattached returns true are dropped without a
                        // report.
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, this, this, requestBody, jObj)
                        }
                    }
                }
            }, requestBody
        )
        jsonObjReq.setRetryPolicy(DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }

    /**
     * Only a response that passes the check sets jobModel and goes on to load workers, so the job
     * is always set before the workers request starts.
     */
    private fun getJobData(jObj: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(
                jObj, this
            )
        ) {
            jobModel = Jobs_Model.fromJson(jObj.optJSONObject("data"))
            getJobWorkers()
        }
    }
    /**
     * Sends one batched query for the job's workers, its timesheets, and its timesheets joined
     * with users, answered by WorkersResponseListener with an empty list and the current time.
     */
    private fun getJobWorkers() {
        val time = Calendar.getInstance().time
        val startDate = Utils.beginningOfDay(time, Utils.getDefaultTimeZone())
        val endDate = Utils.endOfDay(time)
        val today = Utils.beginningOfDay(Calendar.getInstance().time, Utils.getDefaultTimeZone())
        val workers: ArrayList<Worker_Attendance> = ArrayList()
        val urlWorkers = AppConfig.JOBS() + '/' + jobId + "/workers"
        val timesheetsUrl: String
        // Both values are the start of the current day in the default zone from two clock reads,
        // so they match unless the day changes between the reads; only then is the timesheet URL
        // bounded by dates.
        timesheetsUrl = if (startDate.compareTo(today) == 0) {
            //get all timesheets
            AppConfig.TIMESHEETS_URL() + '/'.toString() + "?job_id=" + jobId
        } else {
            AppConfig.TIMESHEETS_URL() + '/'.toString() + "?job_id=" + jobId + "&start_date=" + startDate.time + "&end_date=" + endDate.time
        }
        val workerAndTimeSheetsUrl = AppConfig.TIMESHEETS_URL() + '/'.toString() + "?job_id=" + jobId + "&flip_polarity=true" + "&return_joined=Users"
        val requestBody = Utils.makeSimpleListQueryBody(session, urlWorkers, timesheetsUrl, workerAndTimeSheetsUrl)
        val splitResponseArray = WorkersResponseListener(this, workers, time)
        val jsonObjReq = Utils.makeSimpleListQuery(session, this, splitResponseArray, WorkersErrorListener(this), requestBody)
        jsonObjReq.setRetryPolicy(DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        AppController.getInstance().addToRequestQueue(jsonObjReq)
    }

    /**
     * Bound to this activity's lifecycle; each non-null list replaces reviewsList in place, and a
     * null one keeps the previous reviews.
     */
    private fun observeReviews() {
        jobTimeSheetViewModel.reviewsList.observe(this, object : Observer<List<Reviews_Model>> {
            override fun onChanged(reviewModels: List<Reviews_Model>?) {
                if (reviewModels != null) {
                    reviewsList.clear()
                    reviewsList.addAll(reviewModels)
                }
            }
        })
    }
    /**
     * Single callback the PIN bottom sheet calls to start payment.
     */
    interface PaymentInterface {
        fun confirm()
    }
}
