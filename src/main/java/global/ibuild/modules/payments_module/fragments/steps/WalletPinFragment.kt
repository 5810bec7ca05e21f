/*
 * Shows a wallet confirmation sheet that asks for a PIN before a payment action goes ahead. A
 * factory packs the action, an optional prompt and an optional message into the arguments, and
 * view setup fills the sheet's texts from them. The action button compares the typed PIN with the
 * session password and tells the shared listener to finish the sheet or move to the next step.
 * Nothing happens through the listener until a host has set it, because every call on it is
 * null-safe.
 */
package global.ibuild.modules.payments_module.fragments.steps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.fragment_wallet_pin.view.*

import java.math.BigDecimal

class WalletPinFragment : WalletSheetFragment() {

    companion object {
        /**
         * The prompt and message keys are written only when non-null, so later getString calls on
         * them return null for omitted values.
         */
        fun newInstance(action: BottomSheetWallet.Action, prompt: String? = null, message: String? = null): WalletPinFragment {
            val f = WalletPinFragment()
            val args = Bundle().apply {
                putSerializable("action", action)
                prompt?.let { putString("prompt", it) }
                message?.let { putString("message", it) }
            }
            f.arguments = args
            return f
        }
    }

    /**
     * Placeholder until the arguments are read, and then reused by the click handler to choose how
     * the sheet ends.
     */
    private var action = BottomSheetWallet.Action.DEPOSIT
    private val session = SessionManager.session()

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_wallet_pin, container, false)
    }

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The non-null cast requires an "action" argument; newInstance always writes one.
        action = arguments?.getSerializable("action") as BottomSheetWallet.Action
        // An absent arguments bundle, a missing "amount" or a non-BigDecimal value all give zero,
        // so the deposit and withdraw texts never see null.
        val amount = arguments?.run {
            getSerializable("amount") as? BigDecimal ?: Utils.BD_ZERO
        } ?: Utils.BD_ZERO
        val currency = session.currentUserCurrency

        val quantity = CurrencyQuantity(amount, currency)

        // The message view is changed only when a message was supplied.
        arguments?.getString("message")?.let { message ->
            requireView().textView13.text = message
            requireView().textView13.visibility = View.VISIBLE
        }

        when (action) {
            BottomSheetWallet.Action.DEPOSIT -> {
                requireView().btn_action.text = getString(R.string.deposit)
                requireView().textView12.text = getString(R.string.you_have_requested_to_deposit_args_please_confirm, quantity.prettyString())
            }
            BottomSheetWallet.Action.WITHDRAW -> {
                requireView().btn_action.text = getString(R.string.withdraw)
                requireView().textView12.text = getString(R.string.you_have_requested_to_withdraw_args_please_confirm, quantity.prettyString())
            }
            BottomSheetWallet.Action.MIYAMOTO_PROJECT -> {
                // With a zero USD base amount, the figure shown is the base plus what AppConfig
                // adds for this transaction type, in other words the charge alone.
                val newDipAmount = AppConfig.getAmountPlusApplicableTransactionCharge(
                    TransactionType.MIYAMOTO_PROJECT_CREATION, CurrencyQuantity(Utils.BD_ZERO, Currency.find("USD")), Utils.MC_LIABILITIES
                )

                requireView().btn_action.text = getString(R.string.submit)
                requireView().textView12.text = getString(R.string.miyamoto_pin_project_creation, newDipAmount.prettyString())
            }
            BottomSheetWallet.Action.SUPPLIER_PRODUCTS -> {
                // For prompt-driven actions, a missing prompt leaves this text null.
                requireView().textView12.text = arguments?.getString("prompt")
                requireView().btn_action.text = getString(R.string.confirm)
            }
            BottomSheetWallet.Action.WALLET_TRANSFER -> {
                requireView().textView12.text = arguments?.getString("prompt")
                requireView().btn_action.text = getString(R.string.transfer)
            }
            BottomSheetWallet.Action.INSURANCE -> {
                requireView().textView12.text = arguments?.getString("prompt")
                requireView().btn_action.text = getString(R.string.accept)
            }
            BottomSheetWallet.Action.AVAILABILITY -> {
                requireView().textView12.text = arguments?.getString("prompt")
                requireView().btn_action.text = getString(R.string.confirm)
            }
        }

        // The button is enabled the first time the PIN field reports data, and nothing here
        // disables it again.
        requireView().pin.setOnData { _ ->
            requireView().btn_action?.isEnabled = true
        }

        requireView().btn_action.setOnClickListener(object : IbuildClickListener(this@WalletPinFragment) {
            override fun Click(view: View) {
                // The session is fetched again at click time rather than through the field
                // captured at construction.
                if (requireView().pin.text == SessionManager.session().getPassword()) {
                    // These actions finish the sheet right after the PIN check
                    if (action in listOf(BottomSheetWallet.Action.MIYAMOTO_PROJECT, BottomSheetWallet.Action.WALLET_TRANSFER, BottomSheetWallet.Action.SUPPLIER_PRODUCTS, BottomSheetWallet.Action.INSURANCE)) {
                        listener?.onSuccess()
                        listener?.cancel()
                    } else {
                        // Other actions, such as DEPOSIT, WITHDRAW and AVAILABILITY, hand the same
                        // arguments bundle to the next step.
                        listener?.goNext(arguments)
                    }
                } else {
                    // A wrong PIN leaves the sheet open so the user can retry.
                    Utils.toast(myActivity(), R.string.wrong_pin_entered__please_try_again_)
                }
            }
        })

        requireView().cancel.setOnClickListener(object : IbuildClickListener(this@WalletPinFragment) {
            override fun Click(view: View) {
                // Cancel closes the sheet without calling onSuccess.
                listener?.cancel()
            }
        })
    }
}
