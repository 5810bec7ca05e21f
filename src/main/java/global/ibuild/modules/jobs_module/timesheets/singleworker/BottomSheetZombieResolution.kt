/*
 * Shows a bottom sheet that asks for a clock-out time and then clocks the time sheet out through a
 * listener set by newInstance. Tapping the time button asks the listener to pick a time, and the
 * caller reports the choice back through changeSelectedTime, which puts it on the button's text
 * and tag. The clock-out button calls through only once that tag is set, and otherwise shows a
 * toast. A restored sheet closes itself, because the listener is not saved.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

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
import android.widget.Button

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton

import java.util.Date

class BottomSheetZombieResolution : BottomSheetDialogFragment() {

    private lateinit var dialog: BottomSheetDialog
    private var time: String? = null
    private lateinit var selectedTime: Date
    private lateinit var mListener: ZombieResolutionInterface
    private lateinit var behavior: BottomSheetBehavior<View>


    /**
     * Must run before any tap, since mListener is lateinit and either button would throw without
     * it.
     */
    fun initItems(mListener: ZombieResolutionInterface) {
        this.mListener = mListener
    }

    /**
     * Uses requireView, so this only works while the sheet's view exists. The Date stored as the
     * tag is what the clock-out check tests.
     */
    fun changeSelectedTime(time: String, selectedDate: Date) {
        this.time = time
        this.selectedTime = selectedDate
        (requireView().findViewById<View>(R.id.timePicker) as iBUILDButton).text = time
        (requireView().findViewById<View>(R.id.timePicker) as iBUILDButton).tag = selectedTime
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        // The sheet view is looked up only once the dialog is shown, so the behavior is fetched
        // here. The sheet opens collapsed but can be swiped away.
        dialog.setOnShowListener { di ->
            val bottomSheetDialog = di as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.isHideable = true
            behavior.state =
                BottomSheetBehavior.STATE_COLLAPSED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.past_timesheet_zombies, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Utils.setOnClickListener((requireView().findViewById<View>(R.id.timePicker) as iBUILDButton)) {
            mListener.setClockOutTime()
        }
        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.btn_clockout)) {
            // A null tag means changeSelectedTime has not run for this view yet.
            if ((requireView().findViewById<View>(R.id.timePicker) as iBUILDButton).getTag() == null) {
                Utils.toast(activity, getString(R.string.please_set_time_to_clock_out))
            } else {
                mListener.clockOutTimeSheet()
            }
        }
    }

    /**
     * Stacks two layers as the window background: a drawable with no fill over the whole window,
     * and a white rectangle whose top is pushed down by the display height. The white therefore
     * shows only from the bottom edge of the display downward, behind the navigation bar.
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val dm = DisplayMetrics()
            val windowManager = window.windowManager
            windowManager.defaultDisplay.getMetrics(dm)

            val dimDrawable = GradientDrawable()

            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

            val windowBackground = LayerDrawable(layers)
            windowBackground.setLayerInsetTop(1, dm.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }

    companion object {
        /**
         * The listener is kept in a field, not in arguments, which is why onCreate closes a
         * recreated instance.
         */
        fun newInstance(zombieListener: ZombieResolutionInterface): BottomSheetZombieResolution {
            val rateDialog = BottomSheetZombieResolution()

            rateDialog.initItems(zombieListener)
            return rateDialog
        }
    }
}
