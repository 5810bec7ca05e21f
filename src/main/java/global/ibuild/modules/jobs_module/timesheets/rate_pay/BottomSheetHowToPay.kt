package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.app.Dialog
import android.content.DialogInterface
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
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import global.ibuild.R
import global.ibuild.modules.shared_files.IbuildImageView
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.iBUILDToggleButton

/**
 * A bottom sheet dialog fragment for selecting the payment method to be used for workers.
 * It allows the user to select whether to pay workers individually or by job.
 */
class BottomSheetHowToPay : BottomSheetDialogFragment() {

    /**
     * The behavior for the bottom sheet.
     */
    private lateinit var behavior: BottomSheetBehavior<View>

    /**
     * The dialog for the bottom sheet.
     */
    private lateinit var dialog: BottomSheetDialog

    /**
     * The callback notified of the chosen payment method.
     */
    private lateinit var payRateOption: PayRateOption

    /**
     * Initializes the payment method callback.
     *
     * @param payRateOption The callback notified when paying 'individually' or 'by job' is chosen.
     */
    private fun initArgs(payRateOption: PayRateOption) {
        // The callback lives only in this field and not in the fragment arguments, so it is set
        // solely through newInstance. Choosing an option before it is set throws, as reading an
        // unset lateinit property does.
        this.payRateOption = payRateOption
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    /**
     * Creates the dialog for the bottom sheet.
     *
     * @param savedInstanceState The saved instance state bundle.
     * @return The dialog for the bottom sheet.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // BottomSheetDialogFragment builds a BottomSheetDialog, which makes this cast hold and
        // gives access to the sheet behavior.
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet container is looked up when the dialog shows, once its content is in place.
        // The !! below throws if the design_bottom_sheet view is not found.
        dialog.setOnShowListener { dialog: DialogInterface ->
            val bottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bottomSheet!!)
            // Hideable lets a downward swipe dismiss the sheet. Starting collapsed opens it at its
            // peek height rather than fully expanded.
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // The white navigation bar background is applied only on API 27 (O_MR1) and above. Older
        // versions keep the default window background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setWhiteNavigationBar(dialog)
        }
        return dialog
    }

    /**
     * Creates the view for the bottom sheet.
     *
     * @param inflater The layout inflater to use for the view.
     * @param container The container for the view.
     * @param savedInstanceState The saved instance state bundle.
     * @return The view for the bottom sheet.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pay_workers_start, container, false)
    }

    /**
     * This method is called immediately after the onCreateView() method is executed.
     * In this method, we define the behaviour of our views and set the initial state of our UI.
     * @param view - This is the view returned by onCreateView()
     * @param savedInstanceState - This is a reference to any saved state
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the 'individually' toggle button to be checked initially
        requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked = true

        // Clicking 'individually' swaps the checked state between it and the 'by_job' toggle button
        Utils.setOnClickListener(requireView().findViewById<iBUILDToggleButton>(R.id.individually)) {
            // Both branches leave exactly one of the two options checked, so startPayRate fires
            // exactly one callback and one dismiss.
            if (requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked) {
                requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked = false
                requireView().findViewById<iBUILDToggleButton>(R.id.by_job).isChecked = true
            } else {
                requireView().findViewById<iBUILDToggleButton>(R.id.by_job).isChecked = false
                requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked = true
            }
        }

        // Clicking 'by_job' swaps the checked state between it and the 'individually' toggle button
        Utils.setOnClickListener(requireView().findViewById<iBUILDToggleButton>(R.id.by_job)) {
            // This mirrors the 'individually' handler, so a click on either button leaves exactly
            // one option checked.
            if (requireView().findViewById<iBUILDToggleButton>(R.id.by_job).isChecked) {
                requireView().findViewById<iBUILDToggleButton>(R.id.by_job).isChecked = false
                requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked = true
            } else {
                requireView().findViewById<iBUILDToggleButton>(R.id.by_job).isChecked = true
                requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked = false
            }
        }

        // Set the 'next' button to start the payment rate
        Utils.setOnClickListener(requireView().findViewById<iBUILDTextView>(R.id.next)) {
            // 'next' and 'nextScreen' run the same action, so either control confirms the choice.
            startPayRate()
        }

        // Set the 'nextScreen' button to start the payment rate
        Utils.setOnClickListener(requireView().findViewById<IbuildImageView>(R.id.nextScreen)) {
            startPayRate()
        }
    }

    /**
     * This method is used to determine the user's preference for how they wish to rate workers,
     * either by job or individually. It then calls the appropriate method to start the payment process.
     */
    private fun startPayRate() {

        // Check if the "by_job" option is selected
        if (requireView().findViewById<iBUILDToggleButton>(R.id.by_job).isChecked) {

            // Trigger the method to rate and pay workers by job
            triggerPayRateByJob()
            // Dismiss the dialog
            dismiss()
        }
        // Check if the "individually" option is selected
        if (requireView().findViewById<iBUILDToggleButton>(R.id.individually).isChecked) {
            // Trigger the method to rate and pay workers individually
            triggerPayRateIndividually()
            // Dismiss the dialog
            dismiss()
        }
    }

    /**
     * Triggers the method to rate and pay workers individually.
     */
    private fun triggerPayRateIndividually() {
        // Call the 'individually' method of the payRateOption interface
        payRateOption.individually()
    }

    /**
     * Triggers the method to rate and pay workers by job.
     */
    private fun triggerPayRateByJob() {
        // Call the 'group' method of the payRateOption interface
        payRateOption.group()
    }

    /**
     * This function sets the navigation bar of the dialog to be white.
     * This is done by creating a gradient drawable and setting it as the background drawable of the window.
     *
     * @param dialog - the dialog to set the navigation bar
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val metrics = DisplayMetrics()
            // These metrics supply the display height in pixels, which is used below as the top
            // inset of the white layer.
            window.windowManager.defaultDisplay.getMetrics(metrics)
            // This layer has no color set, so it draws nothing and leaves the area above the inset
            // to the normal dialog dim.
            val dimDrawable = GradientDrawable()
            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)
            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)
            val windowBackground = LayerDrawable(layers)
            // The white layer is inset from the top by the full display height, so it covers only
            // what lies below that height. For example, with heightPixels of 2000 the white starts
            // at y = 2000.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)
            window.setBackgroundDrawable(windowBackground)
        }
    }

    companion object {
        /**
         * Creates a new instance of the BottomSheetHowToPay class.
         *
         * @param payRateOption - the option for pay rate
         * @return a new instance of BottomSheetHowToPay
         */
        fun newInstance(payRateOption: PayRateOption): BottomSheetHowToPay {
            // Creating the sheet here is what wires the callback. Constructing it with the
            // no-argument constructor alone leaves the callback unset.
            val bottomSheetHowToPay = BottomSheetHowToPay()
            bottomSheetHowToPay.initArgs(payRateOption)
            return bottomSheetHowToPay
        }
    }
}
