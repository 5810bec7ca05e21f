/*
 * Collects an amount to deposit into or withdraw from a single wallet, as one step of the wallet
 * bottom sheet, and hands it to the sheet's listener. newInstance packs the action, the wallet id
 * and an optional pre-fill amount into the arguments; ViewCreated reads them back, looks up the
 * wallet and adapts the labels to the action. For withdrawals calculateMax derives the largest
 * amount the wallet can cover after the transaction charge, shows it as a hint and keeps it in the
 * amount field's tag. The action button extends that same arguments bundle with amount and
 * max-amount before passing it to goNext.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal

class AmountFragment : WalletSheetFragment() {
    private var wallet: WalletModel? = null
    private var action : BottomSheetWallet.Action = BottomSheetWallet.Action.DEPOSIT
    private val session = SessionManager.session()

    companion object {
        // The wallet id is stored as its raw long under ExtrasTag.walletID and the pre-fill amount
        // under amount_to_load; each is left out when null, which the later containsKey check on
        // amount_to_load relies on.
        fun newInstance(action: BottomSheetWallet.Action,
                        walletID: ID.Wallet?,
                        amount: BigDecimal? = null
        ) : AmountFragment {
            val fragment = AmountFragment()
            val bundle = Bundle()

            bundle.putSerializable("action", action)
            walletID?.let { bundle.putLong(ExtrasTag.walletID.name, it.`val`()) }
            amount?.let { bundle.putSerializable("amount_to_load", it) }

            fragment.arguments = bundle

            return fragment
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_amount, container, false)
    }

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // getLong returns 0 when no wallet id was stored, so the lookup always receives a value.
        wallet = WalletModel.find(ID.Wallet.wrap(arguments?.getLong(ExtrasTag.walletID.name)))

        // Reads back the action that newInstance stored under the "action" key.
        action = (arguments?.getSerializable("action") as BottomSheetWallet.Action)

        // Deposit only relabels the button; withdraw computes the maximum first, so the hint is in
        // place before the user types.
        when(action) {
            BottomSheetWallet.Action.DEPOSIT -> {
                requireView().findViewById<TextView>(R.id.btn_action).text = getString(R.string.deposit)
            }
            BottomSheetWallet.Action.WITHDRAW -> {
                calculateMax()

                requireView().findViewById<TextView>(R.id.textView12).text = getString(R.string.how_much_would_you_like_to_withdraw)
            }
        }

        // The action button stays as laid out until the amount input reports data, then becomes
        // enabled.
        requireView().findViewById<TextInput>(R.id.amount).setOnData {
            if (requireView().findViewById<TextView>(R.id.btn_action) != null)
                requireView().findViewById<TextView>(R.id.btn_action).isEnabled = true
        }

        requireView().findViewById<TextView>(R.id.btn_action).setOnClickListener( object: IbuildClickListener(this) {
            override fun Click(view: View?) {
                // The fragment's own arguments bundle is mutated and passed on, so amount and
                // max-amount travel together with the action and wallet id to the next step.
                listener?.goNext(arguments?.also { args ->
                    val amt = Utils.toBigDecimal(requireView().findViewById<TextInput>(R.id.amount).text)

                    args.putSerializable("amount", amt)

                    // Holds the maximum stored by calculateMax on withdraw; when the tag is unset
                    // or not a Double, max-amount falls back to the typed amount.
                    val maxAmountPlusTransCharge = requireView().findViewById<TextInput>(R.id.amount).tag as? Double

                    args.putSerializable("max-amount", maxAmountPlusTransCharge ?: amt)
                })

            }
        })

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener( object: IbuildClickListener(this) {
            override fun Click(view: View?) {
                listener?.cancel()
            }
        })

        // Pre-fills the input with the amount given to newInstance.
        if (arguments != null && arguments!!.containsKey("amount_to_load")) {
            requireView().findViewById<TextInput>(R.id.amount).setText(arguments?.getSerializable("amount_to_load")?.toString())
        }

    }

    /**
     * Without a wallet nothing happens, leaving the hint and tag unset.
     */
    private fun calculateMax() {
        if (wallet != null) {
            // Spendable funds are the current balance minus the held amount, in the wallet's
            // currency; for example 100 with 20 held gives 80.
            val original_amount = CurrencyQuantity(wallet!!.current_balance.subtract(wallet!!.held_amount), wallet!!.code)

            // The charge type depends on the logged-in role: worker and customer use their own
            // types, supplier uses CUSTOMER_WITHDRAWAL and any other role uses
            // CONTRACTOR_WITHDRAWAL.
            val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn

            val transactionAmount = if (userTypeCurrentlyLoggedIn == AppConfig.worker) {
                AppConfig.getAmountPlusApplicableTransactionCharge(
                    TransactionType.WORKER_WITHDRAWAL,
                    original_amount,
                    Utils.MC_LIABILITIES)
            }
            else if (userTypeCurrentlyLoggedIn == AppConfig.customer) {
                AppConfig.getAmountPlusApplicableTransactionCharge(
                    TransactionType.CUSTOMER_WITHDRAWAL,
                    original_amount,
                    Utils.MC_LIABILITIES)
            }
            else if (userTypeCurrentlyLoggedIn == AppConfig.supplier) {
                AppConfig.getAmountPlusApplicableTransactionCharge(
                    TransactionType.CUSTOMER_WITHDRAWAL,
                    original_amount,
                    Utils.MC_LIABILITIES)
            }
            else {
                AppConfig.getAmountPlusApplicableTransactionCharge(
                    TransactionType.CONTRACTOR_WITHDRAWAL,
                    original_amount,
                    Utils.MC_LIABILITIES)
            }

            // Subtracting the original from the amount-plus-charge isolates the charge itself: if
            // 80 becomes 82, the charge is 2.
            val transactionAmountMinusTransactionCharge = Utils.subtract(transactionAmount, original_amount)

            // The charge is then taken off the spendable funds, so with the numbers above the
            // maximum shown is 78.
            transactionAmountMinusTransactionCharge.quantity.let { charge ->
                val maxAmountPlusTransCharge =
                    Utils.subtract(
                        original_amount,
                        charge
                    )

                requireView().findViewById<TextInput>(R.id.amount).setHint(
                    getString(R.string.max_amount_with_arg, maxAmountPlusTransCharge.prettyString()))

                // The raw quantity is kept in the tag for the click handler to forward as
                // max-amount.
                requireView().findViewById<TextInput>(R.id.amount).tag = maxAmountPlusTransCharge.quantity
            }
        }
    }
}
