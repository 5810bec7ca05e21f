/*
 * Shows the signed-in user's insurance purchases in a scaling carousel, and lets them browse
 * offerings, file a claim on the selected policy or renew it. Each onResume and each
 * swipe-to-refresh calls loadCoverages, which fetches the purchases for session.userId, fills
 * purchases and the adapter, and switches between the content and empty layouts. The carousel's
 * item-changed listener keeps selectedPurchase in step with the centred card, and fileClaim and
 * renewPolicy both act on that selection. Renewal runs as a chain: renewPolicy fetches the
 * offering, confirmRenewal prices it and opens a wallet bottom sheet, and that sheet's callback
 * calls purchaseRenewal, which PATCHes the renewal and opens a success page.
 */
package global.ibuild.modules.insurance_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.yarolegovich.discretescrollview.DiscreteScrollView
import com.yarolegovich.discretescrollview.transform.ScaleTransformer

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.insurance_module.adapters.InsurancePurchasesAdapter
import global.ibuild.modules.insurance_module.interfaces.InsuranceProtocol
import global.ibuild.modules.insurance_module.models.InsuranceOffering
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.main_files.forms.insurance.FileClaimActivity
import global.ibuild.modules.payments_module.fragments.BottomSheetWallet
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal
import java.util.Calendar
import java.util.Date

import org.json.JSONObject

class InsurancePoliciesFragment : BaseFragment() {

