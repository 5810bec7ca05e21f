/*
 * Shows a bottom sheet where the user confirms one value for a job's timesheet: hours for
 * time-based schemes, lots delivered for piecework, or a completion status for lumpsum.
 * newInstance stores the job, worker count, piecework units and listener, and onViewCreated builds
 * the title and starting value from the job's worker attendance. The plus and minus buttons then
 * change that value, and submit passes the shown text and the edited flag to the listener. The
 * behavior field is set only when the dialog is first shown, so changeBahaviour must not run
 * before that.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.libraries.enums.LumpsumJobStatus
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.timesheets_module.ui.models.Piecework

/**
 * All job data is held in plain fields set by newInstance and not in fragment arguments, so it is
 * present only on a sheet created through newInstance.
 */
class BottomSheetValidateTimeSheet : BottomSheetDialogFragment() {

    private lateinit var dialog: BottomSheetDialog

    private lateinit var callback : ValidatedTimeListener
    private lateinit var job : Jobs_Model
    internal var numberOfWorkers : Int = 0
    private var pieceworkUnits: List<Piecework> = mutableListOf()
    /**
     * Becomes true on any plus or minus step for hourly, piecework and daily jobs. For lumpsum it
     * becomes true only when a step lands on completed. Nothing in this class resets it to false.
     */
    private var edited: Boolean = false

    /**
     * Assigned inside the show listener, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    /**
     * Hides the sheet only when it is fully expanded. A collapsed or dragging sheet is left as it
     * is.
     */
    fun changeBahaviour(){
        if (behavior.state == BottomSheetBehavior.STATE_EXPANDED){
            behavior.state = BottomSheetBehavior.STATE_HIDDEN
        }
    }

    /**
     * Called only from newInstance, before the fragment is attached. No view or context is needed
     * here.
     */
    private fun initParams(job: Jobs_Model, numberOfWorkers : Int, pieceworkUnits: List<Piecework>, call : ValidatedTimeListener) {
        this.numberOfWorkers = numberOfWorkers
        this.callback = call
        this.job = job
        this.pieceworkUnits = pieceworkUnits
    }

    companion object {
        /**
         * Use this instead of the constructor, because a plain BottomSheetValidateTimeSheet()
         * leaves job and callback uninitialized and onViewCreated would throw.
         */
        fun newInstance(job: Jobs_Model, numberOfWorkers: Int, pieceWorks: List<Piecework>, mCallback: ValidatedTimeListener) : BottomSheetValidateTimeSheet {
            val bottomSheetValidateTimeSheet = BottomSheetValidateTimeSheet()
            bottomSheetValidateTimeSheet.initParams(job, numberOfWorkers, pieceWorks, mCallback)
            return bottomSheetValidateTimeSheet
        }
    }
    /**
     * Cancel dismisses the sheet before notifying. Confirm sends the value text exactly as
     * displayed and leaves closing the sheet to the listener.
     */
    interface ValidatedTimeListener {
        fun onValidatedTimeCancelled()
        fun onValidatedTimeConfirmed(validated : String, edited: Boolean)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet container only exists once the dialog is showing, which is why the behavior is
        // looked up here and not in onCreateDialog.
        dialog.setOnShowListener {
            val d = it as BottomSheetDialog
            val bottomSheet = d.findViewById<View>(global.ibuild.R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bottomSheet!!)
            // Hideable is required so that changeBahaviour can move the sheet to STATE_HIDDEN.
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED

        }
        // Applies the white navigation bar background only on API 27 (O_MR1) and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<iBUILDTextView>(R.id.validate_title).text = getSchemeTitle()

        // Lumpsum values cycle through three statuses instead of counting, so the arrows become
        // chevrons.
        if (job.payment_scheme === PaymentScheme.lumpsum){
            requireView().findViewById<ImageButton>(R.id.plus).setImageResource(R.drawable.ic_chevron_right)
            requireView().findViewById<ImageButton>(R.id.minus).setImageResource(R.drawable.ic_chevron_left)
        }

