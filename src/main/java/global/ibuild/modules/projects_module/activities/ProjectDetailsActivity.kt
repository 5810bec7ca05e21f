/*
 * Shows one project's details in a collapsing header with a map, a tab pager and an action button
 * that depends on the viewer's role. onCreate adds the details tab, wires the UI and sends one
 * combined request. Its sub-responses are handled in a fixed order: checklist (owner only),
 * project, bids (owner only), images, documents. Parsing the project decides, from role, ownership
 * and status, which tabs are appended and what the action button, floating menu and recall button
 * offer. The chosen Action is kept in selectedAction and run by performAction, which opens the
 * matching screen or dialog; recall and delete go through ProjectUtils with this activity's
 * progress callbacks.
 */
package global.ibuild.modules.projects_module.activities

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.appbar.AppBarLayout

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectStatus
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.main_files.custom_views.color
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.custom_views.toHtml
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneCreationActivity
import global.ibuild.modules.main_files.forms.project_creation.ProjectEditActivity
import global.ibuild.modules.main_files.forms.quote_submission.SubmitQuoteActivity
import global.ibuild.modules.main_files.forms.request_quote.RequestQuoteActivity
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.main_files.v2.DashboardActivity
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.fragments.MilestoneListingFragment
import global.ibuild.modules.projects_module.fragments.PhaseListingFragment
import global.ibuild.modules.projects_module.fragments.ProjectDetailFragment
import global.ibuild.modules.projects_module.fragments.ProjectEstimatesFragment
import global.ibuild.modules.projects_module.fragments.TenderListingFragment
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.IbuildOnPageChangeListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.chats.fragments.ChatsFragment
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.io.Serializable

import kotlinx.android.synthetic.main.activity_project_details.*

import org.json.JSONObject

class ProjectDetailsActivity : IbuildAppCompatActivity() {

    private val TAG = this::class.java.simpleName

    private val session = SessionManager.session()
    /**
     * Role is read once when the activity is constructed, and every role check below compares
     * against this snapshot rather than re-reading the session.
     */
    private val userType: UserRoleModel? = session.userTypeCurrentlyLoggedIn

    /**
     * Set in onCreate from the intent before anything reads it; every URL in getData and most
     * navigation extras are built from it.
     */
    private lateinit var projectId: ID.Project
    /**
     * May stay null: ExpressInterest then throws, while AddMilestone and SubmitQuote pass it on as
     * a null extra.
     */
    private var requestId: ID.QuotationRequest? = null
    /**
     * Kept only when the milestones tab is added; AddMilestone reads its milestoneNames, so
     * viewers without that tab send none.
     */
    private var milestoneListingFragment: MilestoneListingFragment? = null

    /**
     * Null until the project response is parsed; click handlers and setMarker check it, while
     * getProjectData and ConfirmDeleteListener assert it non-null.
     */
    internal var projectModel: global.ibuild.modules.projects_module.models.Projects_Model? = null

    private var pagerAdapter: PagerAdapter? = null
    private var map: GoogleMap? = null
    /**
     * Filled by getMiyamotoData, which runs only for the project's owner, and handed to the phases
     * tab; they stay null for other viewers.
     */
    private var miyamotoCheckList: CheckList? = null
    private var checkListRes: JSONObject? = null

    /**
     * Action bound to btn_action by initButton; null when the button shows a disabled label or no
     * case applies.
     */
    private var selectedAction: Action? = null
    private val argb = ArgbEvaluator()
    /**
     * Collapse state seen on the previous offset callback, so the palette and arrow icon switch
     * only when it flips.
     */
    private var collapsed: Boolean = false

    /**
     * Action panel visibility recorded on entering the last tab, so leaving it restores the panel
     * only if it was showing.
     */
    private var panelWasVisible: Boolean = false
    private var privateTender = false

    /**
     * Request codes for startActivityForResult; only PROJECT_LOAD_MILESTONE gets its own handling
     * in onActivityResult.
     */
    private val PROJECT_EDIT = 932
    private val PROJECT_LOAD_MILESTONE = 2090

    private lateinit var projectDetails: ProjectDetailFragment

