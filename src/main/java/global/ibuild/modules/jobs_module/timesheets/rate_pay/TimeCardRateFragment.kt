/*
 * Steps a user through rating each chosen worker in turn, and shows what that worker is owed for
 * the dates picked for payment. newInstance and initArgs hand in the job, the attendance list, the
 * worker IDs, the pay dates and a listener; ViewCreated then filters the workers and shows the
 * first one. Each worker has two steps, tracked in steps: step 0 shows the smile ratings and the
 * comment box, and step 1 shows the amounts and the payment summary. Next on step 1 saves the
 * rating into the worker and moves on. Back walks the same path in reverse and reloads a saved
 * rating. After the last worker, the listener gets the rated list.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildCircularImageView2
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.libraries.smilerating.SmileRating
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.main_files.custom_views.TimeSheetSummaryTable
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.Constants
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Rating
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDEditText
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * Hosts the per-worker rating and pay summary flow; initArgs must run before the view is created,
 * because ViewCreated dereferences job and the lateinit listener.
 */
class TimeCardRateFragment : FormFragment() {

  private var job: Jobs_Model? = null

  private var jobId: ID.Job? = null

  /**
   * Index into workers of the worker on screen; it starts at 0 and only showNewPayRatingScreen and
   * showPreviousPayRatingScreen move it.
   */
  internal var position: Int = 0

  /**
   * The three scores are copied from the smile views just before savePayRateToList builds the
   * Rating, and are set again when a saved rating is reloaded.
   */
  private var professionalismRating: Double = 0.toDouble()

  private var qualityRating: Double = 0.toDouble()

  private lateinit var ratePayListener: RatePayActivity.RatePayListener

  private var speedRating: Double = 0.toDouble()

  /**
   * Sub-step within the current worker: 0 shows the rating panels and 1 shows the amount panels;
   * nextSteps tests it and both click handlers branch on it.
   */
  internal var steps: Int = 0

  private lateinit var timeSheetSummaryAdapter: TimeSheetRateSummaryAdapter

  /**
   * Full attendance list as passed in; getJobWorkers copies only the wanted workers from it into
   * workers.
   */
  private var workersList: List<Worker_Attendance> = ArrayList()

  /**
   * Workers to be rated, in workersList order; the Rating objects written into these entries reach
   * the listener through rateComplete.
   */
  private val workers = ArrayList<Worker_Attendance>()

  private var workerIDs: List<String> = ArrayList()

  private val selections = ArrayList<TimeSheetSelection>()

  /**
   * The adapter's backing list: it is cleared and refilled in place for each worker so that
   * notifyDataSetChanged sees the new rows, so it must never be replaced by a new list.
   */
  private val workerSelections = ArrayList<TimeSheetSelection>()

  /**
   * Only the date of each entry is read here, to decide which timesheet dates appear in the
   * totals.
   */
  private var selectedTimeSheetDatesToBePaid: List<TimeSheetSelection> = ArrayList()

  private val session = SessionManager.session()

