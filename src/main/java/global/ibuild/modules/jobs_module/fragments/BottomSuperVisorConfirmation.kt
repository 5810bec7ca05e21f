/*
 * Shows a bottom-sheet prompt that asks the user to confirm assigning a worker as supervisor of a
 * job, or removing them. newInstance calls initItems, which stores the worker, the job, their
 * display names, a listener and an assign/remove flag before the sheet is shown. onViewCreated
 * uses that flag to choose the title and message. It also wires the confirm button to dismiss the
 * sheet and then call either confirmed or confirmedRemoveSuperVisor on the listener; go back only
 * dismisses. onCreateDialog makes the sheet hideable and collapsed once shown, and on newer
 * devices gives it a white navigation-bar background.
 */
package global.ibuild.modules.jobs_module.fragments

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
import android.view.Window

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView

class BottomSuperVisorConfirmation : BottomSheetDialogFragment() {
    private lateinit var dialog: BottomSheetDialog
    /**
     * Assigned only inside the show listener, so reading it before the dialog is first shown
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var behavior: BottomSheetBehavior<*>
    /**
     * These lateinit fields are filled only by initItems, and onViewCreated and the confirm click
     * read them, so initItems must run before the view is created.
     */
    private lateinit var workerName: String
    private lateinit var jobName: String
    private lateinit var job: Jobs_Model
    private lateinit var worker: Worker_Attendance
    /**
     * True means assign and false means remove; it stays true unless initItems passes false.
     */
    private var assignOrRemove: Boolean = true
    private lateinit var listener: JobListingFragment.ConfirmationListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what initItems set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs after the sheet is shown, when the Material container view design_bottom_sheet
        // exists; the !! throws if that id is not found.
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheetInternal = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bottomSheetInternal!!)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // The white navigation-bar layer is applied only on API 27 (O_MR1) and later; older
        // devices keep the default window background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.assign_supervisor_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The same two format arguments, workerName then jobName, fill whichever confirmation
        // string the flag selects.
        if (assignOrRemove){
            requireView().findViewById<iBUILDTextView>(R.id.title).text = activity!!.getString(R.string.assign_supervisor_confirmation)
             requireView().findViewById<iBUILDTextView>(R.id.confirmation_message).text = activity!!.getString(R.string.assign_supervisor_confirmation_title, workerName, jobName)
        } else {
           requireView().findViewById<iBUILDTextView>(R.id.title).text = activity!!.getString(R.string.remove_supervisor_confirmation)
            requireView().findViewById<iBUILDTextView>(R.id.confirmation_message).text =  activity!!.getString(R.string.remove_supervisor_confirmation_title, workerName, jobName)
        }

         // Dismisses first, then hands the same job and worker objects given to initItems to the
         // listener method that matches the flag.
         Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.confirm), View.OnClickListener {
                dismiss()
                if (assignOrRemove) {
                    listener.confirmed(job, worker)
                } else {
                    listener.confirmedRemoveSuperVisor(job, worker)
                }
        })
         Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.go_back), View.OnClickListener {
                dismiss()
        })
    }

    /**
     * Values are held only in fields and not in the arguments bundle, which is why onCreate closes
     * a restored sheet.
     */
    fun initItems(assignOrRemoveStatus: Boolean, workerNames: String, jobTitle: String ,job: Jobs_Model, worker: Worker_Attendance, listener: JobListingFragment.ConfirmationListener){
        this.workerName = workerNames
        this.jobName = jobTitle
        this.listener = listener
        this.job = job
        this.worker = worker
        this.assignOrRemove = assignOrRemoveStatus
    }

    companion object {

        /**
         * Returns a sheet with all initItems fields set, ready to show.
         */
        fun newInstance(assignOrRemoveStatus: Boolean, workerNames: String, jobTitle: String ,job: Jobs_Model, worker: Worker_Attendance, listener: JobListingFragment.ConfirmationListener): BottomSuperVisorConfirmation {
            val bottomSheetFragment = BottomSuperVisorConfirmation()
            bottomSheetFragment.initItems(assignOrRemoveStatus, workerNames, jobTitle, job,  worker, listener)
            return bottomSheetFragment
        }
    }

    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window : Window? = dialog.window
        if (window!=null) {
            // The display height in pixels becomes the top inset of the white layer.
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)

            // No colour is set on this first layer, so it does not paint over the window area.
            val dimDrawable = GradientDrawable()

            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

            // Push the white layer below the screen height so it only shows behind the navigation bar
            val windowBackground = LayerDrawable(layers)
            // For example, with heightPixels 1920 the white layer starts 1920 px below the window
            // top, so only the part past the display height is painted white.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }
}