    /**
     * Bid requests offered for recall; each entry uses request_id as both id and value, and
     * confirmRecall removes the recalled one by value.
     */
    var bids: MutableList<GridSelection> = ArrayList()

    /**
     * Project types whose customers get an estimates tab instead of a quotes tab.
     */
    private val repairTypes: Array<ProjectType> = arrayOf(ProjectType.REPAIR)

    /**
     * Header views slid sideways as the app bar collapses; lazy because the synthetic view lookups
     * need the content view set first.
     */
    private val translatable by lazy {
        arrayOf(customerName, customerPhoto, projectName)
    }

    /**
     * Full horizontal shift at complete collapse: 40dp converted to pixels by K.dpToPx on first
     * use.
     */
    private val translation by lazy {
        K.dpToPx(40, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_details)
        Utils.setOnClickListener(backBtn, View.OnClickListener {
            onBackPressed()
        }, this, null)

        // Ids come from intent extras; a missing privateTender flag counts as false.
        projectId = ID.Project.wrap(Utils.getIntentLong(intent, ExtrasTag.projectId))
        requestId = ID.QuotationRequest.wrap(Utils.getIntentLong(intent, ExtrasTag.requestId))
        privateTender = Utils.getIntentBoolean(intent, ExtrasTag.privateTender, false)
        // The details fragment must be the first tab and must exist before getData, whose
        // callbacks feed it data and append further tabs after it.
        projectDetails = ProjectDetailFragment()
        pagerAdapter = PagerAdapter(supportFragmentManager, this)
        addFrag(projectDetails, getString(R.string.details))
        viewpager.adapter = pagerAdapter
        tabLayout.setupWithViewPager(viewpager)
        // initUi runs before getData, so listeners, the map callback and click handlers already
        // exist when the response arrives.
        initUi()
        getData()
    }

