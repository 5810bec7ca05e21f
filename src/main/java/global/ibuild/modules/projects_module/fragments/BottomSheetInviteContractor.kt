/*
 * Runs a bottom-sheet flow for inviting a contractor, showing a list of step fragments one at a
 * time in the sheet's container. The first step checks availability for the given business and
 * quotation request. The second is a wallet PIN step whose confirmation text names the business
 * and a 500 amount formatted for the session's currency. Each step gets this sheet as its
 * SheetListener and calls goNext, addNextStep, onSuccess or cancel on it. goNext carries each
 * step's result Bundle into the next step's arguments, and from the last step it runs the pay
 * callback and closes the sheet.
 */
package global.ibuild.modules.projects_module.fragments

import android.app.Dialog
import android.app.ProgressDialog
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
import android.widget.ProgressBar


import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.payments_module.fragments.steps.SheetListener
import global.ibuild.modules.payments_module.fragments.steps.WalletPinFragment
import global.ibuild.modules.payments_module.fragments.steps.WalletSheetFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class BottomSheetInviteContractor : BottomSheetDialogFragment(), SheetListener {
    companion object {
        /**
         * Only the business name goes into the arguments Bundle; the business, quotation request
         * and both callbacks are kept in fields, which is why the restore case in onCreate cannot
         * rebuild them.
         */
        fun newInstance(
            businesName: String?,
            business: ID.Business?,
            quotationRequest: ID.QuotationRequest?,
            onPay: () -> Unit,
            onSuccessCallback: () -> Unit
        ): BottomSheetInviteContractor {
            return BottomSheetInviteContractor().apply {
                arguments = Bundle().apply {
                    putString("business", businesName)
                }
                businessID = business
                quoteRequestId = quotationRequest
                onSuccess = onSuccessCallback
                onPayRequest = onPay
            }
        }
    }

    private lateinit var dialog: BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<View>
    private lateinit var steps: MutableList<WalletSheetFragment>
    /**
     * Position in steps of the fragment currently shown, starting at 0 for the availability step.
     */
    private var index: Int = 0
    private val session = SessionManager.session()
    private val TAG = javaClass.simpleName
    val diag by lazy {
        ProgressDialog(
            activity
        )
    }

    var businessID: ID.Business? = null
    var quoteRequestId: ID.QuotationRequest? = null
    private var onSuccess: (() -> Unit)? = null
    private var onPayRequest: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost the IDs and callbacks
        // newInstance set, so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        this.dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // behavior is assigned only here, once the dialog is shown, and cancel reads it.
        this.dialog.setOnShowListener { dia: DialogInterface ->
            val sheetDialog = dia as BottomSheetDialog
            val bottomSheetInternal = sheetDialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )!!
            behavior = BottomSheetBehavior.from(bottomSheetInternal)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        // O_MR1 is API 27; below it the window background is left untouched.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            this.setWhiteNavigationBar(this.dialog)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottomsheet_invite_contractor, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The steps are built from the fields set by newInstance; a null businessID or
        // quoteRequestId is handed on as null to the availability step.
        steps = mutableListOf(
            AvailabilityFragment.newInstance(businessID, quoteRequestId),
            WalletPinFragment.newInstance(
                BottomSheetWallet.Action.AVAILABILITY,
                getString(R.string.invite_contractos),
                getString(
                    R.string.invite_contractor_confirmation,
                    arguments?.getString("business") ?: "",
                    Utils.getCurrencyQuantity(
                        BigDecimal.valueOf(500.0),
                        session,
                        500.0
                    ).prettyString()
                )
            )
        )

        // Showing steps[0] matches the initial index of 0.
        switchFragment(steps[0])
    }

    private fun switchFragment(frag: WalletSheetFragment) {
        frag.setListener(this)
        childFragmentManager.beginTransaction().replace(R.id.container, frag).commit()
    }

    /**
     * Trace: with two steps and index 0, a call moves index to 1 and shows the PIN step; the next
     * call finds index 1 equal to size minus 1 and performs the transaction. Any other index does
     * nothing.
     */
    override fun goNext(args: Bundle?) {
        Utils.LogE(TAG, "Index: $index, Steps: ${steps.size}")
        if (index < steps.size - 1) {
            index++
            val frag = steps[index]
            // If the next step already has arguments, args are merged in and same-named keys are
            // overwritten; if it has none, args becomes its Bundle; null args leave it unchanged.
            if (frag.arguments != null && args != null) {
                frag.arguments?.putAll(args)
            } else if (args != null) {
                frag.arguments = args
            }
            switchFragment(frag)
        } else if (index == steps.size - 1) {
            performTransaction(args)
        }
    }

    private fun performTransaction(args: Bundle?) {
        // Only the pay callback runs here; onSuccess is left for a step to trigger through the
        // listener.
        onPayRequest?.invoke()

        cancel()
    }

    override fun addNextStep(fragment: WalletSheetFragment) {
        // The fragment is inserted right after the current one, so the next goNext shows it; at
        // index 0 with two steps it lands at 1 and the PIN step moves to 2.
        steps.add(index + 1, fragment)
    }

    override fun onSuccess() {
        onSuccess?.invoke()
    }

    override fun cancel() {
        // Collapsing and then dismissing closes the sheet; both behavior and dialog come from
        // onCreateDialog.
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        dialog.dismiss()
    }

    /** Change the color of the navigation bar on oreo and up */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)

            val dimDrawable = GradientDrawable()
            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)
            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)
            val windowBackground = LayerDrawable(layers)
            // The white layer is inset from the top by the full display height, so it paints only
            // the window area below that height, where the navigation bar sits, while the
            // uncoloured first layer covers the rest.
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)
            window.setBackgroundDrawable(windowBackground)
        }
    }

    private fun showProgress() {
        activity?.let {
            // requireView throws when the sheet has no view, so these helpers only work while the
            // sheet's view exists.
            showViews(it, requireView().findViewById<ProgressBar>(R.id.progressBar))
        }
    }

    private fun hideProgress() {
        activity?.let {
            hideViews(it, requireView().findViewById<ProgressBar>(R.id.progressBar))
        }
    }
}
