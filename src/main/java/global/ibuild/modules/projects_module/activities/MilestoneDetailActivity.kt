/*
 * Shows a single milestone and drives the actions allowed on it for the current user role. Each
 * onResume calls loadMilestone, which fetches the milestone and, for Indian accounts, its funder
 * approval requests in one batched query. The milestone response feeds initData, which fills the
 * screen and maps status and role onto the two bottom buttons through primaryAction and
 * secondaryAction. Button clicks reach performAction, which records the milestone in the session
 * for later screens and then confirms, opens another screen or starts wallet approval. Approval
 * that fails for lack of funds keeps the wallet and amount, so a successful M-Pesa top-up result
 * can retry it.
 */
package global.ibuild.modules.projects_module.activities

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton

import global.ibuild.R
import global.ibuild.libraries.Camera.MilestoneCamera
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.MilestoneStatus
import global.ibuild.libraries.enums.TransactionType
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.Services.Mpesa
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.PhotoItem
import global.ibuild.modules.main_files.v2.WalletPicker
import global.ibuild.modules.payments_module.fragments.steps.WalletSuccess
import global.ibuild.modules.payments_module.models.MilestoneApprovalRequest
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.BoqAdapterLight
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.adapters.v2.MilestoneLifecycleAdapter
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildLocatingAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.shared_files.models.WalletModel
import global.ibuild.modules.supplies_module.models.GlobalProduct_Model2
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

class MilestoneDetailActivity : BaseActivity() {

    /**
     * Actions the two bottom buttons can trigger; initData and loadMilestone pick them and
     * performAction carries them out.
     */
    enum class MilestoneAction {
        Validate, Complete, Start, Certify, Close, SendBack, Approve, Reject, Edit, Delete, WalletTopUp
    }

