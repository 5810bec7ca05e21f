/*
 * Shows a bottom sheet listing wallets and returns the one the user chooses to a listener.
 * newInstance calls initItems, which fills listItems from the given list or from
 * Utils.selectedWalletOptionsForContext. It then drops wallets whose balance minus held amount is
 * below the required amount, and stores the listener. onViewCreated binds that same list to a
 * WalletSelectionAdapter; picking a wallet enables Submit, and Submit passes the adapter's
 * selection to the listener and closes the sheet. If no wallets remain, Submit is hidden and a
 * top-up button is shown instead, which opens the wallet screen. The dialog and behavior fields
 * are set only after the dialog is shown, and the click handlers rely on them.
 */
package global.ibuild.modules.main_files.v2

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
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.main_files.v2.adapters.WalletSelectionAdapter
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.SessionManager

class WalletPicker: BottomSheetDialogFragment() {
    /**
     * Read once when the fragment is constructed; initItems uses it to load the default wallet
     * list when no items are passed.
     */
    private val session = SessionManager.session()
    private val user = session.user
    /**
     * One list instance shared with the adapter; initItems refills it in place instead of
     * reassigning it.
     */
    private var listItems =  mutableListOf<WalletModel>()
    private lateinit var dialog:BottomSheetDialog
    private lateinit var behavior: BottomSheetBehavior<View>
    /**
     * Stays null until initItems runs; Submit calls it only when it has been set.
     */
    private var listener: ((WalletModel) -> Unit)? = null
    private var requiredAmount:CurrencyQuantity? = null
    private var adapter: WalletSelectionAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A picker the system restores (rotation, process restore) has lost its wallets and
        // listener, so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        dialog.setOnShowListener { d ->
            val bs = (d as BottomSheetDialog).findViewById<View>(R.id.design_bottom_sheet)
            behavior = BottomSheetBehavior.from(bs!!)
            behavior.isHideable = true
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setWhiteNavigationBar(dialog)

        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.wallet_picker, container, false)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // onSelection is passed in so that choosing any wallet enables Submit.
        adapter = WalletSelectionAdapter(requireActivity(), listItems, onSelection)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setAdapter(adapter)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(true)

        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.submit)){
            // The listener receives adapter.selected, and a null selection throws here; when no
            // listener is set, the sheet just closes.
            listener?.let { it(adapter?.selected ?: throw NullPointerException()) }
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dialog.dismiss()
        }

        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.cancel)){
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dialog.dismiss()
        }

        // An empty list, for example when every wallet was filtered out by the required amount,
        // swaps Submit for the top-up button and shows the insufficient-funds prompt.
        if (listItems.isEmpty()) {
            requireView().findViewById<Button>(R.id.submit).visibility = View.GONE
            requireView().findViewById<Button>(R.id.btn_loadwallet).visibility = View.VISIBLE

            requireView().findViewById<iBUILDTextView>(R.id.prompt).text = getString(R.string.you_don_t_have_sufficient_funds_to_proceed_please_top_up_to_continue)
        }

        // Opens SharedMainActivity with an extra naming the wallet activity, then closes the
        // picker.
        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.btn_loadwallet)){
            val intent = Utils.Intent(activity, SharedMainActivity::class.java).apply {
                Utils.putIntentExtra(this, ExtrasTag.name, ActivityName.WALLET_ACTIVITY_NAME)
            }
            startActivity(intent)
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
            dialog.dismiss()
        }
    }

    /**
     * If items is non-null, the filter removes entries from the caller's own list, since wallets
     * refers to it. Worked example: balance 100 with 30 held leaves 70, so it is dropped when 80
     * is required and kept when 70 is required. With requiredAmount null, no wallet is dropped.
     */
    fun initItems(requiredAmount:CurrencyQuantity?, items:MutableList<WalletModel>? = null, itemListener: (WalletModel) -> Unit) {
        val wallets = items ?: Utils.selectedWalletOptionsForContext(session, activity, true)
        // Drop wallets whose available balance cannot cover the required amount
        requiredAmount?.let{required ->
            wallets.removeAll{ it.current_balance.subtract(it.held_amount) < required.quantity }
        }
        // Clearing first means a repeated call replaces the list instead of appending to it.
        listItems.clear()
        listItems.addAll(wallets)
        this.listener = itemListener
        this.requiredAmount = requiredAmount
    }

    /**
     * The chosen wallet is ignored here; the adapter tracks the selection, and Submit reads it
     * from there.
     */
    private val onSelection = fun(wallet: WalletModel){
        requireView().findViewById<Button>(R.id.submit).isEnabled = true
    }

    /**
     * Same layered background as in FeatureUnlock: a white layer that starts at the display height
     * reported by getMetrics.
     */
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window ?: return
        val metrics = DisplayMetrics()
        window.windowManager.defaultDisplay.getMetrics(metrics)

        val dimDrawable = GradientDrawable()

        val navigationBarDrawable = GradientDrawable()
        navigationBarDrawable.shape = GradientDrawable.RECTANGLE
        navigationBarDrawable.setColor(Color.WHITE)

        val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

        val windowBackground = LayerDrawable(layers)
        windowBackground.setLayerInsetTop(1, metrics.heightPixels)

        window.setBackgroundDrawable(windowBackground)
    }

    companion object{
        /**
         * With requiredAmount and items left null, the session's default wallets are shown
         * unfiltered.
         */
        fun newInstance(requiredAmount:CurrencyQuantity? = null, items:MutableList<WalletModel>? = null, itemListener: (WalletModel) -> Unit): WalletPicker {
            val modal = WalletPicker()
            modal.initItems(requiredAmount, items, itemListener)
            return modal
        }
    }
}
