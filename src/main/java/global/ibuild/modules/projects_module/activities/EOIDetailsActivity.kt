/*
 * Shows one expression of interest from a quotation request in two tabs, request details and
 * contractor details, and lets the user accept or decline it. onCreate parses the request from the
 * intent's raw JSON extra, takes the first interested business and works out a fee, then builds
 * the fragments and buttons. Accepting opens an invite bottom sheet whose callback either approves
 * at once or first pays the fee through makePayment, which then calls acceptEOI and, on success,
 * showSuccess. Accept and decline both call ProjectUtils.updateExpressionRequest with the request
 * id and business id taken from the shared fields.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.view.View
import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.fragments.BottomSheetInviteContractor
import global.ibuild.modules.projects_module.fragments.ContractorDetailsFragment
import global.ibuild.modules.projects_module.fragments.EOIDetailsFragment
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.support_modules.helpers.AppConfig
import kotlinx.android.synthetic.main.activity_e_o_i_details.*
import org.json.JSONObject

class EOIDetailsActivity : BaseActivity() {
    private var projectDetails: EOIDetailsFragment? = null
    private var contractorDetails: ContractorDetailsFragment? = null
    private lateinit var pagerAdapter: PagerAdapter

    var projecQuotationRequest: ProjectQuotationRequestModel? = null
    var business:Businesses_Model?=null
    /**
     * The QUOTATION_DEPOSIT transaction charge applied to a zero amount in the user's currency. If
     * it stays null, makePayment stops with a toast.
     */
    var flatFee: CurrencyQuantity?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_e_o_i_details)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        val raw = Utils.getIntentString(intent, ExtrasTag.raw)
        // org.json throws a JSONException here if the extra is not valid JSON, and the screen is
        // never built.
        projecQuotationRequest = ProjectQuotationRequestModel.fromJson(JSONObject(raw), false, session)
        supportActionBar?.apply {
            subtitle = projecQuotationRequest?.projectName

        }
        // Only the first interested business is used. If the list is empty or missing, business is
        // null and every id and name below is null or empty.
        business = projecQuotationRequest?.businesses_expressing_interest?.firstOrNull()
        flatFee = AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.QUOTATION_DEPOSIT, CurrencyQuantity(Utils.BD_ZERO, session.currentUserCurrency), Utils.MC_LIABILITIES
        )

        projectDetails = EOIDetailsFragment().apply {
            initData(projecQuotationRequest)
        }
        contractorDetails = ContractorDetailsFragment().apply {
            arguments = Bundle().apply {
                // The request's own businessId takes priority, and business?.id is used only when
                // that is null.
                putSerializable("id", projecQuotationRequest?.businessId ?: business?.id)
            }
        }

        pagerAdapter = PagerAdapter(supportFragmentManager, this).apply {
            addFrag(projectDetails!!, getString(R.string.repair_details))
            addFrag(contractorDetails!!, getString(R.string.contractor)) }

        viewpager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewpager)

        // A null request gives a null status, which is not UNKNOWN, so the buttons are hidden.
        // They stay visible only while the status is still UNKNOWN.
        val status = projecQuotationRequest?.getExpression_of_interestStatus(business?.id)
        if(status != ExpressionOfInterestStatus.UNKNOWN)
            navigator.visibility = View.GONE

        accept.setOnClickListener{
            // The first callback decides how acceptance proceeds. The trailing callback only hides
            // the accept and decline buttons.
            BottomSheetInviteContractor.newInstance(business?.name ?: "", business?.id, projecQuotationRequest?.id, {
                // pre-release feature 2 accepts directly without the payment step
                if(session.enablePreReleaseFeature(2))
                    acceptEOI()
                else
                    makePayment()
            }){
                navigator.visibility = View.GONE
            }.show(supportFragmentManager, "dsfdf")
        }
        decline.setOnClickListener {
            showProgress()
            // Declining sends REJECTED and shows the result through successEOI with false.
            // Progress is hidden on dismiss whatever the outcome.
            ProjectUtils.updateExpressionRequest(this, ExpressionOfInterestStatus.REJECTED, projecQuotationRequest?.id, business?.id, onSuccess = {
                ProjectUtils.successEOI(false, this, business?.name)
            }, onDismiss = {
                hideProgress()
            })
        }
    }

    fun makePayment() {
        // The field is copied into a local val so the null check smart-casts it for the payFor
        // call.
        val flatFee = this.flatFee
        if (flatFee == null) {
            val msg = getString(global.ibuild.R.string.no_transactions_found)
            toast(msg)
            return
        }
        // acceptEOI runs only from payFor's success callback, so approval is never sent for an
        // unpaid fee on this path.
        payFor(
            TransactionType.QUOTATION_DEPOSIT, flatFee, {
                acceptEOI()
            },{
                hideProgress()
            },"fees"){}
    }

    fun acceptEOI() {
        showProgress()
        // On dismiss the buttons are hidden as well as the progress, so the user cannot send a
        // second approval.
        ProjectUtils.updateExpressionRequest(this, ExpressionOfInterestStatus.APPROVED, projecQuotationRequest?.id, business?.id, onSuccess = {
            showSuccess()
        }, onDismiss = {
            hideProgress()
            navigator.visibility = View.GONE
        })
    }

    private fun showSuccess() {
        // Stores the project id in the session before launching the success page.
        session.projectBeingViewedID = projecQuotationRequest?.projectId
        Utils.startActivity(this, Utils.Intent(this, SharedMainActivity::class.java)
            .putExtra("name", ActivityName.SUCCESS_PAGE)
            .putExtra("message",getString(R.string.contractor_invite_success_msg, business?.name, flatFee?.prettyString()))
            .putExtra("title",getString(R.string.contractor_invited))
            .putExtra(ExtrasTag.user_id.name, business?.id.toString())
            .putExtra(ExtrasTag.username.name, business?.name)
            .putExtra("msg_prompt", getString(R.string.message_contractor))
            .putExtra("chat_with", getString(R.string.view_project))
            .putExtra("success_action", WalletSuccess.SuccessAction.ACCEPT_QUOTATION)
        )
        // Finishes after launching the success page, so going back does not return to this
        // request.
        finish()
    }
}