    /**
     * Role of the logged-in user, read once in onCreate; initData compares it against the
     * AppConfig role constants to decide who may approve or validate.
     */
    private var userType: UserRoleModel? = null
    /**
     * Wrapped id from the launching intent; both request URLs in loadMilestone are built from it.
     */
    private lateinit var milestoneId: ID.Milestone
    private val TAG: String = javaClass.simpleName
    /**
     * Latest parsed milestone, replaced on every successful load; it stays null until the first
     * response arrives, and most methods dereference it with !! assuming that load has happened.
     */
    var milestone: Milestones_Model? = null
    private var mMap: GoogleMap? = null
    /**
     * True when the user's country matches India; only then does loadMilestone also ask for
     * approval requests that can unlock the Certify action.
     */
    private var isIndia = false
    /**
     * Wallet used in the last approval attempt; performAction reuses it so the picker is not shown
     * twice, and onActivityResult refreshes it after a top-up.
     */
    private var previousWallet: WalletModel? = null
    /**
     * Amount of the last approval attempt, kept so onActivityResult can repeat approveMilestone
     * with the same total.
     */
    private var pendingAmount: CurrencyQuantity? = null
    /**
     * Action bound to btn_action; reset to null on every initData, and performAction shows "not
     * supported" if it is still null.
     */
    private var primaryAction: MilestoneAction? = null
    private var secondaryAction: MilestoneAction? = null
    /**
     * Last approval request parsed for a closed milestone; it is public, so code holding this
     * activity can read it.
     */
    var milestoneApprovalRequest: MilestoneApprovalRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milestone_detail)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        Utils.setNavigationOnClickListener(findViewById(R.id.toolbar)) { finish() }
        // Role and country are read once here, so a role switch while this screen is open is only
        // seen after it is recreated.
        userType = session.userTypeCurrentlyLoggedIn
        val user = session.user
        isIndia = user.country.ibuildCountryId() == ClientCountry.INDIA.ibuildCountryId()
        milestoneId = ID.Milestone.wrap(Utils.getIntentLong(intent, ExtrasTag.milestoneId))
        // Stored in the session so screens opened from here can find the same milestone.
        session.milestoneBeingViewed_ID = milestoneId
        findViewById<IbuildRecyclerView>(R.id.boqRecycler).setHasFixedSize(false)
        findViewById<IbuildRecyclerView>(R.id.progressRecycler).setHasFixedSize(false)
        // Evidence thumbnails scroll horizontally and have a fixed size, while the BOQ and
        // lifecycle lists grow with their content.
        findViewById<IbuildRecyclerView>(R.id.evidenceRecycler).setHasFixedSize(true)
        findViewById<IbuildRecyclerView>(R.id.evidenceRecycler).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<Button>(R.id.btn_action).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                performAction(primaryAction)
            }
        })
        findViewById<Button>(R.id.btn_reaction).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                performAction(secondaryAction)
            }
        })
        // The capture button stays hidden until initData has a milestone to attach evidence to.
        findViewById<FloatingActionButton>(R.id.fab).hide()
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                processEvidenceCapturing()
            }
        })
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // The map may become ready before or after the milestone loads, so markers are drawn both
        // here and from initData; whichever runs second finds both the map and the images.
        mapFragment.getMapAsync { googleMap ->
            mMap = googleMap
            setMarkers()
        }
        // Pull-to-refresh reuses the same load path as onResume; initData turns the spinner off
        // again.
        Utils.setOnRefreshListener(findViewById(R.id.refresh)) { loadMilestone() }
    }

    /**
     * Renders the current milestone and picks the button actions; it does nothing while milestone
     * is null, so calling it before a load leaves the loader showing.
     */
    private fun initData() {
        if (milestone != null) {
            supportActionBar?.title = getString(R.string.milestone_args, milestone?.milestoneName)
            supportActionBar?.subtitle = milestone?.projectName
            findViewById<LoadingView>(R.id.loader).visibility = View.GONE
            findViewById<FloatingActionButton>(R.id.fab).show()
            findViewById<TextView>(R.id.description).text = milestone!!.description
            findViewById<TextView>(R.id.status).text = milestone!!.status.localize(this)
            findViewById<PhotoItem>(R.id.totalCost).setName(Utils.add(milestone!!.materialCostQuantity, milestone!!.laborCostQuantity).prettyString())
            findViewById<PhotoItem>(R.id.labor).setName(milestone!!.laborCostQuantity.prettyString())
            findViewById<PhotoItem>(R.id.materials).setName(milestone!!.materialCostQuantity.prettyString())
            // BOQ groups are flattened into one product list; a null boq leaves the list empty but
            // visible, and only an empty non-null boq hides the whole BOQ section.
            val boqAdapter = BoqAdapterLight(this, ArrayList<GlobalProduct_Model2>())
            if (milestone!!.boq != null)
                for (map in milestone!!.boq!!) {
                    boqAdapter.boqs.addAll(map.products)
                }
            findViewById<IbuildRecyclerView>(R.id.boqRecycler).adapter = boqAdapter
            findViewById<TextView>(R.id.totalMaterialCost).text = milestone!!.materialCostQuantity.prettyString()
            if (milestone!!.boq != null && milestone!!.boq!!.isEmpty())
                hideViews(this, findViewById(R.id.view7), findViewById(R.id.textView12), findViewById<IbuildRecyclerView>(R.id.boqRecycler), findViewById(R.id.textView13), findViewById<TextView>(R.id.totalMaterialCost))

            val progressAdapter = MilestoneLifecycleAdapter(this)
            findViewById<IbuildRecyclerView>(R.id.progressRecycler).adapter = progressAdapter
            if (milestone?.status_lifecycle != null)
                // Each lifecycle event is pushed into the adapter one at a time, in the order the
                // server returned them.
                for (event in milestone?.status_lifecycle!!) progressAdapter.updateEvent(event)
            if (milestone?.images != null) {
                // Images are reversed before display; tapping one starts a download of that media
                // item.
                val evidenceAdapter = MediaAdapter(this, milestone?.images!!.reversed().toMutableList(), MediaAdapter.EVIDENCE_VIEW) { media ->
                    ProjectUtils.InitializeFileDownload(media, this@MilestoneDetailActivity)
                }
                findViewById<IbuildRecyclerView>(R.id.evidenceRecycler).adapter = evidenceAdapter
                setMarkers()
            }
            // Only an empty list hides the evidence pane; a null images list falls to the else
            // branch and shows it.
            if (milestone!!.images != null && milestone!!.images!!.isEmpty())
                hideViews(this, findViewById<ConstraintLayout>(R.id.evidence))
            else
                showViews(this, findViewById<ConstraintLayout>(R.id.evidence))
            findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.VISIBLE
            // Both actions are cleared before the status switch, so a status that assigns nothing
            // leaves the buttons with no action rather than a stale one from the previous load.
            primaryAction = null
            secondaryAction = null
            val totalCost = milestone!!.laborCostQuantity.quantity.add(milestone!!.materialCostQuantity.quantity)
            // Customer or any of the three developer roles counts as the approving side; every
            // other role gets the contractor-side buttons below.
            val hasPermissionToAct = userType == AppConfig.customer || AppConfig.developer_administrator.let {
                listOf(it, AppConfig.developer_staff, AppConfig.developer).contains(userType)
            }

            // Status and role select the buttons: PENDING gives the approving side Approve/Reject
            // and others Delete; ONGOING and APPROVED give others Complete or Start; COMPLETED
            // gives the approving side Validate; every other case hides the pane.
            when (milestone!!.status) {
                MilestoneStatus.PENDING -> {
                    if (hasPermissionToAct) {
                        findViewById<Button>(R.id.btn_reaction).text = getString(R.string.reject)
                        findViewById<Button>(R.id.btn_action).text = getString(R.string.approve)
                        primaryAction = MilestoneAction.Approve
                        secondaryAction = MilestoneAction.Reject
                    } else {
                        findViewById<Button>(R.id.btn_reaction).text = getString(R.string.delete)
                        findViewById<Button>(R.id.btn_action).text = getString(R.string.edit)
                        // The edit button is hidden, so in this branch only Delete can be pressed.
                        findViewById<Button>(R.id.btn_action).visibility =  View.GONE
                        primaryAction = MilestoneAction.Edit
                        secondaryAction = MilestoneAction.Delete
                    }
                }
                MilestoneStatus.ONGOING -> {
                    if (hasPermissionToAct) {
                        findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.GONE
                    } else {
                        findViewById<Button>(R.id.btn_reaction).visibility = View.GONE
                        findViewById<Button>(R.id.btn_action).text = getString(R.string.confirm_completion)
                        primaryAction = MilestoneAction.Complete
                    }
                }
                MilestoneStatus.APPROVED -> {
                    if (hasPermissionToAct) {
                        findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.GONE
                    } else {
                        findViewById<Button>(R.id.btn_reaction).visibility = View.GONE
                        findViewById<Button>(R.id.btn_action).text = getString(R.string.start_milestone)
                        primaryAction = MilestoneAction.Start
                    }
                }
                MilestoneStatus.PENDING_REVIEW -> {
                    findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.GONE
                }
                MilestoneStatus.COMPLETED -> {
                    if (hasPermissionToAct) {
                        findViewById<Button>(R.id.btn_reaction).visibility = View.GONE
                        findViewById<Button>(R.id.btn_action).text = getString(R.string.validate)
                        primaryAction = MilestoneAction.Validate
                    } else {
                        findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.GONE
                    }
                }
                else -> {
                    findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.GONE
                }
            }
            findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
        } }

    /**
     * Adds one map marker per evidence image and moves the camera to the last one at zoom 12; it
     * does nothing until both the map and the images exist.
     */
    private fun setMarkers() {
        if (milestone?.images != null) {
            var coordinates: LatLng? = null
            milestone!!.images?.forEach { m ->
                coordinates = LatLng(m.lat?.toDouble() ?: 0.0, m.lng?.toDouble() ?: 0.0)
                mMap?.addMarker(
                    MarkerOptions()
                        .position(coordinates!!)
                        .title(m.name)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))
                )
            }
            // coordinates stays null only when the image list is empty, which keeps the camera
            // where it is.
            if (coordinates != null) mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(coordinates!!, 12f))
        } }

    /**
     * Fetches the milestone and, for India, its approval requests in one list query whose response
     * "data" array holds one result per URL, in order.
     */
    internal fun loadMilestone() {
        val q1 = AppConfig.MILESTONES_URL() + "/$milestoneId"
        // Filters approval requests to this milestone whose selected wallet has the
        // downpayment_for_loan_type_a type.
        val q2 = AppConfig.FUNDER_URL() + "/milestoneapprovalrequests?milestones.id=$milestoneId&selected_wallet.type=downpayment_for_loan_type_a"
        val queryBody = Utils.makeSimpleListQueryBody(session, q1, if (isIndia) q2 else null)
        showProgress(getString(R.string.loading_data___))
        val request = Utils.makeSimpleListQuery(
            session, this,
            Response.Listener { jObj ->
                try {
                    val dataArray = jObj.optJSONArray("data")
                    if (dataArray != null) {
                        // Entry 0 of the batched response is the milestone; a bad status there
                        // skips initData without showing a message.
                        val milestoneJson = Utils.getJSONObject(dataArray, 0)
                        val isGood = AppConfig.isResponseGoodToProceed_Without_Message(milestoneJson, this@MilestoneDetailActivity)
                        if (isGood) {
                            val data = milestoneJson.optJSONObject("data")
                            if (data != null) {
                                this.milestone = Milestones_Model.fromJson(data)
                                initData()
                            }
                        }
                        // Entry 1 is the approval-request result; it is read even outside India,
                        // where only one URL was sent.
                        val ma = Utils.getJSONObject(dataArray, 1)
                        if (AppConfig.isResponseGoodToProceed_Without_Message(ma, this@MilestoneDetailActivity)) {
                            val dataArr2 = Utils.getJSONArray(ma, "data")
                            // Certify is offered only when the milestone just rendered is CLOSED
                            // and approval data came back; this runs after initData, so it
                            // overrides the pane that initData hid.
                            if (dataArr2 != null && milestone?.status == MilestoneStatus.CLOSED) {
                                // Every approval is parsed, but each one overwrites the field, so
                                // only the last one in the array is kept.
                                for (approval in (0 until dataArr2.length()).map{ i -> Utils.getJSONObject(dataArr2, i) }) {
                                    this.milestoneApprovalRequest = MilestoneApprovalRequest.fromJson(approval, null)
                                }
                                findViewById<ConstraintLayout>(R.id.bottom_pane).visibility = View.VISIBLE
                                findViewById<Button>(R.id.btn_reaction).visibility = View.GONE
                                findViewById<Button>(R.id.btn_action).text = getString(R.string.certify_payment)
                                primaryAction = MilestoneAction.Certify
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Errors that Utils.unattached matches are dropped silently; any other error
                    // is reported together with the query and the raw response.
                    if (!Utils.unattached(ex)){
                        ExceptionHandler.handleAndContinue(ex, this, this, queryBody, jObj)
                    }
                }
                // Placed after the try/catch so the progress dialog closes whether parsing
                // succeeded or threw.
                dismissProgress()
            },
            queryBody
        )
        // The first try has a timeout of zero milliseconds, with the library's default retry count
        // and backoff multiplier.
        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Copies the milestone's name, id, total, project and business into the session before acting,
     * since the confirmation actions and shared screens opened below read them from there.
     */
    private fun performAction(action: MilestoneAction?) {
        val total = Utils.add(milestone!!.laborCostQuantity, milestone!!.materialCostQuantity)
        session.milestoneBeingViewed_NAME = milestone!!.milestoneName
        session.milestoneBeingViewed_ID = milestone!!.milestoneId
        session.milestoneBeingViewed_TOTAL = total
        session.projectBeingViewedID = milestone!!.projectId
        session.milestoneBeingViewed_BUSSINESS_NAME = milestone!!.businessName
        session.milestoneBeingViewed_Business_ID = milestone!!.businessId
        when (action) {
            MilestoneAction.Approve -> {
                val total = Utils.add(milestone!!.laborCostQuantity, milestone!!.materialCostQuantity)
                val user = session.user
                val country = ClientCountry.get(user?.country_id)
                // a single wallet option outside monopoly-funder countries is used directly
                if (!country.isMonopolyFunder && Utils.selectedWalletOptionsForContext(session, this, true).size <= 1) {
                    val walletId = Utils.selectedUserWallet(session.user!!.uuid, session, IbuildLocatingAppCompatActivity.context, WalletModel.SelectionStrategy.USE_DEFAULT)
                    val wallet = WalletModel.find(walletId)
                    approveMilestone(wallet, total)
                } else {
                    // start wallet picker
                    val wallet = previousWallet
                    // A wallet chosen earlier in this screen is reused, so a retry after a top-up
                    // skips the picker.
                    if (wallet != null) {
                        approveMilestone(wallet, total)
                    } else {
                        val wpicker = WalletPicker.newInstance(total) { wallet: WalletModel ->
                            if (wallet.user_id != null) session.currentPersonalWallet = wallet else session.currentBusinessWallet = wallet
                            approveMilestone(wallet, total)
                        }
                        wpicker.show(supportFragmentManager, "wallet_picker")
                    }
                }
            }
            MilestoneAction.Reject ->
                ProjectUtils.promptConfirmation(this, getString(R.string.reject_milestone), getString(R.string.are_you_sure_you_want_to_reject_as_a_milestone_with_arg, milestone!!.milestoneName), getString(R.string.reject), MilestoneDetailRejectAction(this))
            MilestoneAction.Start ->
                ProjectUtils.promptConfirmation(this, getString(R.string.start_milestone), getString(R.string.are_you_sure_you_want_to_start_with_arg, milestone!!.milestoneName), getString(R.string.start), MilestoneDetailStartAction(this))
            MilestoneAction.Certify -> {
                // Certification uses the picker without an amount and hands the chosen wallet to
                // MilestoneDetailApproveAction.
                val wpicker = WalletPicker.newInstance(null, null,
                    MilestoneDetailApproveAction(this)
                )
                wpicker.show(supportFragmentManager, "wallet_picker")
            }
            MilestoneAction.Complete -> {
                // A milestone with an empty image list cannot be marked complete; the alert's
                // button starts evidence capture instead, while a null list goes straight on to
                // completion.
                if (milestone?.images != null && milestone?.images!!.isEmpty()) alert(
                    getString(R.string.add_evidence), getString(R.string.please_add_evidence)) {
                        processEvidenceCapturing()
                    }
                else {
                    // The shared validation screen reads this session value to tell completion
                    // ("completion") apart from validation ("validation").
                    session.milestoneCurrentProcess = "completion"
                    val completionIntent = Utils.Intent(this, SharedMainActivity::class.java)
                    Utils.putIntentExtra(completionIntent, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME)
                    Utils.startActivity(this, completionIntent)
                }
            }
            MilestoneAction.Delete ->
                ProjectUtils.promptConfirmation(this, getString(R.string.delete_milestone), getString(R.string.are_you_sure_you_want_to_delete_as_a_milestone_with_arg, milestone!!.milestoneName), getString(R.string.delete), MilestoneDetailDeleteAction(this))
            MilestoneAction.Validate -> {
                session.milestoneCurrentProcess = "validation"
                val validationIntent = Utils.Intent(this, SharedMainActivity::class.java)
                Utils.putIntentExtra(validationIntent, ExtrasTag.name, ActivityName.VALIDATE_MILESTONE_ACTIVITY_NAME)
                Utils.startActivity(this, validationIntent)
            }
            MilestoneAction.WalletTopUp -> {
                Utils.LogI("Try to top up wallet!")
                Utils.goToWallet(IbuildLocatingAppCompatActivity.context)
            }
            else -> Utils.toast(this, getString(R.string.action_not_supported))
        } }

    /**
     * Checks that the wallet covers the total plus the transaction charge, then approves through
     * the monopoly-funder path or the direct path; on success it reloads this milestone and opens
     * a success page.
     */
    private fun approveMilestone(wallet: WalletModel, total: CurrencyQuantity) {
        // Saved before the balance check so that a top-up started from insufficientBalance can
        // return through onActivityResult and retry with the same wallet and amount.
        previousWallet = wallet
        pendingAmount = total
        val walletMaxLimit = wallet.available_amount
        val totalPlusCharge = AppConfig.getAmountPlusApplicableTransactionCharge(TransactionType.PAYMENT_FOR_COMPLETED_MILESTONE, total, Utils.MC_LIABILITIES)
        // The shortfall is the charged total minus the available amount: with 900 available, a
        // 1000 total and a charge of 20, totalPlusCharge is 1020, so 120 is reported in the
        // wallet's currency.
        if (walletMaxLimit < totalPlusCharge.quantity) insufficientBalance(Utils.getCurrencyQuantity(totalPlusCharge.quantity.subtract(walletMaxLimit), wallet.currencyObject))
        else if (session.userCountry.isMonopolyFunder) {
            // monopoly path
            if (Utils.showAddFunderLoanNag(session)) {
                Utils.startActivity(
                    this,
                    Utils.Intent(this, SharedMainActivity::class.java)
                        .putExtra("name", ActivityName.FUNDER_ID_PAGE)
                )
            } else {
                // The prompt helper shows and hides progress through these two callbacks, and runs
                // the trailing block only when approval succeeds.
                ProjectUtils.approveMilestoneWithPrompt(milestone!!, wallet.id, this@MilestoneDetailActivity, ({ m -> showProgress(m) }), ({ dismissProgress() })) {
                    // Reloading refreshes the status shown behind the success page; the message is
                    // built from the milestone still held at this point.
                    loadMilestone()
                    val message = getString(R.string.loan_sent_for_review_by_funder, milestone!!.milestoneName, CurrencyQuantity.prettyString(total))
                    Utils.startActivity(
                        this@MilestoneDetailActivity,
                        Utils.Intent(this@MilestoneDetailActivity, SharedMainActivity::class.java)
                            .putExtra("name", ActivityName.SUCCESS_PAGE)
                            .putExtra("message", message)
                            .putExtra("success_action", WalletSuccess.SuccessAction.MilestoneLoanReview)
                    ) }
            }
        } else {
            // non-monopoly path
            ProjectUtils.approveMilestoneWithPrompt(
                milestone!!,
                wallet.id,
                this@MilestoneDetailActivity,
                ({ m -> showProgress(m) }),
                ({ dismissProgress() })
            ) {
                // The direct path uses the same reload-then-success flow, with a message that
                // names the business being paid.
                loadMilestone()
                val message = getString(R.string.milestone_approved_successfuly, milestone!!.milestoneName, CurrencyQuantity.prettyString(total), milestone!!.businessName)
                Utils.startActivity(
                    this@MilestoneDetailActivity,
                    Utils.Intent(this@MilestoneDetailActivity, SharedMainActivity::class.java)
                        .putExtra("name", ActivityName.SUCCESS_PAGE)
                        .putExtra("message", message)
                        .putExtra("success_action", WalletSuccess.SuccessAction.MilestoneApproved)
                )
            }
        } }

    /**
     * Needs both fine and coarse location before doing anything; it hands the last known position
     * to the shared location handler and then opens the milestone camera.
     */
    private fun processEvidenceCapturing() {
        if (checkforPerms(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            // initialize
            showProgress(getString(R.string.initializing___))
            com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(this).also {
                it.lastLocation.addOnSuccessListener(this) { location ->
                    dismissProgress()
                    // The last known location can be null, for example when none has been recorded
                    // yet; the camera still opens, only without a new location being handled.
                    if (location != null) {
                        Utils.LogE(TAG, "Location found: ${location.latitude}, ${location.longitude}")
                        Utils.handleFoundLocation(session, location, null, this, null)
                    } else Utils.LogE(TAG, "Location not found")
                    MilestoneCamera().open(this, MilestoneCamera::class.java)
                } } } }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful M-Pesa result triggers anything; the balance of the previous wallet is
        // reloaded before approval is tried again.
        if (requestCode == Mpesa.MPESA_REQUESTCODE && resultCode == RESULT_OK) loadWalletBalance(false, previousWallet?.id) { response ->
            val user = session.user
            // The wallet is looked up again in the refreshed user data to get its new balance; if
            // it is no longer found, previousWallet becomes null and no retry happens.
            previousWallet = user.wallets.find { wallet -> wallet.id == previousWallet?.id }
            if (previousWallet != null && pendingAmount != null) approveMilestone(previousWallet!!, pendingAmount!!)
        } }

    /**
     * While the in-layout loader is still visible, before the first initData, the base progress
     * dialog is suppressed so two indicators never show at once.
     */
    override fun showProgress(msg: String) {
        val loader = findViewById<LoadingView>(R.id.loader)
        if (loader.visibility == View.GONE) super.showProgress(msg)
    }

    /**
     * The milestone is reloaded on every resume, including the first one after onCreate, so
     * changes made on screens opened from here appear on return.
     */
    override fun onResume() { super.onResume().also { loadMilestone() } }
}
