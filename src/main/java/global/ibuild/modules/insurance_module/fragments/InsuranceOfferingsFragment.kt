/*
 * Shows a list of insurance offerings and takes the user through buying one with wallet funds. One
 * list query fetches offerings and coverages together, and each offering is given its matching
 * coverages before the adapter shows it. Choosing an offering leads to a pricing-tier picker, then
 * a start-date picker, then confirmPurchase. confirmPurchase builds purchaseData, checks the
 * wallet balance against price plus fee, checks the profile and then posts the purchase.
 * purchaseData and walletId are shared state: walletId is set in ViewCreated, and purchaseData is
 * read again by purchaseInsurance, including the retry after a wallet top-up in onActivityResult.
 */
package global.ibuild.modules.insurance_module.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.insurance_module.adapters.InsuranceOfferingsAdapter
import global.ibuild.modules.insurance_module.interfaces.InsuranceOfferingListener
import global.ibuild.modules.insurance_module.interfaces.InsuranceProtocol
import global.ibuild.modules.insurance_module.models.InsuranceCoverage
import global.ibuild.modules.insurance_module.models.InsuranceOffering
import global.ibuild.modules.insurance_module.models.InsurancePricing
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.main_files.custom_views.alert
import global.ibuild.modules.main_files.forms.DatePickerBottomDialog
import global.ibuild.modules.main_files.forms.MultiBottomSpinner
import global.ibuild.modules.main_files.forms.insurance.InsuranceType
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.iBUILDButton
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.EditProfileActivity

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date

import org.json.JSONObject

class InsuranceOfferingsFragment : BaseFragment(), InsuranceOfferingListener {

    companion object {
        /**
         * Assigns the protocol directly on the new instance rather than passing it to the
         * constructor.
         */
        fun newInstance(protocol: InsuranceProtocol): InsuranceOfferingsFragment {
            val fragment = InsuranceOfferingsFragment()
            fragment.protocol = protocol
            return fragment
        }
    }

    /**
     * lateinit and created in ViewCreated, so loadOfferings and the refresh callback must only run
     * after that point.
     */
    private lateinit var offeringsAdapter: InsuranceOfferingsAdapter
    private var protocol: InsuranceProtocol? = null
    /**
     * Set once in ViewCreated; hasEnoughFunds, walletDeficit and the top-up intent all look up the
     * wallet through this id.
     */
    private lateinit var walletId: ID.Wallet
    /**
     * Read once when the fragment is constructed; every request body, header set and currency
     * conversion below uses this same session.
     */
    val session = SessionManager.session()
    /**
     * Stays null until confirmPurchase runs; afterwards it holds the exact body that
     * purchaseInsurance posts, and onActivityResult only retries when it is set.
     */
    private var purchaseData: JSONObject? = null
    private val TAG = javaClass.simpleName

