package global.ibuild.modules.payments_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.GateWay
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.libraries.enums.WalletType
import global.ibuild.modules.payments_module.fragments.steps.AmountFragment
import global.ibuild.modules.payments_module.fragments.steps.GatewayFragment
import global.ibuild.modules.payments_module.fragments.steps.InstructionsFragment
import global.ibuild.modules.payments_module.fragments.steps.MilestoneWithdrawFragment
import global.ibuild.modules.payments_module.fragments.steps.SheetListener
import global.ibuild.modules.payments_module.fragments.steps.WalletAddBankFragment
import global.ibuild.modules.payments_module.fragments.steps.WalletPinFragment
import global.ibuild.modules.payments_module.fragments.steps.WalletSheetFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * The wallet sheet. It runs the steps of one wallet action in order and then carries the action
 * out: a deposit asks amount, gateway and PIN; a withdrawal asks amount, gateway (or a saved bank
 * account for a business wallet, or the pending approval requests for a loan wallet) and PIN; any
 * other action is a payment confirmed with the PIN alone, and its listeners run once it is.
 */
class BottomSheetWallet : BottomSheetDialogFragment(), SheetListener {

    enum class Action {
        DEPOSIT, WITHDRAW, MIYAMOTO_PROJECT, SUPPLIER_PRODUCTS, WALLET_TRANSFER, INSURANCE, AVAILABILITY
    }

    companion object {
        /**
         * amountListener runs when the amount is confirmed, successListener when the sheet's work is
         * done; a PIN-only action runs both when the PIN is right.
         */
        fun newInstance(
            action: Action,
            walletID: ID.Wallet?,
            amount: BigDecimal? = null,
            message: String? = null,
            amountListener: (() -> Unit)? = null,
            successListener: (() -> Unit)? = null
        ): BottomSheetWallet {
            return BottomSheetWallet().apply {
                this.action = action
                this.walletID = walletID
                this.amount = amount
                this.message = message
                this.amountListener = amountListener
                this.successListener = successListener
            }
        }
    }

    val session: SessionManager = SessionManager.session()
    private var action = Action.DEPOSIT
    private var walletID: ID.Wallet? = null
    private var amount: BigDecimal? = null
    private var message: String? = null
    private var amountListener: (() -> Unit)? = null
    private var successListener: (() -> Unit)? = null

    private val steps = mutableListOf<WalletSheetFragment>()
    private var index = 0
    /** What the steps answered so far (amount, gateway, bank ...); a step may pass on only its own. */
    private val answers = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // and its steps (the paybill instructions) what the sheet gave them, so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottomsheet_wallet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val wallet = walletID?.let { WalletModel.find(it) }

        steps.clear()
        answers.clear()
        when (action) {
            Action.DEPOSIT -> steps.addAll(listOf(
                AmountFragment.newInstance(action, walletID, amount),
                GatewayFragment.newInstance(action),
                WalletPinFragment.newInstance(action)))
            Action.WITHDRAW -> steps.addAll(when {
                WalletType.isLoanWallet(wallet) -> listOf(
                    MilestoneWithdrawFragment.newInstance(wallet!!.id),
                    WalletPinFragment.newInstance(action))
                wallet?.type == WalletType.BUSINESS -> listOf(
                    AmountFragment.newInstance(action, walletID),
                    WalletAddBankFragment.newInstance(),
                    WalletPinFragment.newInstance(action))
                else -> listOf(
                    AmountFragment.newInstance(action, walletID),
                    GatewayFragment.newInstance(action),
                    WalletPinFragment.newInstance(action))
            })
            else -> steps.add(WalletPinFragment.newInstance(action, message))
        }