    /**
     * Set only through newInstance; while it is null the browse button does nothing.
     */
    private var protocol: InsuranceProtocol? = null
    /**
     * Used as the log tag, the bottom-sheet fragment tag and the queue tag for the renewal
     * request.
     */
    private val TAG = this.javaClass.simpleName
    private lateinit var purchasesAdapter: InsurancePurchasesAdapter
    /**
     * Holds the last loaded list in the same order handed to the adapter, so a carousel position
     * indexes straight into it.
     */
    private var purchases: List<InsurancePurchase> = listOf()
    /**
     * The policy that the claim and renew actions apply to; it is set to the first card after a
     * load and updated as the carousel moves.
     */
    private var selectedPurchase: InsurancePurchase? = null

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_insurance_policies, container, false)

    companion object {
        fun newInstance(protocol: InsuranceProtocol): InsurancePoliciesFragment {
            val insurancePoliciesFragment = InsurancePoliciesFragment()
            insurancePoliciesFragment.protocol = protocol
            return insurancePoliciesFragment
        }
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        Utils.setOnClickListener(
            requireView().findViewById(R.id.browseOfferings),
            View.OnClickListener {
                protocol?.browseOfferings()
            })

        Utils.setOnClickListener(
            requireView().findViewById(R.id.fileClaim),
            View.OnClickListener {
                fileClaim()
            }
        )

        Utils.setOnClickListener(
            requireView().findViewById(R.id.renewPlan),
            View.OnClickListener {
                renewPolicy()
            }
        )


        Utils.setOnRefreshListener(
            requireView().findViewById(R.id.refresh),
            SwipeRefreshLayout.OnRefreshListener {
                loadCoverages()
            }
        )

        purchasesAdapter = InsurancePurchasesAdapter(session)
        val recycler = requireView().findViewById<DiscreteScrollView>(R.id.recycler)

        recycler.setItemTransformer(
            ScaleTransformer.Builder()
                .setMinScale(0.85f)
                .build()
        )

        recycler.adapter = purchasesAdapter

        // The bounds check ignores positions outside purchases, such as -1, and leaves the
        // previous selection in place.
        requireView().findViewById<DiscreteScrollView>(R.id.recycler).addOnItemChangedListener(object: DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder> {
            override fun onCurrentItemChanged(viewHolder: RecyclerView.ViewHolder?, adapterPosition: Int) {
                if(purchases.isNotEmpty() && adapterPosition >= 0 && adapterPosition < purchases.size){
                    selectedPurchase = purchases[adapterPosition]
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume means that coming back from the claim or success screens shows
        // current data.
        loadCoverages()
    }

    /**
     * Public so the request classes can build their headers from it; the initializer runs at
     * construction, before ViewCreated creates the adapter that receives it.
     */
    val session = SessionManager.session()

    private fun loadCoverages(){
        // Clears the cards and shows only the loader and top layout until a listener decides
        // between data and the empty state.
        purchasesAdapter.clear()
        hideViews(requireView().findViewById(R.id.actions), requireView().findViewById(R.id.emptyLayout))
        showViews(requireView().findViewById(R.id.topLayout), requireView().findViewById(R.id.loader))

        // The URL doubles as the request tag that is passed to the exception handler.
        val tag_string_req = AppConfig.INSURANCE_URL() + "purchases?user_id="+session.userId

        val req = LoadCoveragesRequest(this,
            tag_string_req,
            Request.Method.GET,
            tag_string_req,
            Response.Listener<JSONObject> { response ->
                hideViews(requireView().findViewById(R.id.loader))
                // Stops the swipe spinner whether the load came from a swipe or from onResume.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                Utils.LogI(TAG, response)

                try{
                    val data = Utils.getJSONArray(response, "data")
                    // A missing or empty data array leads to the empty state, not to an error.
                    if(data != null && data.length() > 0) {
                        // The whole list is parsed before purchases or the adapter change, so a
                        // bad element sends control to the catch with nothing added.
                        val list = (0 until data.length()).map { global.ibuild.modules.insurance_module.models.InsurancePurchase.fromJson(Utils.getJSONObject(data, it)) }
                        purchases = list
                        // first() cannot throw here, because data has at least one element.
                        selectedPurchase = purchases.first()
                        purchasesAdapter.addPurchases(list)
                        showData()
                    }
                    else {
                        showEmptyState()
                    }
                }
                catch (e: Exception){
                    showEmptyState()
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, tag_string_req, response)
                }
            }, Response.ErrorListener { error ->
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
                showEmptyState()
                ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, tag_string_req, error)
            })

        // Initial timeout of 0 ms with Volley's default retry count and backoff multiplier; all
        // three requests here use the same policy.
        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        AppController.getInstance().addToRequestQueue(req)
    }

    private fun renewPolicy(){
        if(selectedPurchase == null){
            Utils.toast(myActivity(), getString(R.string.error_no_policy_selected_renew), Toast.LENGTH_LONG)
            return
        }

        showProgress(getString(R.string.loading____1))

        // Fetches the offering by the selected purchase's offering id, so renewal is priced from
        // that offering's pricing list.
        val tag_string_req = AppConfig.INSURANCE_URL() + "offerings/${selectedPurchase?.insuranceOfferingId?.`val`()}"

        val req = RenewPolicyRequest(this,
            tag_string_req,
            Request.Method.GET,
            tag_string_req,
            { response ->
                Utils.LogI(TAG, response)
                hideProgress()
                try{
                    // A parse failure, or any exception thrown inside confirmRenewal such as a
                    // missing pricing package, ends in this catch and the renewal error toast.
                    confirmRenewal(InsuranceOffering.fromJson(Utils.getJSONObject(response, "data")))
                }
                catch (e: Exception){
                    Utils.toast(myActivity(), getString(R.string.error_renewing_insurance))
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, tag_string_req, response)
                }
            },
            { error ->
                hideProgress()
                Utils.toast(myActivity(), getString(R.string.error_renewing_insurance))
                ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, tag_string_req, error)
            })

        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        AppController.getInstance().addToRequestQueue(req)
    }

    private fun confirmRenewal(purchase: InsuranceOffering){
        // Picks the package whose duration equals the months bought, and a null duration counts as
        // 1; for example monthsPurchased 3 matches duration 3, and if no package matches, first()
        // throws NoSuchElementException.
        val pricingPackage = purchase.pricing.first { (it.duration ?: 1) == selectedPurchase?.monthsPurchased }
        val c = Calendar.getInstance()
        // The expiry is the current time plus monthsPurchased months, or plus 1 month when that
        // value is null.
        c.add(Calendar.MONTH, selectedPurchase?.monthsPurchased ?: 1)
        val startDatePretty = Utils.prettyPrintDateTime(Date(), Utils.PrettyDateType.COMPACT)
        val expirationDate = Utils.prettyPrintDateTime(c.time, Utils.PrettyDateType.COMPACT)
        val cost = BigDecimal((pricingPackage.individualCost ?: 0).toDouble().toString())
        val price = CurrencyQuantity(cost, session.getCurrentUserCurrency()).prettyString()

        val message = getString(R.string.confirm_insurance_renewal, pricingPackage.getName(myActivity()), selectedPurchase?.insuranceOfferingName, startDatePretty, expirationDate, price)

        // The callback passes the same expirationDate string that the confirmation message showed,
        // and the success page later repeats it.
        BottomSheetWallet.newInstance(BottomSheetWallet.Action.INSURANCE, null, null, message) {
            purchaseRenewal(expirationDate)
        }.show(childFragmentManager, TAG)
    }

    private fun purchaseRenewal(expirationDate: String) {
        showProgress(getString(R.string.renewing_insurance))
        val errorMessage = getString(R.string.error_renewing_insurance)

        // The renew endpoint is keyed by purchase id, and the body sends the same month count used
        // to choose the price shown.
        val tag_string_req = AppConfig.INSURANCE_URL() + "purchases/${selectedPurchase?.id?.`val`()}/renew"
        val data = JSONObject()
        data.put("months_purchased", selectedPurchase?.monthsPurchased)

        val req = PurchaseRenewalRequest(this,
            tag_string_req,
            data,
            expirationDate,
            errorMessage,
            Request.Method.PATCH,
            tag_string_req,
            data,
            { response ->
                hideProgress()
                Utils.LogI(TAG, response)
                // The response body decides success here; when the check fails, the user gets the
                // generic renewal error toast.
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                    val nextIntent = Utils.Intent(myActivity(), SharedMainActivity::class.java)
                    Utils.putIntentExtra(nextIntent, ExtrasTag.name, ActivityName.SUCCESS_PAGE)
                    Utils.putIntentExtra(nextIntent, ExtrasTag.title, getString(R.string.insurance_renewed))
                    Utils.putIntentExtra(nextIntent, ExtrasTag.message, getString(R.string.insurance_purchased_message, expirationDate))
                    // Tells the success page that this flow was a renewal.
                    Utils.putIntentExtra(nextIntent, ExtrasTag.success_action, WalletSuccess.SuccessAction.RENEW_INSURANCE)
                    Utils.startActivity(myActivity(), nextIntent)
                }
                else{
                    Utils.toast(myActivity(), errorMessage)
                }
            },
            { error ->
                hideProgress()
                Utils.toast(myActivity(), errorMessage)
                Utils.LogE(TAG, "Error purchasing insurance: $error")
            })

        req.retryPolicy = DefaultRetryPolicy(
            0,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // Only this request is queued under TAG.
        AppController.getInstance().addToRequestQueue(req, TAG)
    }

    private fun fileClaim(){
        if(selectedPurchase == null){
            Utils.toast(myActivity(), getString(R.string.error_no_policy_selected_claim), Toast.LENGTH_LONG)
            return
        }

        // Claims are refused once Utils.dateIsOlder reports that the selected policy's expiration
        // date has passed.
        if(Utils.dateIsOlder(selectedPurchase!!.expirationDate)){
            Utils.toast(myActivity(), getString(R.string.error_submit_claim_expired), Toast.LENGTH_LONG)
            return
        }

        val nextIntent = Utils.Intent(myActivity(), FileClaimActivity::class.java)
        // The whole selected purchase goes to the claim screen as the data extra.
        Utils.putIntentExtra(nextIntent, ExtrasTag.data, selectedPurchase)
        Utils.startActivity(myActivity(), nextIntent)
    }

    private fun showData(){
        // Shows the action row and turns the claim and renew buttons back on after an empty state
        // disabled them.
        showViews(requireView().findViewById(R.id.actions))
        requireView().findViewById<Button>(R.id.fileClaim).isEnabled = true
        requireView().findViewById<Button>(R.id.renewPlan).isEnabled = true
    }

    /**
     * Keeps the action row visible but disables the claim and renew buttons, so neither can run
     * without a loaded policy.
     */
    private fun showEmptyState(){
        requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.no_active_insurance)
        requireView().findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_browse_insurance_products)
        hideViews(requireView().findViewById(R.id.topLayout))
        showViews(requireView().findViewById(R.id.emptyLayout), requireView().findViewById(R.id.actions))
        requireView().findViewById<Button>(R.id.fileClaim).isEnabled = false
        requireView().findViewById<Button>(R.id.renewPlan).isEnabled = false
    }
}