    override fun CreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_insurance_offerings, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        // Passing this as the listener routes row taps to onOfferingSelected.
        offeringsAdapter = InsuranceOfferingsAdapter(session, InsuranceType.SINGLE, this)
        requireView().findViewById<IbuildRecyclerView>(R.id.recycler).apply {
            setHasFixedSize(true)
            layoutManager = IBuildLinearLayoutManager(myActivity())
            adapter = offeringsAdapter
        }
        // Picks the user's wallet with the USE_DEFAULT strategy; the resulting id is used for
        // balance checks and wallet loading.
        walletId = Utils.selectedUserWallet(
            session.user.uuid,
            session,
            IbuildLocatingAppCompatActivity.context,
            WalletModel.SelectionStrategy.USE_DEFAULT
        )
        Utils.LogE(TAG, "Selected wallet: $walletId")
        // Pull-to-refresh re-runs the same load, which clears and refills the list.
        Utils.setOnRefreshListener(requireView().findViewById(R.id.refresh), {
            loadOfferings()
        })
        loadOfferings()
    }

    private fun loadOfferings() {
        // Clearing first keeps a refresh from appending a second copy of every offering to the
        // adapter.
        offeringsAdapter.clear()
        hideViews(
            requireView().findViewById<View>(R.id.emptyLayout),
            requireView().findViewById<View>(R.id.recycler)
        )
        showViews(requireView().findViewById<View>(R.id.loader))
        val insuranceUrl = AppConfig.INSURANCE_URL()
        // The body names two endpoints, and the handler below reads the response's data array
        // positionally: index 0 holds offerings and index 1 holds coverages.
        val requestBody = Utils.makeSimpleListQueryBody(
            session,
            insuranceUrl + "offerings",
            insuranceUrl + "coverage"
        )
        val request = Utils.makeSimpleListQuery(
            session,
            this,
            Response.Listener { response ->
                if (view == null) return@Listener
                // Stops the refresh spinner on every response that reaches this point, whether or
                // not parsing succeeds.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                try {
                    Utils.LogI(TAG, "Response: ", response)
                    val dataArray = Utils.getJSONArray(response, "data")
                    // A missing or empty data array shows the empty state; a parse exception in
                    // the block below lands in the catch and shows it too.
                    if (dataArray != null && dataArray.length() > 0) {
                        val offeringsJsonArray =
                            Utils.getJSONArray(Utils.getJSONObject(dataArray, 0), "data")
                        val coveragesJsonArray =
                            Utils.getJSONArray(Utils.getJSONObject(dataArray, 1), "data")
                        val offerings = (0 until offeringsJsonArray.length()).map { index ->
                            InsuranceOffering.Companion.fromJson(
                                Utils.getJSONObject(offeringsJsonArray, index)
                            )
                        }
                        val coverages = (0 until coveragesJsonArray.length()).map { index ->
                            InsuranceCoverage.Companion.fromJson(
                                Utils.getJSONObject(
                                    coveragesJsonArray,
                                    index
                                )
                            )
                        }

                        // Each offering keeps only the coverages whose offering id value equals
                        // its own, so an offering with id 7 gets exactly the coverages carrying
                        // offeringId 7. A coverage whose id matches no offering is dropped, and
                        // two null ids compare equal.
                        offerings.onEach { offering ->
                            offering.coverages =
                                coverages.filter { it.offeringId?.`val`() == offering.id?.`val`() }
                        }
                        hideViews(
                            requireView().findViewById<View>(R.id.loader),
                            requireView().findViewById<View>(R.id.emptyLayout)
                        )
                        showViews(requireView().findViewById<View>(R.id.recycler))
                        offeringsAdapter.addOfferings(offerings)

                    } else {
                        Utils.LogE(TAG, "No data")
                        showEmptyState()
                    }
                } catch (e: Exception) {
                    showEmptyState()
                    Utils.LogE(TAG, "Error loading insurance offerings: " + e)
                }
            },
            requestBody,
        )
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Tiers are sorted by ascending duration. Each title pairs the tier name with its individual
     * cost; a null cost shows as 0. Going through toString keeps a cost of 1500.1 as "1500.1"
     * instead of the long binary expansion that BigDecimal(Double) would produce.
     */
    override fun onOfferingSelected(offering: InsuranceOffering) {
        MultiBottomSpinner.newInstance(
            offering.pricing.sortedBy { it.duration }.map { pricing ->
                GridSelection(
                    value = pricing,
                    title = getString(
                        R.string.args_dash_args,
                        pricing.getName(myActivity()),
                        CurrencyQuantity(
                            BigDecimal((pricing.individualCost ?: 0.0)
                                .toString()), session.currentUserCurrency
                        ).prettyString()
                    ),
                    id = pricing.id?.`val`()
                )
            }.toMutableList(),
            listOf(), getString(R.string.how_many_months_insurance, offering.name), true, {
                // Only the first selected tier is used. offering.name is required to be non-null
                // here, because !! throws otherwise.
                selectStartDate(offering.name!!, it.first().value as InsurancePricing)
            }).show(childFragmentManager, TAG)
    }

    private fun selectStartDate(
        name: String,
        offering: InsurancePricing
    ) {
        // A null start date from the picker ends the flow without doing anything.
        DatePickerBottomDialog.newInstance(
            getString(R.string.insurance_start_date), true, { startDate, today ->
                Utils.LogE(TAG, "Selected start date: ${startDate}")
                startDate?.let { confirmPurchase(name, offering, it) }
            }).show(childFragmentManager, "date")
    }

    /**
     * Works out the coverage period and the total cost, stores the purchase body, then sends the
     * user to top up the wallet, update the profile or confirm in the wallet sheet.
     */
    private fun confirmPurchase(
        name: String,
        offering: InsurancePricing,
        startDate: Date
    ) {
        val calendar = java.util.Calendar.getInstance()
        calendar.time = startDate
        // The end date is the start date plus the tier's duration in months, or 1 month when the
        // duration is null. Calendar clamps the day of the month, so a 1-month cover starting 31
        // January ends on 28 or 29 February.
        calendar.add(
            java.util.Calendar.MONTH,
            offering.duration ?: 1
        )
        val startDateString = Utils.prettyPrintDateTime(startDate, Utils.PrettyDateType.COMPACT)
        val endDateString = Utils.prettyPrintDateTime(calendar.time, Utils.PrettyDateType.COMPACT)
        val amount = CurrencyQuantity(
            BigDecimal(
                (offering.individualCost
                    ?: 0.0).toString()
            ),
            session.currentUserCurrency
        )
        // flat transaction cost added on top of the insurance price
        val fees = CurrencyQuantity(BigDecimal.valueOf(10L), session.currentUserCurrency)
        // Total charged is price plus the fee: a cost of 1500.0 becomes 1510.0.
        val finalAmount = CurrencyQuantity(
            amount.quantity.add(fees.quantity),
            session.currentUserCurrency
        )
        // Built before the balance check, so the body already exists when the wallet top-up
        // returns through onActivityResult. The offering id comes from the pricing tier.
        purchaseData = JSONObject().apply {
            put("months_purchased", offering.duration ?: 1)
            put("insurance_offering_id", offering.offeringId?.`val`())
            put("purchase_date", Utils.toLocalMySqlDateString(startDate))
            put("user_id", session.user.uuid.`val`())
        }
        // The balance is checked before the profile, so a user short of funds is sent to load the
        // wallet even if the profile is incomplete.
        if (hasEnoughFunds(finalAmount)) {
            val purchaseInfo = getString(
                R.string.confirm_insurance_purchase_info,
                offering.getName(myActivity()),
                name,
                startDateString,
                endDateString,
                amount.prettyString(),
                fees.prettyString()
            )
            val user = session.user
            // A missing or blank date of birth or national ID blocks the purchase and offers a
            // jump to the profile editor instead.
            if (user.dob.isNullOrBlank() || user.national_id_no.isNullOrBlank()) {
                alert(
                    requireActivity(),
                    "Failed",
                    "Please provide your National ID and Date of birth before you can purchase insurance",
                    "UPDATE PROFILE", {
                        goTo(EditProfileActivity::class.java)
                    })
            } else {
                // The wallet sheet shows the summary built above; only its confirm callback starts
                // the purchase request.
                BottomSheetWallet.newInstance(
                    BottomSheetWallet.Action.INSURANCE,
                    null,
                    null,
                    purchaseInfo,
                    {
                        purchaseInsurance()
                    }).show(childFragmentManager, TAG)
            }
        } else {
            // The shortfall is the total minus the available balance: with 1200.50 available
            // against 1510.0 the deficit is 309.50. It is displayed rounded up.
            val insufficientAmount = walletDeficit(finalAmount)
            insufficientBalanceDialog(
                getString(R.string.insufficient_funds),
                getString(
                    R.string.you_do_not_have_sufficient_funds_with_currency_arg,
                    insufficientAmount.prettyString(RoundingMode.CEILING)
                ),
                insufficientAmount
            )
        }
    }

    /**
     * Posts the stored purchaseData to the purchases endpoint while a progress dialog is shown. On
     * success it opens the shared success page with the expiry date; otherwise it shows a toast.
     */
    private fun purchaseInsurance() {
        showProgress(getString(R.string.purchasing_insurance))
        val errorMessage = getString(R.string.error_insurance_purchase)
        val request = object : IbuildJsonObjectRequest(
            Request.Method.POST,
            AppConfig.INSURANCE_URL() + "purchases",
            purchaseData,
            Response.Listener { response ->
                hideProgress()
                Utils.LogI(TAG, response)
                // The helper decides success without showing a message of its own, so this method
                // shows its own toast on failure.
                val success = AppConfig.isResponseGoodToProceed_Without_Message(
                    response, myActivity()
                )
                if (success) {
                    val data = Utils.getJSONObject(response, "data")
                    // The purchase returned by the server supplies the expiration date shown on
                    // the success page.
                    val purchase = InsurancePurchase.fromJson(data)
                    val intent = Utils.Intent(myActivity(), SharedMainActivity::class.java)
                    Utils.putIntentExtra(intent, ExtrasTag.name, ActivityName.SUCCESS_PAGE)
                    Utils.putIntentExtra(
                        intent,
                        ExtrasTag.title,
                        getString(R.string.insurance_purchased)
                    )
                    Utils.putIntentExtra(
                        intent,
                        ExtrasTag.message,
                        getString(
                            R.string.insurance_purchased_message,
                            Utils.prettyPrintDateTime(
                                purchase.expirationDate,
                                Utils.PrettyDateType.COMPACT
                            )
                        )
                    )
                    // The success action tells the success page that this was an insurance
                    // purchase.
                    Utils.putIntentExtra(
                        intent,
                        ExtrasTag.success_action,
                        WalletSuccess.SuccessAction.PURCHASE_INSURANCE
                    )
                    Utils.startActivity(myActivity(), intent)
                } else {
                    Utils.toast(myActivity(), errorMessage)
                }
            },
            Response.ErrorListener { error ->
                hideProgress()
                Utils.toast(myActivity(), errorMessage)
                // networkResponse is null when no HTTP response came back, for example on a
                // timeout, so the log may show null.
                Utils.LogE(TAG, "Error purchasing insurance: " + error.networkResponse)
            }) {
            // The headers are replaced with the session user's JSON headers on every send.
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // Volley's policy here has a 0 ms initial timeout, one retry and a backoff multiplier of
        // 1.0.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        // Unlike the list query, this request is queued with the fragment's TAG.
        AppController.getInstance().addToRequestQueue(request, TAG)
    }

    /**
     * Shows the wallet-check dialog. Its load button opens the wallet screen for the given
     * shortfall, and the result comes back to onActivityResult.
     */
    private fun insufficientBalanceDialog(
        title: String,
        description: String,
        amount: CurrencyQuantity
    ) {
        val dialog = Dialog(myActivity())
        dialog.window
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.custom_dialog_wallet_check)
        val titleView = dialog.findViewById<iBUILDTextView>(R.id.dialog_title)
        val explanation = dialog.findViewById<iBUILDTextView>(R.id.explanation)
        titleView.text = title
        explanation.text = description
        val submit = dialog.findViewById<iBUILDButton>(R.id.submit_dialog)
        val cancel = dialog.findViewById<iBUILDButton>(R.id.cancel_dialog)
        submit.setText(R.string.load_wallet)
        cancel.setText(R.string.cancel)
        submit.setOnClickListener(object : IbuildClickListener(this, submit) {
            override fun Click(v: View) {
                dialog.dismiss()
                val intent = Utils.Intent(myActivity(), SharedMainActivity::class.java)
                intent.putExtra(
                    "name",
                    ActivityName.WALLET_ACTIVITY_NAME
                )
                intent.putExtra(
                    "amount_to_load",
                    Utils.bdCeiling(amount.quantity)
                )
                intent.putExtra(
                    ExtrasTag.wallet_id.name,
                    walletId.`val`()
                )
                // The qualified this is required because inside the anonymous listener this refers
                // to the listener, not the fragment.
                Utils.startActivityForResult(
                    this@InsuranceOfferingsFragment,
                    intent,
                    Mpesa.MPESA_REQUESTCODE
                )
            }
        })
        cancel.setOnClickListener(object : IbuildClickListener(this, cancel) {
            override fun Click(v: View) {
                dialog.dismiss()
            }
        })
        // The app font is applied to all four dialog views so they match the rest of the app.
        val appFont = AppConfig.getAppFont(myActivity())
        cancel.typeface = appFont
        submit.typeface = appFont
        explanation.typeface = appFont
        titleView.typeface = appFont
        dialog.show()
    }

    /**
     * A successful return from wallet loading posts the stored purchaseData straight away. The
     * balance check, profile check and confirmation sheet are not run again on this path.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == Activity.RESULT_OK && purchaseData != null) {
            purchaseInsurance()
        }
    }

    /**
     * An unknown wallet counts as insufficient. compareTo ignores scale and includes equality, so
     * 1510.00 available against 1510.0 due is enough.
     */
    private fun hasEnoughFunds(amount: CurrencyQuantity): Boolean {
        val currentWallet = WalletModel.find(walletId)
        return currentWallet != null && currentWallet.available_amount.compareTo(amount.quantity) >= 0
    }

    /**
     * An unknown wallet is treated as a zero balance, so the deficit is then the full amount.
     */
    private fun walletDeficit(amount: CurrencyQuantity): CurrencyQuantity {
        val currentWallet: WalletModel? = WalletModel.find(walletId)
        return CurrencyQuantity(
            amount.quantity.subtract(currentWallet?.available_amount ?: BigDecimal.ZERO),
            session.currentUserCurrency
        )
    }


    /**
     * The same error message and icon are shown both for an empty result and for a failed parse,
     * with the loader and list hidden.
     */
    private fun showEmptyState() {
        requireView().findViewById<TextView>(R.id.emptyMessage).text =
            getString(R.string.error_fetching_insurance)
        requireView().findViewById<ImageView>(R.id.emptyIcon).setImageResource(
            R.drawable.ic_browse_insurance_products
        )
        hideViews(
            requireView().findViewById<View>(R.id.loader),
            requireView().findViewById<View>(R.id.recycler),
        )
        showViews(requireView().findViewById<View>(R.id.emptyLayout))
    }
}