  override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.timecard_rate_fragment, container, false)
  }

  /**
   * Order matters: the adapter needs job, workers must be filled by getJobWorkers before
   * showNewItem indexes into it, and showNewItem resets steps to 0 for the first worker.
   */
  override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
    super.ViewCreated(view, savedInstanceState)
    val appFont = AppConfig.getAppFont(myActivity() as Context)

    // Built over workerSelections itself, so later in-place refills of that list show up in the
    // summary rows.
    timeSheetSummaryAdapter = TimeSheetRateSummaryAdapter(
      activity!!.applicationContext, workerSelections,
      job!!
    )

    val editWorkerTimesheet = requireView().findViewById<ImageView>(R.id.edit_worker_timesheet)
    editWorkerTimesheet.visibility = View.GONE
    requireView().findViewById<IbuildRecyclerView>(R.id.summary).adapter = timeSheetSummaryAdapter
    requireView().findViewById<IbuildRecyclerView>(R.id.summary).setHasFixedSize(true)
    requireView().findViewById<IbuildRecyclerView>(R.id.summary).layoutManager =
      LinearLayoutManager(
        myActivity() as Context,
        RecyclerView.VERTICAL, false
      )
    requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setTypeface(appFont)
    requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setTypeface(appFont)
    requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setTypeface(appFont)

    // Back on step 1 returns to the rating panels of the same worker; on step 0 it goes to the
    // previous worker, or out of this screen from the first one.
    Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_back)) {
      if (nextSteps())
        showPreviousStep()
      else
        showPreviousPayRatingScreen()
    }
    // Next on step 0 only reveals the amounts; on step 1 it checks all three ratings, saves them
    // and advances.
    Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.btn_action_next)) {
      if (nextSteps())
        validateRatingInputSelected()
      else
        hideCurrentStep()
    }

    getJobWorkers()
    getSelectionData(workersList)
    showNewItem(position)
  }

  private fun nextSteps(): Boolean {
    return steps == 1
  }

  /**
   * Goes from step 1 to step 0 by swapping the visible panels and lowering steps.
   */
  private fun showPreviousStep() {
    requireView().findViewById<ConstraintLayout>(R.id.amounts).visibility = View.GONE
    requireView().findViewById<TimeSheetSummaryTable>(R.id.paymentSummary).visibility = View.GONE

    requireView().findViewById<ConstraintLayout>(R.id.comments).visibility = View.VISIBLE
    requireView().findViewById<LinearLayout>(R.id.rate).visibility = View.VISIBLE

    steps--
  }

  /**
   * Goes from step 0 to step 1; the smile views stay intact while hidden, so
   * validateRatingInputSelected can still read them on the next Next.
   */
  private fun hideCurrentStep() {
    requireView().findViewById<ConstraintLayout>(R.id.comments).visibility = View.GONE
    requireView().findViewById<LinearLayout>(R.id.rate).visibility = View.GONE

    requireView().findViewById<ConstraintLayout>(R.id.amounts).visibility = View.VISIBLE
    requireView().findViewById<TimeSheetSummaryTable>(R.id.paymentSummary).visibility = View.VISIBLE

    steps++
  }

  /**
   * Each ID string is parsed with toLong, so a non-numeric ID throws NumberFormatException here. A
   * worker listed twice in workersList is added twice.
   */
  private fun getJobWorkers() {
    val requiredWorkerIds = workerIDs.map { it.toLong() }.toMutableList()
    for (worker in workersList) {
      if (requiredWorkerIds.contains(worker.user_id.`val`())) workers.add(worker)
    }
  }

  /**
   * Groups the timesheets of all the given workers by date and keeps one selection per date that
   * also appears in selectedTimeSheetDatesToBePaid. For example, timesheets on dates A, A and B
   * with only A chosen give one selection for A holding two timesheets.
   */
  private fun getSelectionData(workers: List<Worker_Attendance>) {
    val allTimeSheets = ArrayList<TimeSheet>()
    if (selections.isNotEmpty()) {
      selections.clear()
    }
    for (worker in workers) {
      // Both the current timesheet, when non-null, and the past ones are gathered, so one date can
      // collect several sheets.
      worker.timeSheet?.let { allTimeSheets.add(it) }
      if (worker.pastTimeSheets.isNotEmpty()) allTimeSheets.addAll(worker.pastTimeSheets)
    }

    // keep only the dates that were chosen to be paid
    val timeSheetsPerDate = allTimeSheets.groupBy { it.date }
    for ((key, value) in timeSheetsPerDate) {
      val selectedTimesheet = TimeSheetSelection(key, false, value.toMutableList())
      val listSelections = selectedTimeSheetDatesToBePaid.groupBy { it.date }
      if (listSelections.containsKey(key)) selections.add(selectedTimesheet)
    }
  }

  /**
   * Checks quality, then speed, then professionalism; the first one still at 0 shows its own toast
   * and stops, so nothing is saved until all three have a smile.
   */
  private fun validateRatingInputSelected() {
    if (requireView().findViewById<SmileRating>(R.id.ratingViewQuality).rating == 0) {
      Utils.toast(myActivity() as Context, getString(R.string.select_a_rating_for_quality), Toast.LENGTH_LONG)
    } else if (requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).rating == 0) {
      Utils.toast(myActivity() as Context, getString(R.string.select_a_rating_for_speed), Toast.LENGTH_LONG)
    } else if (requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).rating == 0) {
      Utils.toast(
        myActivity() as Context,
        getString(R.string.select_a_rating_for_professionalism), Toast.LENGTH_LONG
      )
    } else {
      professionalismRating = requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).getRating().toDouble()
      qualityRating = requireView().findViewById<SmileRating>(R.id.ratingViewQuality).getRating().toDouble()
      speedRating = requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).getRating().toDouble()

      // The save uses position before showNewPayRatingScreen advances it, so the rating lands on
      // the worker that was rated.
      savePayRateToList(position)
      showNewPayRatingScreen()
    }
  }

  /**
   * Shows the worker at position from scratch, always starting at step 0. An empty workers list
   * returns at once and leaves the inflated layout as it is.
   */
  private fun showNewItem(position: Int) {
    if (workers.isEmpty()) return
    steps = 0

    requireView().findViewById<ConstraintLayout>(R.id.comments).visibility = View.VISIBLE
    requireView().findViewById<LinearLayout>(R.id.rate).visibility = View.VISIBLE

    requireView().findViewById<ConstraintLayout>(R.id.amounts).visibility = View.GONE
    requireView().findViewById<TimeSheetSummaryTable>(R.id.paymentSummary).visibility = View.GONE

    val worker = workers[position]
    requireView().findViewById<iBUILDTextView>(R.id.worker_name).text =
      String.format("%s %s", worker.first_name, worker.last_name)
    // The title counts from one: position 1 of three workers passes "2" and "3".
    requireView().findViewById<iBUILDTextView>(R.id.rateTitle).text =
      myActivity()!!.getString(R.string.timecard_number_out_of, (position + 1).toString(), workers.size.toString())

    if (Utils.present(worker.avatar_url)) {
      Utils.getPicasso(myActivity() as Context).load(worker.avatar_url)
        .placeholder(Constants.defaultAvatar())
        .error(Constants.defaultAvatar())
        .into(
          requireView().findViewById<IbuildCircularImageView2>
            (R.id.profile_image)
        )
    }
    val allTimeSheet = ArrayList<TimeSheet>()
    // Rebuilds this worker's rows by the same date grouping and pay-date filter as
    // getSelectionData, but only from this worker's timesheets.
    if (workerSelections.isNotEmpty()) {
      workerSelections.clear()
    }
    worker.timeSheet?.let { allTimeSheet.add(it) }
    if (worker.pastTimeSheets != null) allTimeSheet.addAll(worker.pastTimeSheets)
    val timeSheetsD = allTimeSheet.groupBy { it.date }
    for ((key, value) in timeSheetsD) {
      val timeSheetSelection = TimeSheetSelection(key, false, value.toMutableList())
      val selections = selectedTimeSheetDatesToBePaid.groupBy { it.date }
      if (selections.containsKey(key)) workerSelections.add(timeSheetSelection)
    }
    timeSheetSummaryAdapter.notifyDataSetChanged()
    // Subtotal and total amount both show the same sum of totalPay over the selected sheets.
    requireView().findViewById<TextView>(R.id.subTotal).text =
      getTotalAmountToPay(workerSelections).prettyString()
    requireView().findViewById<iBUILDTextView>(R.id.timeSheetTotalAmount).text =
      getTotalAmountToPay(workerSelections).prettyString()
    // Piecework jobs show the lot count with the unit name; other jobs show clocked hours with one
    // decimal.
    if (job?.payment_scheme == PaymentScheme.piecework) {
      requireView().findViewById<iBUILDTextView>(R.id.timeSheetTotalDays)
        .text = getString(
        R.string.args_args,
        getPieceWorksCompleted(workerSelections),
        this.job?.pieceworkUnitName
      )
      requireView().findViewById<iBUILDTextView>(R.id.hours_worked).text = getString(
        R.string.completed_args,
        this.job?.pieceworkUnitName,
        getPieceWorksCompleted(workerSelections)
      )

    } else {
      requireView().findViewById<iBUILDTextView>(R.id.timeSheetTotalDays)
        .text = myActivity()!!.getString(
        R.string.hours_total_with_string_args,
        AppConfig.format("%.1f", getTotalHoursClocked(workerSelections))
      )

      requireView().findViewById<iBUILDTextView>(R.id.hours_worked).text =
        myActivity()!!.getString(R.string.hours_clocked, AppConfig.format("%.1f", getTotalHoursClocked(workerSelections)))
    }

  }

  /**
   * Like showNewItem, but first reloads the worker's saved rating into the smiles and the comment
   * box. It does not touch steps, which is already 0 when Back leads here.
   */
  private fun showPreviousItem(position: Int) {
    val worker = workers[position]
    requireView().findViewById<iBUILDTextView>(R.id.worker_name).text =
      String.format("%s %s", worker.first_name, worker.last_name)

    // The worker's rating was set by savePayRateToList when Next moved past them, so going back
    // shows what was entered.
    val rating = worker.rating
    showRatingForPreviousItem(rating)

    requireView().findViewById<iBUILDTextView>(R.id.rateTitle).text =
      myActivity()!!.getString(R.string.workers_or_jobs_count, position + 1, workers.size)

    if (Utils.present(worker.avatar_url)) {
      Utils.getPicasso(myActivity() as Context).load(worker.avatar_url)
        .placeholder(Constants.defaultAvatar())
        .error(Constants.defaultAvatar())
        .into(requireView().findViewById<IbuildCircularImageView2>(R.id.profile_image))
    }

    val allTimeSheet = ArrayList<TimeSheet>()
    if (workerSelections.isNotEmpty()) {
      workerSelections.clear()
    }
    worker.timeSheet?.let { allTimeSheet.add(it) }
    if (worker.pastTimeSheets != null) allTimeSheet.addAll(worker.pastTimeSheets)
    val timeSheetsD = allTimeSheet.groupBy { it.date }
    for ((key, value) in timeSheetsD) {
      val timeSheetSelection = TimeSheetSelection(key, false, value.toMutableList())
      val selections = selectedTimeSheetDatesToBePaid.groupBy { it.date }
      if (selections.containsKey(key)) workerSelections.add(timeSheetSelection)
    }
    timeSheetSummaryAdapter.notifyDataSetChanged()
    requireView().findViewById<TextView>(R.id.subTotal).text = getTotalAmountToPay(workerSelections).prettyString()
    requireView().findViewById<iBUILDTextView>(R.id.timeSheetTotalAmount).text =
      getTotalAmountToPay(workerSelections).prettyString()
    if (job?.payment_scheme == PaymentScheme.piecework) {
      requireView().findViewById<iBUILDTextView>(R.id.timeSheetTotalDays)
        .text = getString(
        R.string.args_args,
        getPieceWorksCompleted(workerSelections),
        this.job?.pieceworkUnitName
      )
      requireView().findViewById<iBUILDTextView>(R.id.hours_worked).text = getString(
        R.string.completed_args,
        this.job?.pieceworkUnitName,
        getPieceWorksCompleted(workerSelections)
      )
    } else {
      // Here the hours total is passed as the Double's own text, for example 10.25, while
      // hours_worked below is formatted to one decimal.
      requireView().findViewById<iBUILDTextView>(R.id.timeSheetTotalDays)
        .text = myActivity()!!.getString(
        R.string.hours_total_with_string_args,
        getTotalHoursClocked(workerSelections).toString()
      )
      requireView().findViewById<iBUILDTextView>(R.id.hours_worked).text =
        myActivity()!!.getString(R.string.hours_clocked, AppConfig.format("%.1f", getTotalHoursClocked(workerSelections)))
    }

  }

  /**
   * Starts from zero in the session user's currency and folds in each timesheet's totalPay with
   * Utils.add over every sheet of every selection.
   */
  private fun getTotalAmountToPay(workerSelections: List<TimeSheetSelection>): CurrencyQuantity {
    val timeSheets = ArrayList<TimeSheet>()
    for (selection in workerSelections) {
      timeSheets.addAll(selection.timeSheets)
    }
    var r = CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency)
    for (timeSheet in timeSheets) {
      r = Utils.add(r, timeSheet.totalPay)
    }
    return r
  }

  /**
   * Only the first segment of each sheet is checked. When its validatedHours is set, that value
   * cut to a whole number is used (7.5 counts as 7.0); otherwise the sheet's
   * totalDurationForAllSegments is used. A sheet with no segments adds nothing, so 7.5 validated
   * plus 3.25 unvalidated gives 10.25.
   */
  private fun getTotalHoursClocked(workerSelections: List<TimeSheetSelection>): Double {
    val timeSheets = ArrayList<TimeSheet>()
    for (selection in workerSelections) {
      timeSheets.addAll(selection.timeSheets)
    }
    var r = 0.0
    for (timeSheet in timeSheets) {
      if (timeSheet.timeSheetSegments.isNotEmpty()) {
        val segment = timeSheet.timeSheetSegments[0]

        r += if (segment.validatedHours == null)
          timeSheet.totalDurationForAllSegments
        else
          segment.validatedHours!!.toInt().toDouble()
      }


    }
    return r
  }

  /**
   * Adds the first segment's numberOfLotsDelivered for each sheet, cut to a whole number, with
   * null counted as 0; for example, 2.7 and 1.0 give "3".
   */
  private fun getPieceWorksCompleted(workerSelections: List<TimeSheetSelection>): String {
    val timeSheets = ArrayList<TimeSheet>()
    for (selection in workerSelections) {
      timeSheets.addAll(selection.timeSheets)
    }
    var r = 0
    for (timeSheet in timeSheets) {
      if (timeSheet.timeSheetSegments.isNotEmpty()) {
        val segment = timeSheet.timeSheetSegments[0]
        r += (segment.numberOfLotsDelivered ?: 0.0).toInt()
      }
    }
    return r.toString()
  }

  /**
   * Builds a fresh Rating each time, so rating a worker again after going back replaces the
   * earlier scores and review.
   */
  private fun savePayRateToList(position: Int) {
    val rating = Rating()
    rating.sum_professionalism = professionalismRating
    rating.sum_quality = qualityRating
    rating.sum_speed = speedRating
    rating.review = requireView().findViewById<iBUILDEditText>(R.id.optional_comments).text.toString()
    workers[position].rating = rating
  }

  /**
   * On any worker but the last, this clears the smiles and the comment box before showing the next
   * worker. On the last, it hands the workers with their ratings to the listener and stays on this
   * screen.
   */
  private fun showNewPayRatingScreen() {
    if (position < workers.size - 1) {
      position++
      deselectRatings()
      requireView().findViewById<iBUILDEditText>(R.id.optional_comments).text =
        Editable.Factory.getInstance().newEditable("")
      showNewItem(position)
      showBackButton()
    } else {
      // The workers passed on are the filtered list, with the ratings saved into them.
      ratePayListener.rateComplete(workers)
    }
  }

  /**
   * Clears the smiles and then lets showPreviousItem refill them from the saved rating; the back
   * button is hidden once position reaches 0.
   */
  private fun showPreviousPayRatingScreen() {
    if (position > 0) {
      position--
      hideBackButton()
      deselectRatings()
      showPreviousItem(position)
    } else {
      // This runs only for Back on the first worker.
      ratePayListener.previousFragment()
    }

  }

  /**
   * Hides Back only on the first worker, where Back would otherwise leave the screen.
   */
  private fun hideBackButton() {
    if (position == 0)
      requireView().findViewById<TextView>(R.id.btn_back).visibility = View.GONE
  }

  /**
   * Back is shown again once position has moved past the first worker.
   */
  private fun showBackButton() {
    if (!requireView().findViewById<TextView>(R.id.btn_back).isShown)
      requireView().findViewById<TextView>(R.id.btn_back).visibility = View.VISIBLE

  }

  /**
   * Only the values 0.0 to 5.0 are mapped. Any other value leaves both the smile and the stored
   * field unchanged. The review is restored only when it is non-empty; otherwise the comment box
   * keeps its current text.
   */
  private fun showRatingForPreviousItem(rating: Rating) {
    // A saved score n selects smile index n - 1, and 0 selects -1, the same no-selection value
    // deselectRatings uses. For example, a stored quality of 3.0 selects index 2 and sets
    // qualityRating back to 3.0.
    if (rating.sum_quality == 0.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(-1)
      qualityRating = 0.0
    } else if (rating.sum_quality == 1.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(0)
      qualityRating = 1.0
    } else if (rating.sum_quality == 2.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(1)
      qualityRating = 2.0
    } else if (rating.sum_quality == 3.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(2)
      qualityRating = 3.0
    } else if (rating.sum_quality == 4.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(3)
      qualityRating = 4.0
    } else if (rating.sum_quality == 5.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(4)
      qualityRating = 5.0
    }

    if (rating.sum_speed == 0.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(-1)
      speedRating = 0.0
    } else if (rating.sum_speed == 1.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(0)
      speedRating = 1.0
    } else if (rating.sum_speed == 2.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(1)
      speedRating = 2.0
    } else if (rating.sum_speed == 3.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(2)
      speedRating = 3.0
    } else if (rating.sum_speed == 4.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(3)
      speedRating = 4.0
    } else if (rating.sum_speed == 5.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(4)
      speedRating = 5.0
    }

    if (rating.sum_professionalism == 0.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(-1)
      professionalismRating = 0.0
    } else if (rating.sum_professionalism == 1.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(0)
      professionalismRating = 1.0
    } else if (rating.sum_professionalism == 2.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(1)
      professionalismRating = 2.0
    } else if (rating.sum_professionalism == 3.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(2)
      professionalismRating = 3.0
    } else if (rating.sum_professionalism == 4.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(3)
      professionalismRating = 4.0
    } else if (rating.sum_professionalism == 5.0) {
      requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(4)
      professionalismRating = 5.0
    }

    if (!rating.review.isNullOrEmpty())
      requireView().findViewById<iBUILDEditText>(R.id.optional_comments).text =
        Editable.Factory.getInstance().newEditable(rating.review)

  }

  /**
   * Index -1 leaves each smile bar with no face chosen; validateRatingInputSelected then blocks
   * Next until a face is picked again.
   */
  private fun deselectRatings() {
    requireView().findViewById<SmileRating>(R.id.ratingViewQuality).setSelectedSmile(-1)
    requireView().findViewById<SmileRating>(R.id.ratingViewProfessionalism).setSelectedSmile(-1)
    requireView().findViewById<SmileRating>(R.id.ratingViewSpeed).setSelectedSmile(-1)
  }

  /**
   * These values live only in fields set here, not in the fragment's arguments Bundle. The lists
   * are kept by reference, not copied.
   */
  fun initArgs(
    jobId: ID.Job, jobsModel: Jobs_Model,
    workers: List<Worker_Attendance>, workerIDs: List<String>,
    selectedTimeSheetDatesToBePaid: List<TimeSheetSelection>, ratePayListener: RatePayActivity.RatePayListener
  ) {
    this.jobId = jobId
    job = jobsModel
    this.ratePayListener = ratePayListener
    workersList = workers
    this.workerIDs = workerIDs
    this.selectedTimeSheetDatesToBePaid = selectedTimeSheetDatesToBePaid
  }

  companion object {
    /**
     * A null jobId makes the !! throw before any fragment is returned, even though the parameter
     * type accepts null.
     */
    fun newInstance(
      jobId: ID.Job?,
      jobsModel: Jobs_Model,
      workers: List<Worker_Attendance>,
      workerIDs: List<String>,
      selectedTimeSheetDatesToBePaid: List<TimeSheetSelection>,
      ratePayListener: RatePayActivity.RatePayListener
    ): TimeCardRateFragment {
      val r = TimeCardRateFragment()
      r.initArgs(jobId!!,
        jobsModel,
        workers,
        workerIDs,
        selectedTimeSheetDatesToBePaid,
        ratePayListener)

      return r
    }
  }
}