        // Every step after the first goes on the back stack, so a step's own back (popBackStack)
        // returns to the one before it and the position follows.
        childFragmentManager.addOnBackStackChangedListener {
            index = childFragmentManager.backStackEntryCount
        }
        index = 0
        steps[0].listener = this
        childFragmentManager.beginTransaction().replace(R.id.container, steps[0]).commit()
    }

    override fun goNext(args: Bundle?) {
        args?.let { answers.putAll(it) }
        if (index < steps.size - 1) {
            val frag = steps[index + 1]
            // The answers of the earlier steps travel on in the next step's arguments.
            if (frag.arguments != null) frag.arguments?.putAll(answers) else frag.arguments = Bundle(answers)
            frag.listener = this
            childFragmentManager.beginTransaction().replace(R.id.container, frag).addToBackStack(null).commit()
        } else {
            performTransaction(answers)
        }
    }

    override fun addNextStep(fragment: WalletSheetFragment) {
        steps.add(index + 1, fragment)
    }

    override fun onSuccess() {
        amountListener?.invoke()
        successListener?.invoke()
    }

    override fun cancel() {
        dismissAllowingStateLoss()
    }

    private fun performTransaction(args: Bundle) {
        if (action != Action.DEPOSIT && action != Action.WITHDRAW) {
            onSuccess()
            cancel()
            return
        }
        val wallet = walletID?.let { WalletModel.find(it) }
        val quantity = CurrencyQuantity(args.getSerializable("amount") as? BigDecimal ?: Utils.BD_ZERO,
            wallet?.code ?: session.currentUserCurrency)
        // The processing and success pages read the transaction from the session.
        session.currentUserTransactionType = if (action == Action.DEPOSIT) TransactionType.DEPOSIT else TransactionType.WITHDRAWAL
        session.amountBeingTransactedCurrently = quantity
        val gateway = args.getSerializable("gateway") as? GateWay

        when {
            action == Action.WITHDRAW && WalletType.isLoanWallet(wallet) -> {
                session.currentUserPaymentGateway = null
                openProcessing(args.getString(ExtrasTag.milestones.name) ?: args.getString(ExtrasTag.supply_orders.name))
            }
            args.containsKey(ExtrasTag.bank_account_id.name) -> requestWithdrawal(
                AppConfig.PAYMENTS_URL() + "/bankwithdrawal", quantity,
                "bank_account_id", args.getLong(ExtrasTag.bank_account_id.name))
            gateway == GateWay.MPESA -> {
                session.currentUserPaymentGateway = gateway.key
                openProcessing(null)
            }
            gateway == GateWay.IPAY && action == Action.WITHDRAW -> requestWithdrawal(
                AppConfig.IPAY() + "/withdrawal", quantity,
                "bank", args.getString("bank"), "account", args.getString("account"))
            gateway == GateWay.IPAY || gateway == GateWay.AIRTEL -> showPaybillInstructions(
                if (gateway == GateWay.AIRTEL) InstructionsFragment.Channel.Airtel else InstructionsFragment.Channel.EazyPay,
                quantity)
            else -> Utils.toast(activity, R.string.select_a_payment_method)
        }
    }

    /** Hands the M-Pesa (or loan approval) transaction to the processing page. */
    private fun openProcessing(approvalRequests: String?) {
        val intent = Utils.Intent(activity, SharedMainActivity::class.java)
            .putExtra("name", ActivityName.PROCESSING_PAYMENT_ACTIVITY_NAME)
        walletID?.let { intent.putExtra(ExtrasTag.walletID.name, it.`val`()) }
        approvalRequests?.let { intent.putExtra(ExtrasTag.milestones_or_supply_orders.name, it) }
        Utils.startActivity(activity, intent)
        onSuccess()
        cancel()
    }

    /** Sends a withdrawal to a bank; the success page tells the user it was submitted, not paid. */
    private fun requestWithdrawal(url: String, quantity: CurrencyQuantity, vararg fields: Any?) {
        val body = Utils.toJsonObject(
            "wallet_id", walletID?.`val`(),
            "amount", quantity.quantity,
            "currency", quantity.currency?.id,
            "user_id", session.userId?.`val`(),
            *fields)
        if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor) {
            body.put("business_id", session.businessLoggedInId?.`val`())
        }
        ApiUtils.Builder(requireActivity()).url(url).post(body)
            .showProgress { showProgress() }
            .hideProgress { hideProgress() }
            .onError { Utils.toast(activity, R.string.unable_to_initiate_transaction) }
            .build { response, _ ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, activity)) {
                    Utils.startActivity(activity, Utils.Intent(activity, SharedMainActivity::class.java)
                        .putExtra("name", ActivityName.SUCCESS_PAGE)
                        .putExtra("amount", quantity.quantity)
                        .putExtra("action", Action.WITHDRAW))
                    onSuccess()
                    cancel()
                } else {
                    Utils.toast(activity, Utils.getStatusMessage(response))
                }
            }
    }

    /**
     * Paybill deposits are made by the user on the phone: the wallet's account reference is fetched
     * and the steps to pay are shown as the sheet's last step.
     */
    private fun showPaybillInstructions(channel: InstructionsFragment.Channel, quantity: CurrencyQuantity) {
        ApiUtils.Builder(requireActivity()).url(AppConfig.PAYMENTS_URL() + "/simtoolkit/" + walletID)
            .showProgress { showProgress() }
            .hideProgress { hideProgress() }
            .onError { Utils.toast(activity, R.string.unable_to_initiate_transaction) }
            .build { response, _ ->
                val account = Utils.getString(response, "data")
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, activity) && account != null) {
                    addNextStep(InstructionsFragment.newInstance(channel, mapOf(
                        "amount" to quantity.quantity.setScale(0, RoundingMode.CEILING).toPlainString(),
                        "account" to account)))
                    goNext(null)
                } else {
                    Utils.toast(activity, Utils.getStatusMessage(response))
                }
            }
    }

    private fun showProgress() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }
}