        // Must run after inflation, because initValue writes into the value and valueStatus views
        // of this layout.
        initValue()

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.cancel), object : View.OnClickListener {
            override fun onClick(view: View?) {
                dismiss()
                callback.onValidatedTimeCancelled()
            }
        })

        // The text is not parsed here. An untouched hourly sheet sends something like "7.500",
        // while a stepped one sends a whole number such as "8".
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.submit_validated_time), object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback.onValidatedTimeConfirmed(requireView().findViewById<TextView>(R.id.value).text.toString() , edited)
            }
        })

        Utils.setOnClickListener(requireView().findViewById<ImageButton>(R.id.minus), object : View.OnClickListener {
            override fun onClick(view: View?) {
                decrement()
            }
        })

        Utils.setOnClickListener(requireView().findViewById<ImageButton>(R.id.plus), object : View.OnClickListener {
            override fun onClick(view: View?) {
                increment()
            }
        })

    }

    /**
     * Weekly and monthly jobs match neither branch, so the plus button changes nothing for them.
     * For lumpsum it cycles not started, then in progress, then completed, then back to not
     * started. Text matching none of the three strings is left unchanged.
     */
    private fun increment() {
        if (job.payment_scheme == PaymentScheme.hourly || job.payment_scheme == PaymentScheme.piecework || job.payment_scheme == PaymentScheme.daily) {
            var number = 0.0
            if (requireView().findViewById<TextView>(R.id.value).text.toString().isNotEmpty()) {
                number = Utils.toDouble(requireView().findViewById<TextView>(R.id.value).text.toString())
            }
            // The current value is truncated before adding, so "7.500" becomes 7 and then "8", and
            // the fraction is lost on the first step.
            val text = (number.toInt() + 1).toString()
            requireView().findViewById<TextView>(R.id.value).text = text
            edited = true
        }
        if (job.payment_scheme == PaymentScheme.lumpsum) {
            if (requireView().findViewById<TextView>(R.id.value).text.toString().contentEquals(getString(R.string.completed))) {
                requireView().findViewById<TextView>(R.id.value).text = getString(R.string.not_started)
            } else if (requireView().findViewById<TextView>(R.id.value).text.toString().contentEquals(getString(R.string.job_application_status_in_progress_upper))) {
                requireView().findViewById<TextView>(R.id.value).text = getString(R.string.completed)
                edited = true
            } else if (requireView().findViewById<TextView>(R.id.value).text.toString().contentEquals(getString(R.string.not_started))) {
                requireView().findViewById<TextView>(R.id.value).text = getString(R.string.job_application_status_in_progress_upper)
            }
        }
    }

    /**
     * This mirrors increment. Numeric schemes step down, and lumpsum cycles backwards: completed,
     * then in progress, then not started, then around to completed.
     */
    private fun decrement() {
        if (job.payment_scheme == PaymentScheme.hourly || job.payment_scheme == PaymentScheme.piecework || job.payment_scheme == PaymentScheme.daily) {
            var number = 0.0
            if (requireView().findViewById<TextView>(R.id.value).text.toString().isNotEmpty()) {
                number = Utils.toDouble(requireView().findViewById<TextView>(R.id.value).text.toString())
            }
            // Never go below zero
            val current = number.toInt()
            // For example, "0.750" truncates to 0 and stays "0", yet edited is still set to true
            // below.
            val text = (if (current != 0) current - 1 else current).toString()
            requireView().findViewById<TextView>(R.id.value).text = text
            edited = true
        }
        if (job.payment_scheme == PaymentScheme.lumpsum) {
            if (requireView().findViewById<TextView>(R.id.value).text.toString().contentEquals(getString(R.string.completed))) {
                requireView().findViewById<TextView>(R.id.value).text = getString(R.string.job_application_status_in_progress_upper)
            } else if (requireView().findViewById<TextView>(R.id.value).text.toString().contentEquals(getString(R.string.job_application_status_in_progress_upper))) {
                requireView().findViewById<TextView>(R.id.value).text = getString(R.string.not_started)
            } else if (requireView().findViewById<TextView>(R.id.value).text.toString().contentEquals(getString(R.string.not_started))) {
                requireView().findViewById<TextView>(R.id.value).text = getString(R.string.completed)
                edited = true;
            }
        }
    }

    private fun getSchemeTitle() : String {

        // Only lumpsum and piecework get their own titles. Hourly falls to the else branch and
        // shares the time-worked title with daily, weekly and monthly.
        return when (job.payment_scheme) {
            PaymentScheme.daily -> getString(R.string.please_validate_time_worked)
            PaymentScheme.weekly -> getString(R.string.please_validate_time_worked)
            PaymentScheme.monthly -> getString(R.string.please_validate_time_worked)
            PaymentScheme.lumpsum -> getString(R.string.please_validate_lumpsum_status)
            PaymentScheme.piecework -> getString(R.string.please_validate_units_delivered)
            else -> getString(R.string.please_validate_time_worked)
        }
    }

    /**
     * Does a linear scan of pieceworkUnits and returns the name of the first unit whose id
     * matches. When the list is empty or has no match, it returns the generic lots-delivered
     * label.
     */
    private fun getPieceWorkName (pieceWorkUnitNameID:  ID.PieceworkUnit): String {

        var pieceWorkUnitName: String = getString(R.string.lots_delivered)

        for (PieceworkUnitNmaeID in pieceworkUnits ) {
            if (PieceworkUnitNmaeID.id == pieceWorkUnitNameID){
                pieceWorkUnitName = PieceworkUnitNmaeID.name
                break
            }
        }
        return pieceWorkUnitName
    }

    private fun initValue() {
        // The else branch covers hourly, daily, weekly and monthly jobs, so all of them start from
        // the largest hours value.
        val value : String? = when (job.payment_scheme) {
            PaymentScheme.lumpsum -> getUpperBoundStatusLumpums()
            PaymentScheme.piecework -> getUpperBoundLotsDelivered()
            else -> getUpperBoundHoursForWorkers()
        }

        requireView().findViewById<TextView>(R.id.value).text = value
    }
    
    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_validate_timesheet, container, false)
    }

    /**
     * On a screen 1920 pixels tall, the white layer's top inset is 1920, so that layer starts at
     * the bottom edge of the display, where the navigation bar sits. The top layer is a
     * GradientDrawable with no color set, so it paints nothing.
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)
            // Empty top layer plus a white layer pushed below the screen height, behind the navigation bar
            val dimDrawable = GradientDrawable()
            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)
            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)
            val windowBackground = LayerDrawable(layers)
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)
            window.setBackgroundDrawable(windowBackground)
        }
    }

    /**
     * Returns the largest hours_today of any worker, not a sum. For example, workers at 6.0 and
     * 7.5 give 7.5, formatted with a three-decimal pattern. An empty attendance list leaves 0.0.
     */
    private fun getUpperBoundHoursForWorkers(): String? {
        var hoursWorked = 0.0
        // Shows the hours label beside the value. Lumpsum never reaches this, so its label stays
        // as the layout defines it.
        requireView().findViewById<TextView>(R.id.valueStatus).visibility=View.VISIBLE
        requireView().findViewById<TextView>(R.id.valueStatus).text=getString(R.string.hours)

        for (attendance in job.workerAttendanceList){
            if (attendance.hours_today > hoursWorked){
                hoursWorked = attendance.hours_today
            }
        }

        return AppConfig.format("%.3f", hoursWorked)
    }

    /**
     * Returns the largest lot count found in the first timesheet segment of each worker. Workers
     * with no timesheet, no segments or a null count are skipped. For example, counts 3, null and
     * 5 give "5", and no usable counts give "0".
     */
    private fun getUpperBoundLotsDelivered(): String? {
        var lotsDelivered = 0
        requireView().findViewById<TextView>(R.id.valueStatus).visibility=View.VISIBLE
        var pieceworkUnitName: String = getString(R.string.lots_delivered)
        // Without a piecework unit id, the generic lots-delivered label stays in place.
        if (job.piecework_unit_id != null) {
            pieceworkUnitName = getPieceWorkName(job.piecework_unit_id)
        }
        requireView().findViewById<TextView>(R.id.valueStatus).text = pieceworkUnitName

        for (attendance in job.workerAttendanceList){
            if (attendance.timeSheet != null && attendance.timeSheet.timeSheetSegments != null && (attendance.timeSheet.timeSheetSegments[0] as TimeSheetSegment).numberOfLotsDelivered != null){
                val timesheet: TimeSheetSegment =  attendance.timeSheet.timeSheetSegments[0] as  TimeSheetSegment
                val lotsDeliveredByWorker = timesheet.numberOfLotsDelivered
                // toInt truncates, so a count of 4.9 would compare as 4.
                if (lotsDeliveredByWorker!!.toInt() > lotsDelivered) {
                    lotsDelivered = lotsDeliveredByWorker.toInt()
                }
            }
        }

        return lotsDelivered.toString()
    }

    /**
     * Sorts each worker's first-segment status into three lists. Only the emptiness of each list
     * is used afterwards, never its contents or size.
     */
    private fun getUpperBoundStatusLumpums():String?{
        var status = ""

        val notStartedLumpsumJobStatus: MutableList<LumpsumJobStatus> = ArrayList()
        val partialWorkLumpsumJobStatus: MutableList<LumpsumJobStatus> = ArrayList()
        val completeLumpsumJobStatus: MutableList<LumpsumJobStatus> = ArrayList()
        for (attendance in job.workerAttendanceList){
            if (attendance.timeSheet != null && attendance.timeSheet.timeSheetSegments != null && (attendance.timeSheet.timeSheetSegments[0] as TimeSheetSegment).lumpsumWorkCompletionStatus != null){
                when (((attendance.timeSheet.timeSheetSegments[0]) as TimeSheetSegment).lumpsumWorkCompletionStatus) {
                        LumpsumJobStatus.not_started ->
                            notStartedLumpsumJobStatus.add(LumpsumJobStatus.not_started)
                        LumpsumJobStatus.in_progress ->
                            partialWorkLumpsumJobStatus.add(LumpsumJobStatus.in_progress)
                        else ->
                            completeLumpsumJobStatus.add(LumpsumJobStatus.completed)
                    }
            }
        }

        // The furthest status wins. One completed worker makes the result completed, whatever the
        // others report. For example, not_started plus in_progress gives in progress. When no
        // worker has a status at all, the result falls to not started.
        if (completeLumpsumJobStatus.isEmpty()) {
            if (partialWorkLumpsumJobStatus.isEmpty()) {
                status = getString(R.string.not_started)
            } else {
                status = getString(R.string.job_application_status_in_progress_upper)
            }
        } else {
            status = getString(R.string.completed)
        }

        return status

    }
}