    /**
     * Sends six URLs as one list query; the handler reads the results by position in the order
     * passed: 0 project, 1 images, 2 documents, 3 quotation requests, 4 milestones, 5 checklists.
     */
    private fun getData() {
        Utils.LogE(
            TAG, "Loading details for project: $projectId"
        )
        val project = "${AppConfig.PROJECTS_URL()}/$projectId"
        val projectImages = "${AppConfig.PROJECTS_URL()}/$projectId/images"
        val docs = "${AppConfig.PROJECTS_URL()}/$projectId/documents"
        val quotes = "${AppConfig.QUOTATION_REQUESTS()}/?projects.project_id=$projectId"
        val milestones = "${AppConfig.MILESTONES_URL()}/?project_id=$projectId"
        val checkList = "${AppConfig.MIYAMOTO()}/checklists?item_id=$projectId"
        val query = Utils.makeSimpleListQueryBody(
            session, project, projectImages, docs, quotes, milestones, checkList
        )
        showProgress(getString(R.string.loading_data___))
        val jsonArrayRequest = Utils.makeSimpleListQuery(
            session,
            this,
            object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    Utils.LogI(TAG, "Response: ", jObj)
                    try {
                        val data = jObj.optJSONArray("data")
                        if (data != null) {
                            // Owner id is taken from data[0].data.user_id, the project object
                            // itself, and compared with the logged-in user's uuid.
                            val id = Utils.getUserID(
                                Utils.getJSONObject(Utils.getJSONObject(data, 0), "data"),
                                "user_id"
                            )
                            // Checklists and bids are only loaded for the project's owner
                            if (session.user.uuid == id) {
                                // The checklist is parsed before getProjectData because that
                                // method hands miyamotoCheckList and checkListRes to the phases
                                // tab.
                                getMiyamotoData(Utils.getJSONObject(data, 5))
                            }
                            val projectData = Utils.getJSONObject(data, 0)
                            // The milestones response at index 4 is not parsed here; it is passed
                            // as-is to the milestones fragment.
                            getProjectData(projectData, Utils.getJSONObject(data, 4))
                            if (session.user.uuid == id) {
                                // Bids are parsed after the project because getBidsData reads
                                // projectModel's status to decide recall visibility.
                                getBidsData(Utils.getJSONObject(data, 3))
                            }
                            getImagesData(Utils.getJSONObject(data, 1))
                            getDocumentsData(Utils.getJSONObject(data, 2))
                        }
                    } catch (e: Exception) {
                        // Exceptions flagged by Utils.unattached are dropped silently; others are
                        // reported together with the query and response, and execution continues.
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, this, this, query, jObj)
                        }
                    }
                    // Outside the try, so the progress dialog closes whether parsing succeeded or
                    // threw.
                    dismissProgress()
                }
            },
            query
        )
        // Replaces Volley's default retry policy for this combined request.
        jsonArrayRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(jsonArrayRequest)
    }

    /**
     * Only the first parsed checklist becomes miyamotoCheckList. An empty array sets it to null; a
     * missing array leaves both fields as they were.
     */
    private fun getMiyamotoData(response: JSONObject) {
        val proceed = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
        if (proceed) {
            val categories = Utils.getJSONArray(response, "data")
            categories?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }?.let { objs ->
                miyamotoCheckList = objs.map {
                    checkListRes = it
                    CheckList.fromJSON(it)
                }.firstOrNull()
            }
        }
    }

    /**
     * Parses the model, publishes it to the session and appends tabs by role and status. For
     * example, a customer who owns a repair project in BID gets Details, Estimates, Milestones and
     * Chats. Nothing happens if the response is rejected.
     */
    private fun getProjectData(response: JSONObject, milestoneRes: JSONObject) {
        val proceed = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
        if (proceed) {
            projectModel = global.ibuild.modules.projects_module.models.Projects_Model.fromJson(
                response.optJSONObject("data"), session
            )

            // The session records the project's name and id, and caches the parsed model keyed by
            // projectId.
            session.projectBeingViewedNAME = projectModel?.projectName
            session.projectBeingViewedID = projectId
            session.projectMapPut(projectId, projectModel)

            K.loadImageFromUrl(
                projectModel?.projectImage,
                projectId.toString(),
                customerPhoto,
                R.drawable.default_avatar
            )

            // Customers get one extra tab right after Details: estimates for repair projects, and
            // the project's quotation requests otherwise.
            if (userType == AppConfig.customer) {
                if (repairTypes.contains(projectModel?.projectType)) {
                    addFrag(
                        frag = ProjectEstimatesFragment.newInstance(projectId),
                        title = getString(R.string.estimates)
                    )
                } else {
                    addFrag(
                        frag = TenderListingFragment.newInstance(
                            TenderListingFragment.LoadType.ByProject,
                            projectId,
                            true
                        ),
                        title = getString(R.string.quotes)
                    )
                }
            }

            // True when the expression-of-interest map has an entry for the logged-in business; a
            // missing map counts as false.
            val expressedEoI =
                projectModel!!.expression_of_interest_data?.let {
                    it[session.businessLoggedInId] != null
                } ?: false

            // Extra tabs and the action button go to the owner, a business that expressed
            // interest, professionals, or users whose country has isMonopolyFunder set. Everyone
            // else has the action panel and floating menu hidden.
            if (session.user.uuid == projectModel?.uid!! || expressedEoI
                || session.isProfessional || session.userCountry.isMonopolyFunder
            ) {
                // Milestones are listed for ONGOING and BID projects, and for COMPLETED ones only
                // when the viewer is not a professional.
                if (projectModel?.projectStatus == ProjectStatus.ONGOING || projectModel?.projectStatus == ProjectStatus.BID ||
                    (projectModel?.projectStatus == ProjectStatus.COMPLETED && !session.isProfessional)
                ) {
                    milestoneListingFragment = MilestoneListingFragment.newInstance(
                        MilestoneListingFragment.LoadType.ByProject,
                        projectId
                    )
                    milestoneListingFragment?.milestoneRes = milestoneRes
                    addFrag(
                        milestoneListingFragment!!,
                        getString(R.string.milestones)
                    )
                }
                // Chat is marked closed for every status except DRAFTS and BID, e.g. ONGOING or
                // COMPLETED.
                val isClosed =
                    !arrayOf(ProjectStatus.DRAFTS, ProjectStatus.BID).contains(projectModel?.projectStatus)
                // Non-professionals get the project chat as the last tab; professionals get the
                // phases tab built from the checklist parsed earlier.
                if (!session.isProfessional) {
                    addFrag(
                        frag = ChatsFragment.newInstance(
                            projectId.toString(),
                            ChatItemType.PROJECT,
                            projectModel?.projectName,
                            isClosed
                        ), title = getString(R.string.chats)
                    )
                } else {
                    addFrag(
                        PhaseListingFragment.newInstance(
                            miyamotoCheckList,
                            checkListRes,
                            projectId.`val`()
                        ),
                        getString(R.string.phases)
                    )
                }
                initButton()
            } else {
                hideViews(
                    this,
                    actionPanel,
                    fab_menu
                )
            }
            // The details fragment receives the model for every viewer, whether or not the extra
            // tabs were added.
            projectDetails.initData(projectModel)

            // The budget is converted into the user's currency before formatting; with no budget
            // the text keeps its layout value.
            projectModel?.projectBudget?.let { budget ->
                val budgetAmount =
                    Utils.getCurrencyQuantity(budget, session.currentUserCurrency)
                budgetMain.text = toHtml(
                    getString(
                        R.string.budget_html,
                        budgetAmount.prettyString()
                    )
                )
            }

            projectName.text = projectModel?.projectName
            customerName.text = projectModel?.customerName
            customerName.text = projectModel?.projectType?.localize(this)

            // When the owner is in the session's user cache, their profile picture is loaded into
            // the same view as the project image above.
            projectModel?.uid?.let {
                session.userMapGet(it)?.apply {
                    Utils.loadProfilePicture(this, customerPhoto, IbuildAppCompatActivity.context)
                }
            }

            // Places the marker if the map is already ready; otherwise onMapReady calls setMarker,
            // and projectModel is set by then.
            setMarker()
            // Opens the tab named by the intent's tab extra, defaulting to 0 (Details). This runs
            // after tabs are added so higher indexes exist.
            viewpager.currentItem = intent.getIntExtra("tab", 0)
        }
    }

    /**
     * Turns quotation requests into spinner entries for recall. The visibility check below runs
     * even when the response is rejected, using whatever bids already holds.
     */
    private fun getBidsData(response: JSONObject) {
        val proceed = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
        if (proceed) {
            val data = Utils.getJSONArray(response, "data")
            val tenders = data?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                ?.map {
                    return@map ProjectQuotationRequestModel.fromJson(it, false, session)
                }
                ?.map {
                    GridSelection(
                        title = it.quoteRequestTitle,
                        id = it.request_id,
                        value = it.request_id
                    )
                }

            tenders?.let { bids = it.toMutableList() }
        }

        if (userType == AppConfig.customer) {
            // Recall shows only for customers with at least one bid request on a project that
            // isn't ONGOING. A BID project with two requests shows it; an ONGOING one never does.
            recall.visibility = if (bids.isNotEmpty() && projectModel?.projectStatus != ProjectStatus.ONGOING) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    /**
     * Images and documents go to the details fragment; a missing data array skips the call, while
     * an empty one passes an empty list.
     */
    private fun getImagesData(response: JSONObject) {
        val proceed = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
        if (proceed) {
            val data = Utils.getJSONArray(response, "data")
            val images = data?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                ?.map { Image(it) }
            images?.toList()?.let { projectDetails.initImages(it) }
        }
    }

    private fun getDocumentsData(response: JSONObject) {
        val proceed = AppConfig.isResponseGoodToProceed_Without_Message(response, this)
        if (proceed) {
            val data = Utils.getJSONArray(response, "data")
            val documents = data?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
                ?.map { Document.fromJson(it) }
            documents?.toList()?.let { projectDetails.initDocuments(it) }
        }
    }

    private fun initUi() {
        fab_menu.setClosedOnTouchOutside(true)
        // ratio runs from 0 when fully expanded to 1 when fully collapsed. With a 300 px scroll
        // range and offset -150, ratio is 0.5 and the header views shift half of translation.
        // shouldCollapse is true only at the exact end of the range.
        Utils.addOnOffsetChangedListener(app_bar_layout, AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val ratio = Math.abs(verticalOffset).toFloat() / appBarLayout.totalScrollRange
            val shouldCollapse = Math.abs(verticalOffset) - appBarLayout.totalScrollRange == 0
            reposition(ratio)
            // The arrow icon and palette change only when the collapsed state flips, not on every
            // offset.
            if (collapsed != shouldCollapse) {
                collapsed = shouldCollapse
                backBtn.setImageResource(
                    if (collapsed) {
                        R.drawable.ic_arrow_back_white_24dp
                    } else {
                        R.drawable.ic_arrow_back_black_24dp
                    }
                )
                if (collapsed) {
                    animateColors(1f)
                } else {
                    animateColors(0f)
                }
            }
        })
        (getSupportFragmentManager().findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(object : OnMapReadyCallback {

            override fun onMapReady(googleMap: GoogleMap) {
                map = googleMap
                setMarker()
            }
        })
        viewpager.addOnPageChangeListener(object : IbuildOnPageChangeListener(this) {
            // The last tab depends on how many tabs getProjectData added, e.g. Chats for a
            // customer owner; the app bar also collapses there.
            override fun PageSelected(i: Int) {
                // The action panel is hidden on the last tab and restored when leaving it
                if (i == pagerAdapter!!.getSize() - 1) {
                    panelWasVisible = actionPanel.visibility == View.VISIBLE
                    hideViews(
                        this@ProjectDetailsActivity,
                        actionPanel
                    )
                    app_bar_layout?.setExpanded(false, true)
                } else {
                    if (panelWasVisible) {
                        showViews(
                            this@ProjectDetailsActivity,
                            actionPanel
                        )
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
        })

        // Edit opens the edit screen for a result, which onActivityResult only forwards to the
        // fragments.
        Utils.setOnClickListener(edit_project, View.OnClickListener {
            goTo(
                ProjectEditActivity::class.java,
                mapOf(ExtrasTag.projectId.name to projectId.`val`()),
                false,
                PROJECT_EDIT
            )
        })
        Utils.setOnClickListener(request_bids, View.OnClickListener {
            performAction(Action.RequestQuotes)
        })
        Utils.setOnClickListener(recall, View.OnClickListener {
            performAction(Action.RecallBids)
        })
        // Invite opens the dashboard on the professionals listing, carrying this project's id and
        // name.
        Utils.setOnClickListener(invite, View.OnClickListener {
            goTo(
                DashboardActivity::class.java,
                mapOf(
                    ExtrasTag.direction.name to R.id.project_professionals_listing,
                    ExtrasTag.projectId.name to projectId.`val`(),
                    ExtrasTag.project.name to projectModel?.projectName,
                    ExtrasTag.FROM.name to "project"
                )
            )
        })
        Utils.setOnClickListener(delete_project, DeleteClickListener())
        // The floating menu starts hidden; initButton shows it only for customers on BID, ONGOING
        // or DRAFTS projects.
        fab_menu.hideMenuButton(false)
    }

    /**
     * Chooses the button's label and action from project status, role and the
     * expression-of-interest status passed in the intent, which is also stored in the session.
     */
    private fun initButton() {
        val interestStatus = Utils.getIntentString(intent, ExtrasTag.interest_status)
        Utils.LogE(TAG, "Project EoI status: $interestStatus")
        Utils.LogE(TAG, "Project status: ${projectModel?.projectStatus}")
        session.projectBeingViewedInterestStatus = ExpressionOfInterestStatus.get(interestStatus)

        when (projectModel?.projectStatus) {
            ProjectStatus.BID -> {
                when {
                    userType == AppConfig.contractor -> {
                        // For contractors on a BID project the checks run in order. Approved or
                        // privately invited contractors can quote. QUOTED or UNKNOWN show a
                        // disabled label. Otherwise a public tender offers expressing interest and
                        // a private one offers quoting.
                        when {
                            interestStatus == ExpressionOfInterestStatus.APPROVED.toKey()
                                    || interestStatus == ExpressionOfInterestStatus.PRIVATE_INVITE.toKey() -> {
                                actionPanel.visibility = View.VISIBLE
                                showActionButton(getString(R.string.submit_quote))
                                selectedAction = Action.SubmitQuote
                            }
                            interestStatus == ExpressionOfInterestStatus.QUOTED.toKey() -> {
                                actionPanel.visibility = View.VISIBLE
                                showActionButton(getString(R.string.quote_sent_))
                                btn_action.isEnabled = false
                                selectedAction = null
                            }
                            interestStatus == ExpressionOfInterestStatus.UNKNOWN.toKey() -> {
                                actionPanel.visibility = View.VISIBLE
                                showActionButton(getString(R.string.pending_approval))
                                btn_action.isEnabled = false
                                selectedAction = null
                            }
                            !privateTender -> {
                                actionPanel.visibility = View.VISIBLE
                                showActionButton(getString(R.string.express_interest_))
                                selectedAction = Action.ExpressInterest
                            }
                            else -> {
                                actionPanel.visibility = View.VISIBLE
                                showActionButton(getString(R.string.submit_quote))
                                selectedAction = Action.SubmitQuote
                            }
                        }
                    }
                    // Customers can request quotes, and edit and delete in the floating menu are
                    // hidden once the project is in BID.
                    userType == AppConfig.customer -> {

                        actionPanel.visibility = View.VISIBLE
                        showActionButton(getString(R.string.request_quotes))
                        selectedAction = Action.RequestQuotes
                        fab_menu.showMenuButton(true)
                        edit_project.visibility = View.GONE
                        delete_project.visibility = View.GONE
                    }
                }
            }
            ProjectStatus.ONGOING -> {
                if (userType == AppConfig.contractor) {
                    actionPanel.visibility = View.VISIBLE
                    showActionButton(getString(R.string.add_milestone))
                    selectedAction = Action.AddMilestone
                } else if (userType == AppConfig.customer) {
                    Utils.LogE(TAG, "Showing button status: ${btn_action.isShown}")
                    fab_menu.showMenuButton(true)
                    edit_project.visibility = View.GONE
                    delete_project.visibility = View.GONE
                    actionPanel.visibility = View.VISIBLE
                    selectedAction = Action.RequestQuotes
                    showActionButton(getString(R.string.request_quotes))
                }
            }
            ProjectStatus.DRAFTS -> {
                if (userType == AppConfig.customer) {
                    actionPanel.visibility = View.VISIBLE
                    showActionButton(getString(R.string.request_quotes))
                    selectedAction = Action.RequestQuotes
                    fab_menu.showMenuButton(true)
                    // Drafts keep edit and delete in the menu but never show recall.
                    recall.visibility = View.GONE
                }
            }
            // Contractors can still add milestones to a COMPLETED project; customers get no button
            // here.
            ProjectStatus.COMPLETED -> {
                if (userType == AppConfig.contractor) {
                    actionPanel.visibility = View.VISIBLE
                    showActionButton(getString(R.string.add_milestone))
                    selectedAction = Action.AddMilestone
                }
            }
            else -> {
                Utils.doNothing(projectModel)
            }
        }
        // btn_action is shown explicitly only when an action was chosen.
        if (selectedAction != null) showViews(this@ProjectDetailsActivity, btn_action)
        // The listener reads selectedAction at click time, so it runs whatever initButton chose
        // last.
        btn_action.setOnClickListener(object : IbuildClickListener(this) {

            override fun Click(v: View) {
                performAction(selectedAction)
            }
        })
    }

    private fun showActionButton(str: String) {
        Utils.LogE(TAG, "Showing: $str for action: $selectedAction")
        btn_action.text = str
    }

    /**
     * A null action matches no branch and does nothing.
     */
    private fun performAction(action: Action?) {
        when (action) {
            Action.ExpressInterest -> {
                // Expressing interest needs the quotation request id from the intent, and throws
                // without it; on success the action panel is hidden.
                val requestId = requestId
                    ?: throw IllegalArgumentException("Quotation Request ID not provided")
                showProgress(getString(R.string.please_wait))
                ProjectUtils.sendInterestRequest(this, session, requestId, onSuccess = {
                    actionPanel.visibility = View.GONE
                }, onDismiss = {
                    dismissProgress()
                })
            }
            Action.AddMilestone -> {
                Utils.Intent(
                    this, MilestoneCreationActivity::class.java
                ).apply {
                    // Existing milestone names come from the milestones fragment if it was added.
                    // Sections are the repair services for REPAIR projects and the project
                    // sections otherwise.
                    Utils.putIntentExtra(this, ExtrasTag.projectId, projectModel?.projectId?.`val`())
                    Utils.putIntentExtra(this, ExtrasTag.requestId, requestId?.`val`())
                    Utils.putIntentExtra(this, ExtrasTag.milestoneNames, milestoneListingFragment?.milestoneNames?.toTypedArray())
                    if (projectModel?.projectType == ProjectType.REPAIR) {
                        putExtra(ExtrasTag.sections.name, projectModel?.services?.toTypedArray() as Serializable?)
                    } else {
                        putExtra(ExtrasTag.sections.name, projectModel?.sections?.toTypedArray() as Serializable?)
                    }
                    // Started for a result so onActivityResult can move to the milestones tab
                    // afterwards.
                    Utils.startActivityForResult(this@ProjectDetailsActivity, this, PROJECT_LOAD_MILESTONE)
                }
            }
            Action.SubmitQuote -> {
                Utils.Intent(
                    this, SubmitQuoteActivity::class.java
                ).apply {
                    // The quote form receives the quotation request id as its tender id.
                    Utils.putIntentExtra(this, ExtrasTag.tenderId, requestId?.`val`())
                    Utils.startActivity(this@ProjectDetailsActivity, this)
                }
            }
            Action.RequestQuotes -> {
                // When the funder/loan nag applies, the funder id page opens instead of the quote
                // request form.
                if (Utils.showAddFunderLoanNag(session)) {
                    Utils.startActivity(
                        this,
                        Utils.Intent(
                            this,
                            SharedMainActivity::class.java
                        ).putExtra("name", ActivityName.FUNDER_ID_PAGE)
                    )
                } else {
                    // The session records a bid-type request for this project before the form
                    // opens.
                    session.quotationRequestTypeBeingSent = "bid"
                    session.projectBeingViewedID = projectModel?.projectId
                    session.projectBeingViewedNAME = projectModel?.projectName
                    Utils.startActivity(this, Utils.Intent(this, RequestQuoteActivity::class.java)
                        .also {
                            Utils.putIntentExtra(
                                it,
                                ExtrasTag.item_type,
                                RequestQuoteActivity.Type.GENERAL
                            )
                            Utils.putIntentExtra(
                                it,
                                ExtrasTag.requestType,
                                RequestQuoteActivity.RequestType.BID
                            )
                            Utils.putIntentExtra(it, ExtrasTag.projectId, projectId.`val`().toString())
                        })
                }
            }
            Action.RecallBids -> {
                // Recall lets the user pick one bid in a bottom spinner and then confirms it in
                // confirmRecall; with no bids only a toast is shown.
                if (bids.isNotEmpty()) {
                    BottomSpinner.newInstance(
                        bids,
                        null,
                        getString(R.string.please_select_bid_request_like_to_recall),
                        itemListener = ::confirmRecall
                    ).show(supportFragmentManager, "ss")
                } else {
                    Utils.toast(this, getString(R.string.no_bid_requests_found))
                }
            }
        }
    }

    /**
     * Needs both the map and the model. Missing coordinates fall back to 0.0, and the camera
     * animates to zoom 12 on the marker.
     */
    private fun setMarker() {
        projectModel?.apply {
            if (map != null) {
                val latLng = LatLng(
                    projectLatitude ?: 0.0, projectModel?.projectLongitude ?: 0.0
                )
                map?.addMarker(
                    MarkerOptions().position(latLng)
                        .title(projectModel?.projectName)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_hardware_marker))
                )
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
            }
        }
    }

    /**
     * At 0 the toolbar is white with accent text and a
     * black arrow; at 1 it is accent with white text and a white arrow. Callers pass only 0f or
     * 1f, so this switches between two palettes rather than blending.
     */
    private fun animateColors(ratio: Float) {
        val textColor = argb.evaluate(
            ratio,
            color(this, R.color.colorAccent2),
            Color.WHITE
        ) as Int
        val bgColor = argb.evaluate(
            ratio,
            Color.WHITE,
            color(this, R.color.colorAccent2)
        ) as Int
        val textColor2 = argb.evaluate(
            ratio,
            color(this, R.color.descriptionColor),
            color(this, R.color.select)
        ) as Int
        val backColor = argb.evaluate(
            ratio,
            Color.BLACK,
            Color.WHITE
        ) as Int
        toolbar.setBackgroundColor(bgColor)
        projectName.setTextColor(textColor)
        tabLayout.setTabTextColors(textColor, textColor)
        customerName.setTextColor(textColor2)
        backBtn.setColorFilter(backColor)
    }

    /**
     * Shifts each header view by translation × ratio, e.g. the full 40dp at complete collapse and
     * 0 when expanded.
     */
    private fun reposition(ratio: Float) {
        for (view in translatable) {
            view.translationX = translation * ratio
        }
    }

    private fun openActivity(detail: ActivityName) {
        Utils.startActivity(
            this,
            Utils.Intent(
                this,
                SharedMainActivity::class.java
            ).apply {
                Utils.putIntentExtra(this, ExtrasTag.name, detail)
            })
    }

    /**
     * Appends a tab and notifies the adapter so the pager and the tab strip linked to it pick up
     * the new page.
     */
    private fun addFrag(frag: Fragment, title: String) {
        pagerAdapter?.addFrag(frag, title)
        pagerAdapter?.notifyDataSetChanged()
    }

    /**
     * Back first closes an open floating menu. At the task root it opens the dashboard and
     * finishes; otherwise it performs the normal back.
     */
    override fun onBackPressed() {
        if (fab_menu.isOpened) {
            fab_menu.close(true)
        } else if (isTaskRoot) {
            Utils.startActivity(this, Utils.Intent(this, DashboardActivity::class.java))
            finish()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For contractors, who get no estimates or quotes tab, index 1 is the milestones tab
        // whenever it was added.
        if (requestCode == PROJECT_LOAD_MILESTONE) {
            viewpager.setCurrentItem(1, true)
        }
        // Every result, including edit and milestone creation, is forwarded to all fragments in
        // the manager.
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Asks for confirmation, then recalls the chosen request. bids drops the entry only in the
     * success callback, and recall's visibility is not recomputed.
     */
    private fun confirmRecall(selected: GridSelection) {
        BottomAlert.newInstance(getString(R.string.please_confirm_recall_bid,
                selected.title),
                null,
                getString(
                    R.string.confirm),
                {
                    // value holds the request_id set in getBidsData, cast back to a quotation
                    // request id.
                    ProjectUtils.recallBidRequest(selected.value as ID.QuotationRequest, this,
                        ::showProgress, ::dismissProgress
                    ) {
                        bids.removeAll { it.value == selected.value }
                    }
                }
        ).show(supportFragmentManager, "skks")
    }

    /**
     * Asks for confirmation before deleting, and only once the project has loaded.
     */
    private inner class DeleteClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            if (projectModel != null) {
                val alertDialog = AlertDialog.Builder(this@ProjectDetailsActivity)
                        .setTitle(R.string.delete_project)
                        .setMessage(
                            getString(
                                R.string.are_you_sure_you_want_to_delete_project_with_arg,
                                projectModel?.projectName
                            )
                        )
                        .setPositiveButton(R.string.delete, ConfirmDeleteListener())
                        .setNegativeButton(R.string.cancel) { _, _ -> }
                        .create()
                alertDialog.show()
            }
        }
    }

    /**
     * After a successful delete, returns RESULT_OK to the caller and closes.
     */
    private inner class ConfirmDeleteListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            ProjectUtils.deleteProject(
                    projectModel!!,
                    this@ProjectDetailsActivity,
                    this@ProjectDetailsActivity::showProgress,
                    this@ProjectDetailsActivity::dismissProgress
            ) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    /**
     * Actions behind btn_action and the floating menu; performAction maps each one to a screen or
     * a request.
     */
    enum class Action {
        ExpressInterest, AddMilestone, RequestQuotes, SubmitQuote, RecallBids
    }
}
