/*
 * Runs a four-step form (workers, offering, start date, review) for buying group insurance, then
 * prices the purchase, asks for confirmation in a wallet bottom sheet and posts it to the
 * insurance service. postData works out the cost and builds the request body, keeping the body in
 * purchaseData. When the user confirms, the callback either calls purchaseInsurance at once or, if
 * the wallet balance is short, shows a dialog that sends the user to load the wallet. When that
 * load comes back with the Mpesa request code and RESULT_OK, onActivityResult resends the stored
 * body. A successful response shows a success screen whose action opens the dashboard on the
 * wallet tab.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Window

import androidx.appcompat.widget.Toolbar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.insurance_module.models.InsurancePricing
import global.ibuild.modules.main_files.forms.FormActivity
import global.ibuild.modules.main_files.forms.MultiDatePickerForm
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class GroupInsurancePurchaseActivity : FormActivity() {

    private val TAG = javaClass.simpleName

    /**
     * Internal so LoadWalletClickListener can put it in the wallet-load intent. It is set in
     * onCreate, before any balance check reads it.
     */
    internal lateinit var walletId: ID.Wallet
    /**
     * Falls back to GENERAL when the intent carries no Type.
     */
    private lateinit var type: Type

    /**
     * Set only in postData. showSuccess reads it, so a lateinit access before postData would
     * throw.
     */
    private lateinit var insuranceWorkers: JSONArray
    private var jobId: ID.Job? = null

    /**
     * Null until postData runs. purchaseInsurance returns without sending while it is null, and
     * the retry in onActivityResult also requires it.
     */
    private var purchaseData: JSONObject? = null

    enum class Type { GENERAL, JOB }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<Toolbar>(R.id.toolbar).title = getString(R.string.group_insurance_purchase)

        session.businessCurrentlyLoggedIn_NAME?.let {
            findViewById<Toolbar>(R.id.toolbar).subtitle = it
        }

        setFinalButtonText(getString(R.string.purchase))

        walletId = Utils.selectedUserWallet(session.user.uuid, session, this, WalletModel.SelectionStrategy.USE_DEFAULT)

        val intentType = Utils.getIntentSerializable(intent, ExtrasTag.loadType)
        // Any extra that is not a Type, including a missing one, gives GENERAL.
        type = if (intentType is Type) intentType else Type.GENERAL

        val intentJobId = Utils.getIntentSerializable(intent, ExtrasTag.job_id)
        jobId = if (intentJobId is ID.Job) intentJobId else null

        addForms()
    }

    private fun addForms() {
        addForm("workers", InsuranceWorkersFragment.newInstance(type, jobId))
        addForm("offering", InsuranceOfferingFragment())
        addForm("date", MultiDatePickerForm.newInstance(getString(R.string.when_would_you_like_coverage_to_start), true))
        addForm("review", ReviewGroupInsurancePurchase())
    }

    override fun postData(data: JSONObject, fromButton: Boolean) {
        Utils.LogI(TAG, "Data: $data")
        insuranceWorkers = Utils.getJSONArray(data, "workers")

        // The cast throws if the entry is not an InsurancePricing, and groupCost!! throws if the
        // price is null.
        val insurancePricing: InsurancePricing = data["insurance_pricing"] as InsurancePricing
        // The per-worker group cost times the worker count, e.g. 500 × 3 workers = 1500.
        val cost = insurancePricing.groupCost!! * insuranceWorkers.length()
        val baseAmount = CurrencyQuantity(cost.toBigDecimal(), session.currentUserCurrency)

        // A flat fee of 10 in the user's currency, added on top, e.g. 1500 + 10 = 1510 total. The
        // confirmation text shows the base amount and the fee separately.
        val transactionFee = CurrencyQuantity(10.toBigDecimal(), session.currentUserCurrency)
        val totalAmount = CurrencyQuantity(baseAmount.quantity + transactionFee.quantity, session.currentUserCurrency)

        val dates = Utils.getJSONArray(data, "dates")
        // Only the first selected date is used, as the coverage start.
        val startDateString = dates.get(0) as String
        val startDate = Utils.toDate(startDateString)

        val endCal = Calendar.getInstance()
        endCal.time = startDate
        // Coverage ends the pricing duration in months after the start, or one month when the
        // duration is null. Calendar.add clamps the day, so a start on the 31st plus one month
        // lands on the last day of a shorter month.
        endCal.add(Calendar.MONTH, insurancePricing.duration ?: 1)
        val endDate = Utils.prettyPrintDateTime(endCal.time, Utils.PrettyDateType.COMPACT)

        val jsonData = JSONObject()
        jsonData.put("users", Utils.getJSONArray(data, "workers"))
        jsonData.put("business_id", session.businessLoggedInId.`val`())
        jsonData.put("insurance_offering_id", Utils.getLong(data, "insurance_offering"))
        jsonData.put("months_purchased", insurancePricing.duration)
        jsonData.put("purchase_date", startDateString)

        // Kept so the same body can be resent after the wallet is loaded.
        purchaseData = jsonData

        BottomSheetWallet.newInstance(
            BottomSheetWallet.Action.INSURANCE,
            null,
            null,
            getString(
                R.string.confirm_group_insurance_purchase_info,
                insurancePricing.getName(this),
                Utils.getString(data, "insurance_offering_name"),
                Utils.prettyPrintDateTime(startDate, Utils.PrettyDateType.COMPACT),
                endDate,
                insuranceWorkers.length(),
                baseAmount.prettyString(),
                transactionFee.prettyString()
            )
        ) {
            // Runs when the user confirms in the bottom sheet. Funds are checked against the total
            // including the fee, not the base cost.
            if (hasEnoughFunds(totalAmount)) {
                purchaseInsurance()
            } else {
                val deficit = walletDeficit(totalAmount)
                // The shortfall is rounded up for display, so a deficit of 10.20 is shown rounded
                // up to the next whole currency step.
                insufficientBalanceDialog(getString(R.string.insufficient_funds), getString(R.string.you_do_not_have_sufficient_funds_with_currency_arg, deficit.prettyString(RoundingMode.CEILING)), deficit)
            }
        }.show(supportFragmentManager, TAG)
    }

    private fun purchaseInsurance() {
        // A local copy of the field, so the value cannot change while the request is being built.
        val purchaseData = this.purchaseData ?: return

        showProgress(getString(R.string.purchasing_insurance))

        val errorMessage = getString(R.string.error_insurance_purchase)
        val url = "${AppConfig.INSURANCE_URL()}group-purchases"
        val jsonObjReq = PurchaseInsuranceRequest(
            activity = this,
            url = url,
            errorMessage = errorMessage,
            Request.Method.POST, url, purchaseData,
            Response.Listener { response ->
                hideProgress()
                Utils.LogI(TAG, response)

                // A response that arrives but fails this check only shows the error toast; the
                // success screen is not shown.
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                    showSuccess()
                } else {
                    Utils.toast(this, errorMessage)
                }
            },
            Response.ErrorListener { error: VolleyError ->
                hideProgress()
                Utils.toast(this, errorMessage)
                Utils.LogE(TAG, "Error purchasing insurance: " + error.networkResponse)
            })

        // An initial timeout of 0 ms, with Volley's default retry count and backoff multiplier.
        jsonObjReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        AppController.getInstance().addToRequestQueue(jsonObjReq, TAG)
    }

    /**
     * Ignores the arguments it is given and always shows the insurance text, with the worker count
     * taken from insuranceWorkers.
     */
    override fun showSuccess(
        message: String?,
        prompt: String?,
        button: String?,
        iconRes: Int?
    ) {
        super.showSuccess(
            getString(R.string.insurance_purchased),
            getString(R.string.group_insurance_purchased_message, insuranceWorkers.length()),
            getString(R.string.view_wallet),
            R.drawable.ic_insurance_success
        )
    }

    /**
     * Clears the task and opens the dashboard, with the direction extra selecting the wallet tab.
     */
    override fun successAction() {
        super.successAction()
        val mIntent = Utils.Intent(this, DashboardActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(ExtrasTag.direction.name, R.id.navigation_wallet)
        }

        Utils.startActivity(this, mIntent)
    }

    /**
     * Also clears the task back to the dashboard, but with no tab extra.
     */
    override fun afterPostAction() {
        super.afterPostAction()

        val mIntent = Utils.Intent(this, DashboardActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }

        Utils.startActivity(this, mIntent)
    }

    private fun hasEnoughFunds(amount: CurrencyQuantity): Boolean {
        val wallet = WalletModel.find(walletId)
        // The check is strictly greater-than, so a balance of exactly 1510 against a 1510 total
        // counts as insufficient. A wallet that cannot be found also gives false.
        return wallet?.let { it.getAvailable_amount() > amount.quantity } ?: false
    }

    private fun walletDeficit(amount: CurrencyQuantity): CurrencyQuantity {
        val wallet = WalletModel.find(walletId)
        // The total minus the available balance. A missing wallet counts as zero, so the whole
        // total becomes the deficit.
        val deficit: BigDecimal = amount.quantity - (wallet?.getAvailable_amount() ?: BigDecimal.ZERO)

        return CurrencyQuantity(deficit, session.currentUserCurrency)
    }

    /**
     * The amount is the deficit. It is passed through to LoadWalletClickListener as the sum to
     * load.
     */
    private fun insufficientBalanceDialog(title: String, description: String, amount: CurrencyQuantity) {
        val dialog = Dialog(this)
        dialog.window
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.custom_dialog_wallet_check)

        val dialogHeader = dialog.findViewById<iBUILDTextView>(R.id.dialog_title)
        val dialogBody = dialog.findViewById<iBUILDTextView>(R.id.explanation)

        dialogHeader.text = title
        dialogBody.text = description

        val dialogButtonSubmit = dialog.findViewById<iBUILDButton>(R.id.submit_dialog)
        val dialogButtonCancel = dialog.findViewById<iBUILDButton>(R.id.cancel_dialog)
        dialogButtonSubmit.setText(R.string.load_wallet)
        dialogButtonCancel.setText(R.string.cancel)

        dialogButtonSubmit.setOnClickListener(LoadWalletClickListener(this, dialog, amount, dialogButtonSubmit, this, dialogButtonSubmit))
        dialogButtonCancel.setOnClickListener(CancelClickListener(this, dialog, dialogButtonCancel, this, dialogButtonCancel))

        val appFont = AppConfig.getAppFont(this)
        dialogButtonCancel.typeface = appFont
        dialogButtonSubmit.typeface = appFont
        dialogBody.typeface = appFont
        dialogHeader.typeface = appFont

        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Retry the purchase once the wallet has been loaded
        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == RESULT_OK && purchaseData != null) {
            purchaseInsurance()
        }
    }

}
