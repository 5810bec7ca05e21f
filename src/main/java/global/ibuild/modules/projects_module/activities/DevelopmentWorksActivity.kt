/*
 * Shows a project's development work as tabbed pages, and which pages appear depends on the
 * logged-in user's role. onCreate reads IDs and display text from the intent, then initViews sets
 * up the toolbar and fills a PagerAdapter. Developer roles get a quote page and milestones
 * straight away. Other roles call loadDetails, which fetches a development and a project in one
 * list query and adds pages when the response arrives. processProject stores the project in the
 * session and calls initActionButton, which picks one button action; performAction runs that
 * action on tap.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.forms.milestone_creation.MilestoneCreationActivity
import global.ibuild.modules.main_files.forms.quote_submission.SubmitQuoteActivity
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.fragments.BidsListingFragment
import global.ibuild.modules.projects_module.fragments.MilestoneListingFragment
import global.ibuild.modules.projects_module.fragments.ViewQuoteFragment
import global.ibuild.modules.projects_module.fragments.developments.DevelopmentDetailsFragment
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.IBuildTabLayout
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.chats.fragments.ChatsFragment
import global.ibuild.modules.support_modules.chats.models.ChatItemType
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

class DevelopmentWorksActivity : BaseActivity() {
	private val TAG = javaClass.simpleName
	private lateinit var userType: UserRoleModel
	
	private lateinit var pagerAdapter: PagerAdapter
	private lateinit var milestoneListingFragment: MilestoneListingFragment
	/**
	 * Assigned only in processProject, so initActionButton and performAction must run after a
	 * project response has been accepted.
	 */
	private lateinit var project: Projects_Model
	
	/**
	 * Each ID is built from an intent extra and may be null; later string building and null checks
	 * depend on that.
	 */
	private var projectId: ID.Project? = null
	private var developmentId: ID.Development? = null
	private var requestId: ID.QuotationRequest? = null
	private var quotationId: String? = null
	
	private var name: String? = null
	private var location: String? = null
	
	/**
	 * Chosen in initActionButton and read when the button is tapped. While it is null,
	 * performAction falls to its else branch and does nothing.
	 */
	private var selectedAction: ProjectDetailsActivity.Action? = null
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_development_works)
		
		userType = session.userTypeCurrentlyLoggedIn
		projectId = ID.Project.wrap(Utils.getIntentLong(intent, ExtrasTag.projectId))
		developmentId = ID.Development.wrap(Utils.getIntentLong(intent, ExtrasTag.developmentId))
		requestId = ID.QuotationRequest.wrap(Utils.getIntentLong(intent, ExtrasTag.requestId))
		quotationId = Utils.getIntentString(intent, ExtrasTag.quoteId)
		name = Utils.getIntentString(intent, ExtrasTag.name)
		location = Utils.getIntentString(intent, ExtrasTag.location)
		
		Utils.LogE(TAG, "Project: $projectId")
		
		initViews()
	}
	
	private fun initViews() {
		setSupportActionBar(findViewById(R.id.toolbar))
		// The toolbar title and subtitle come from the intent's name and location, not from loaded
		// data.
		if (supportActionBar != null)
			supportActionBar!!.setDisplayHomeAsUpEnabled(true)
		if (supportActionBar != null)
			supportActionBar!!.title = name
		if (supportActionBar != null)
			supportActionBar!!.subtitle = location
		Utils.setNavigationOnClickListener(findViewById(R.id.toolbar), object : View.OnClickListener {
			override fun onClick(v: View) {
				onBackPressed()
			}
		})
		
		
		pagerAdapter = PagerAdapter(supportFragmentManager, this)
		
		// milestones
		milestoneListingFragment = MilestoneListingFragment.newInstance(MilestoneListingFragment.LoadType.ByProject, projectId, null, requestId)
		
		// Developer roles get static pages. A contractor gets the full remote load. Any other role
		// loads only the development details page.
		if (listOf(AppConfig.developer_administrator,
						AppConfig.developer_staff,
						AppConfig.developer
				).contains(userType)) {
			// The !! throws if a developer role opens this screen without a quoteId extra.
			pagerAdapter.addFrag(ViewQuoteFragment.newInstance(quotationId!!), getString(R.string.details))
			pagerAdapter.addFrag(milestoneListingFragment, getString(R.string.milestones))
		} else if (userType == AppConfig.contractor)
			loadDetails()
		else
			loadDetails(true)

		
		// The adapter is attached after the synchronous pages are added. Pages from loadDetails
		// arrive later through addFrag.
		val viewPager: ViewPager = findViewById(R.id.viewpager)
		viewPager.adapter = pagerAdapter
		
		findViewById<IBuildTabLayout>(R.id.tabs).setupWithViewPager(findViewById(R.id.viewpager))
	}
	
	private fun loadDetails(showDevelopmentOnly: Boolean = false) {
		// With a development ID, one development is requested by path. Without one, developments
		// are filtered by the project_id query parameter.
		val dUrl: String = when (developmentId != null) {
			true -> AppConfig.DEVELOPMENTS_URL() + "/" + developmentId!!
			else -> AppConfig.DEVELOPMENTS_URL() + "?project_id=" + projectId
		}
		
		// project
		val pUrl: String = AppConfig.PROJECTS_URL() + "/" + projectId
		
		// Both URLs go into a single query body. The listener reads the response's data array by
		// position: index 0 is the development and index 1 is the project.
		val specs: JSONArray = Utils.makeSimpleListQueryBody(session, dUrl, pUrl)
		
		showProgress(getString(R.string.loading_data___))
		val listener = Response.Listener<JSONObject> { jObj ->
			Utils.LogI(TAG, "Response: ", jObj)
			try {
				// A missing data array adds no pages, but progress is still dismissed below.
				val data = jObj.optJSONArray("data")
				if (data != null) {
					processDevelopment(data.getJSONObject(0))
					if (!showDevelopmentOnly) {
						// For a contractor, the tab order is Details, Quotes, Milestones
						// (conditional), then Chats, because each addFrag appends.
						addFrag(BidsListingFragment.newInstance(BidsListingFragment.LoadType.ByProject, null, projectId), getString(R.string.quotes))
						processProject(data.getJSONObject(1))
						addFrag(ChatsFragment.newInstance(projectId.toString(), ChatItemType.PROJECT, name, true), getString(R.string.chats))
					}
				}
			} catch (e: Exception) {
				// The catch does not rethrow, so a bad response, such as a data array with fewer
				// than two entries, still reaches dismissProgress.
				if (!Utils.unattached(e)) ExceptionHandler.handleAndContinue(e, this, this@DevelopmentWorksActivity, specs, jObj)
			}
			dismissProgress()
		}
		
		val request: IbuildJsonArrayRequest = Utils.makeSimpleListQuery(session, this, listener, specs)
		// Sets an initial timeout of 0, a maximum of one retry and a backoff multiplier of 1.
		request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
		AppController.getInstance().addToRequestQueue(request)
	}
	
	private fun processDevelopment(json: JSONObject) {
		Utils.LogI(TAG, "Development: ", json)
		// The development may arrive as a data object or as the first element of a data array. If
		// neither is found, no details page is added.
		val development = when {
			Utils.getJSONObject(json, "data") != null ->
				Development.fromJson(Utils.getJSONObject(json, "data")!!)
			Utils.getJSONArray(json, "data") != null ->
				Development.fromJson(Utils.getJSONObject(Utils.getJSONArray(json, "data"), 0)!!)
			else -> null
		}
		
		// details
		if (development != null)
			addFrag(DevelopmentDetailsFragment.newInstance(development), getString(R.string.details))
	}
	
	private fun processProject(json: JSONObject) {
		// If the response fails this check, no milestones page or action button is set up and
		// project stays unassigned.
		if (AppConfig.isResponseGoodToProceed_Without_Message(json, this)) {
			project = Projects_Model.fromJson(Utils.getJSONObject(json, "data"), session)
			session.projectBeingViewedNAME = project.projectName
			session.projectBeingViewedID = projectId
			session.projectMapPut(projectId, project)
			
			// milestones
			if (project.projectStatus == ProjectStatus.ONGOING ||
					project.projectStatus == ProjectStatus.BID ||
					project.projectStatus == ProjectStatus.COMPLETED && !session.isProfessional)
				// Because && binds tighter than ||, the non-professional condition applies only to
				// COMPLETED. ONGOING and BID always add milestones, while COMPLETED adds them only
				// when session.isProfessional is false.
				addFrag(milestoneListingFragment, getString(R.string.milestones))
			
			initActionButton()
		}
	}
	
	private fun initActionButton() {
		// The interest status comes from the launching intent, not from the fetched project, and
		// is also stored in the session.
		val status = Utils.getIntentString(intent, ExtrasTag.interest_status)
		session.projectBeingViewedInterestStatus = ExpressionOfInterestStatus.get(status)
		Utils.LogE(TAG, "Project Status: ${project.projectStatus}, EoI status: $status")
		
		when (project.projectStatus) {
			ProjectStatus.BID -> {
				// In BID, APPROVED offers quote submission and QUOTED calls hideViews with no
				// views passed. UNKNOWN shows a disabled pending button with no action. Any other
				// value offers expressing interest.
				if (status == ExpressionOfInterestStatus.APPROVED.toKey()) {
					showViews(this, findViewById(R.id.actionView))
					findViewById<TextView>(R.id.btnAction).text = getString(R.string.submit_quote)
					selectedAction = ProjectDetailsActivity.Action.SubmitQuote
					
				} else if (status == ExpressionOfInterestStatus.QUOTED.toKey())
					hideViews(this)
				
				else if (status == ExpressionOfInterestStatus.UNKNOWN.toKey()) {
					showViews(this, findViewById(R.id.actionView))
					findViewById<TextView>(R.id.btnAction).text = getString(R.string.pending_approval)
					findViewById<TextView>(R.id.btnAction).isEnabled = false
					selectedAction = null
					
				} else {
					showViews(this, findViewById(R.id.actionView))
					findViewById<TextView>(R.id.btnAction).text = getString(R.string.express_interest_)
					selectedAction = ProjectDetailsActivity.Action.ExpressInterest
				}
			}
			
			ProjectStatus.ONGOING -> {
				// In ONGOING, a REJECTED or QUOTED status hides the button; every other status
				// offers adding a milestone.
				if (status == ExpressionOfInterestStatus.REJECTED.toKey() || status == ExpressionOfInterestStatus.QUOTED.toKey())
					hideViews(this, findViewById(R.id.actionView))
				else {
					showViews(this, findViewById(R.id.actionView))
					findViewById<TextView>(R.id.btnAction).text = getString(R.string.add_milestone)
					selectedAction = ProjectDetailsActivity.Action.AddMilestone
				}
			}
			
			// COMPLETED offers adding a milestone whatever the interest status is.
			ProjectStatus.COMPLETED -> {
				showViews(this, findViewById(R.id.actionView))
				findViewById<TextView>(R.id.btnAction).text = getString(R.string.add_milestone)
				selectedAction = ProjectDetailsActivity.Action.AddMilestone
			}
			
			else -> {
				Utils.doNothing(project)
				// Statuses other than BID, ONGOING and COMPLETED hide the action view.
				hideViews(this, findViewById(R.id.actionView))
			}
		}
		
		// button listener
		findViewById<TextView>(R.id.btnAction).setOnClickListener(object : IbuildClickListener(this) {
			override fun Click(v: View) {
				performAction(selectedAction)
			}
		})
	}
	
	private fun performAction(action: ProjectDetailsActivity.Action?) {
		Utils.LogE(TAG, "Selected Action: $action")
		when (action) {
			ProjectDetailsActivity.Action.AddMilestone -> {
				// Passes the new-milestone screen the project ID, the request ID, the names
				// already listed by the milestone fragment and the project's services as sections.
				Utils.Intent(this@DevelopmentWorksActivity, MilestoneCreationActivity::class.java).also { i ->
					Utils.putIntentExtra(i, ExtrasTag.projectId, project.projectId?.`val`())
					Utils.putIntentExtra(i, ExtrasTag.requestId, requestId?.`val`())
					Utils.putIntentExtra(i, ExtrasTag.milestoneNames, milestoneListingFragment.milestoneNames?.toTypedArray())
					Utils.putIntentExtra(i, ExtrasTag.sections, project.services?.toTypedArray() as Serializable?)
					Utils.startActivity(this@DevelopmentWorksActivity, i)
				}
			}
			
			ProjectDetailsActivity.Action.ExpressInterest -> {
				// Throws when no request ID was supplied, so expressing interest needs the
				// requestId extra.
				val id = requestId ?: throw IllegalArgumentException("Quotation Request ID not provided")
				showProgress(getString(R.string.please_wait))
				// The first callback hides the action view and the second dismisses the progress
				// shown just above.
				ProjectUtils.sendInterestRequest(this@DevelopmentWorksActivity, session, id, null, {
					hideViews(this@DevelopmentWorksActivity, findViewById(R.id.actionView))
				}, {
					dismissProgress()
				})
			}
			
			ProjectDetailsActivity.Action.SubmitQuote -> {
				Utils.Intent(this@DevelopmentWorksActivity, SubmitQuoteActivity::class.java).also { i ->
					Utils.putIntentExtra(i, ExtrasTag.tenderId, requestId?.`val`())
					Utils.startActivity(this@DevelopmentWorksActivity, i)
				}
			}
			
			else -> Utils.doNothing(selectedAction)
		}
	}
	
	/**
	 * notifyDataSetChanged is needed because pages are appended after the adapter was attached to
	 * the ViewPager; without it they would not show.
	 */
	private fun addFrag(frag: Fragment, title: String) {
		pagerAdapter.addFrag(frag, title)
		pagerAdapter.notifyDataSetChanged()
	}
}
