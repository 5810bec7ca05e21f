/*
 * Shows the profile of one business by fetching four lists in a single batched request: the
 * business record, its involved projects, its certifications and its documents. getData builds the
 * batch, and its response listener hands each of the four results, by position, to one method that
 * fills one section of the layout. The business id arrives either from the "id" argument when the
 * view is created or from initData, and both paths end in getData. The section methods use
 * requireView, so the view must exist when the response arrives, and they write the viewed
 * business and project into the shared session.
 */
package global.ibuild.modules.projects_module.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.willy.ratingbar.ScaleRatingBar

import de.hdodenhof.circleimageview.CircleImageView

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonArrayRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ActivityName
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.main_files.forms.worker_qualifications.AddCertificationActivity
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.projects_module.activities.DevelopmentWorksActivity
import global.ibuild.modules.projects_module.activities.ProjectDetailsActivity
import global.ibuild.modules.projects_module.adapters.v2.ProjectListingAdapter
import global.ibuild.modules.projects_module.models.Contractor_Model
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.ViewCertificationActivity
import global.ibuild.modules.users_locations.adapters.CertificationsAdapter
import global.ibuild.modules.users_locations.adapters.ContractorDocumentAdapter
import global.ibuild.modules.users_locations.models.Certification

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ContractorDetailsFragment : BaseFragment() {
	
	/**
	 * Set from the fragment arguments or from initData before getData runs; getCertData also
	 * compares it with the logged-in business.
	 */
	private var businessId: ID.Business? = null
	/**
	 * Holds the last business record that getBusinessData parsed successfully.
	 */
	private var contractor: Contractor_Model? = null
	/**
	 * Shared session passed to the request builders, and also written with the business and
	 * project currently being viewed.
	 */
	private val session = SessionManager.session()
	
	
	override fun CreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_contractor_details,container,false)
	}
	
	
	override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
		super.ViewCreated(view,savedInstanceState)
		// The safe cast gives null when the argument is missing or has another type, and then
		// nothing is fetched until initData supplies an id.
		businessId = arguments?.getSerializable("id") as? ID.Business
		if (businessId!=null) {
			getData()
		}
	
	}
	
	/**
	 * Lets a host supply the business after creation and starts the fetch at once.
	 */
	fun initData(businessId: ID.Business) {
		this.businessId = businessId
		getData()
	}
	
	/**
	 * The position of each URL in the batch decides which section method receives its result:
	 * index 0 goes to business, 1 to projects, 2 to certifications and 3 to documents.
	 */
	private fun getData() {
		session.businessBeingViewedId = businessId
		
		var url = "${AppConfig.BUSINESSES_URL()}?businesses.id=$businessId"
		// Only the first page of projects is requested: offset 0, up to 20 items.
		var url2 = "${AppConfig.BUSINESSES_URL()}/${businessId}/involvedprojects?offset=0&limit=20"
		var url3 = "${AppConfig.CERTIFICATIONS_URL()}?businesses.id=$businessId"
		var url4 = "${AppConfig.BUSINESSES_DOCUMENT_URL()}$businessId"
		// The argument order here must match the indexes read in onResponse; swapping two URLs
		// would feed one section's data to another section's parser.
		var requestBodies = Utils.makeSimpleListQueryBody(session,url,url2,url3,url4)
		
		showProgress(getString(R.string.loading_data___))
		
		var requestGet: IbuildJsonArrayRequest = Utils.makeSimpleListQuery(session,this,object : Response.Listener<JSONObject> {
			override fun onResponse(jObj: JSONObject) {
				try {
					// If the response has no "data" array, no section is filled and only the
					// progress indicator is cleared.
					jObj.optJSONArray("data")?.let {
						getBusinessData(Utils.getJSONObject(it, 0))
						getProjectsData(Utils.getJSONObject(it, 1))
						getCertData(Utils.getJSONObject(it, 2))
						getDocsData(Utils.getJSONObject(it, 3))
					}
				} catch (e: Exception) {
					// Exceptions for which Utils.unattached returns true are dropped silently; any
					// other exception is passed to ExceptionHandler together with the request
					// bodies and the response.
					if (!Utils.unattached(e)) {
						ExceptionHandler.handleAndContinue(e, this, this, requestBodies, jObj)
					}
				}
				
				// Runs after the try and catch, so the indicator shown before the request is
				// cleared whether or not a section failed.
				hideProgress()
			}
		}, requestBodies)
 
		// The first argument is the initial timeout in milliseconds, here 0, paired with Volley's
		// default retry count and backoff multiplier.
		requestGet.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
		AppController.getInstance().addToRequestQueue(requestGet)
	}
	
	/**
	 * Only the first object of the result's "data" array is used; an empty array or an unparsable
	 * object leaves the profile section untouched.
	 */
	private fun getBusinessData(jObj: JSONObject?) {
		var jArray: JSONArray?
		if (AppConfig.isResponseGoodToProceed_Without_Message(jObj,requireContext())) {
			jArray = Utils.getJSONArray(jObj, "data")
			var object_: JSONObject?
			object_ = Utils.getJSONObject(jArray, 0)
			if (object_ != null) {
				var obj = Contractor_Model.fromJson(object_)
				if (obj != null) {
					session.businessBeingViewedName = obj.contractorName
					requireView().findViewById<TextView>(R.id.profileName).text = obj.contractorName
					requireView().findViewById<TextView>(R.id.nca).text = obj.ncAVerificationId
					
					if (obj.avatar_url != null) {
						K.loadImageFromUrl(obj.avatar_url, obj.contractorId.toString(), requireView().findViewById<CircleImageView>(R.id.profileAvatar), R.drawable.default_avatar)
					}
					val ratingsCount = obj.ratings_count ?: 0
					// The average is the sum divided by the count. For example, a sum of 14.0 over
					// 4 ratings gives 3.5. A null or zero count shows 0 instead of dividing by
					// zero, which would give NaN.
					requireView().findViewById<ScaleRatingBar>(R.id.profileRating).rating = if (ratingsCount == 0) 0f else ((obj.ratings_sum ?: 0.0) / ratingsCount).toFloat()
					if (obj.skills != null) {
						// Each skill becomes a grid cell built from its image link and localized
						// name.
						val skills = obj.skills!!.map { skill ->
							GridSelection(skill.featured_image_link, skill.localized_name)
						}
						requireView().findViewById<RecyclerView>(R.id.sections_recycler).adapter = SheetSelectionAdapter(myActivity(),skills, itemLayout = SheetSelectionAdapter.ItemLayout.Default)
					}
					contractor = obj
					// Each category rating is looked up in the raw ratings by the key string,
					// passed exactly as written, with AppConfig.contractor as the third argument.
					var professionalismRating = AppConfig.getRating(obj.ratingsRaw, "professionalism", AppConfig.contractor)
					var speedRating = AppConfig.getRating(obj.ratingsRaw, "speed", AppConfig.contractor)
					var qualityRating = AppConfig.getRating(obj.ratingsRaw, "quality", AppConfig.contractor)
					var reviewRating = AppConfig.getRating(obj.ratingsRaw, "overral", AppConfig.contractor)

					// The four category rows reuse the same inner ids key and ratingVal, so each
					// lookup first finds the row and then searches inside it.
					requireView().findViewById<View>(R.id.professionalism).findViewById<TextView>(R.id.key).text = getString(R.string.professionalism)
					requireView().findViewById<View>(R.id.professionalism).findViewById<ScaleRatingBar>(R.id.ratingVal).rating = professionalismRating.toFloat()

					requireView().findViewById<View>(R.id.quality).findViewById<TextView>(R.id.key).text = getString(R.string.quality_)
					requireView().findViewById<View>(R.id.quality).findViewById<ScaleRatingBar>(R.id.ratingVal).rating = qualityRating.toFloat()

					requireView().findViewById<View>(R.id.speed).findViewById<TextView>(R.id.key).text = getString(R.string.speed)
					requireView().findViewById<View>(R.id.speed).findViewById<ScaleRatingBar>(R.id.ratingVal).rating = speedRating.toFloat()

					requireView().findViewById<View>(R.id.review).findViewById<TextView>(R.id.key).text = getString(R.string.rating_average)
					requireView().findViewById<View>(R.id.review).findViewById<ScaleRatingBar>(R.id.ratingVal).rating = reviewRating.toFloat()
					
					// The click handlers capture this parsed record, so they keep using it until a
					// later getBusinessData call replaces them.
					requireView().findViewById<TextView>(R.id.btn_message).setOnClickListener {
						myActivity().goTo(ChatActivity::class.java, mapOf(
							ExtrasTag.user_id.name to obj.contractorId.toString(),
							ExtrasTag.username.name to obj.contractorName
						))
					}
					
					requireView().findViewById<TextView>(R.id.call_btn).setOnClickListener { view ->
						val intent = Utils.Intent(Intent.ACTION_DIAL)
						// ACTION_DIAL with a tel: URI opens the dialer with the number filled in
						// rather than placing the call.
						intent.data = Uri.parse("tel:" + obj.contractorMobile)
						Utils.startActivity(this, intent)
					}
					
					// The intent carries only the screen name; which profile it concerns stays in
					// the session, with the business id set in getData and the user type set here.
					requireView().findViewById<TextView>(R.id.view_reviews).setOnClickListener { view ->
						session.userTypeCurrentlyBeingViewed = "business"
						Utils.Intent(requireContext(), SharedMainActivity::class.java).apply {
							Utils.putIntentExtra(this, ExtrasTag.name, ActivityName.REVIEWS_VIEW_ACTIVITY_NAME)
							Utils.startActivity(requireContext(), this)
						}
					}
				}
			}
		}
	}
	
	private fun getDocsData(jObj: JSONObject?) {
		var jArray: JSONArray?
		if (AppConfig.isResponseGoodToProceed_Without_Message(jObj,requireContext())) {
			// The documents result is checked twice in a row; the inner check repeats the outer
			// one on the same object.
			requireView().findViewById<RecyclerView>(R.id.docsRecycler).setHasFixedSize(true)
			
			if (AppConfig.isResponseGoodToProceed_Without_Message(jObj,requireContext())) {
				jArray = Utils.getJSONArray(jObj, "data")
				
				if (jArray != null) {
					val docs = arrayListOf<Document>()
					var adapter = ContractorDocumentAdapter(requireContext(), docs)
					
					// Each element of the "data" array is parsed into a Document and added to the
					// list handed to the adapter.
					jArray.asList().map{Document.fromJson(it)}
						.let{ docs.addAll(it) }

					requireView().findViewById<RecyclerView>(R.id.docsRecycler).setHasFixedSize(true)
					requireView().findViewById<RecyclerView>(R.id.docsRecycler).adapter = adapter
				}
			}
		}
	}
	
	private fun getCertData(jObj: JSONObject?) {
		var jArray: JSONArray?
		if (AppConfig.isResponseGoodToProceed_Without_Message(jObj,requireContext())) {
			jArray = Utils.getJSONArray(jObj, "data")
			if (jArray != null) {
				// True only when the viewed business is the one logged in; this flag is passed
				// into the adapter.
				val is_self = businessId == session.businessLoggedInId
				val adapter = CertificationsAdapter(is_self, object : CertificationsAdapter.CertificationListener {
					override fun addCertification() {
						Utils.Intent(requireContext(), AddCertificationActivity::class.java).apply {
							// The new certification form receives the logged-in business name and
							// the user's phone, not the viewed business's details.
							Utils.putIntentExtra(this, ExtrasTag.name, session.businessCurrentlyLoggedIn_NAME)
							Utils.putIntentExtra(this, ExtrasTag.phone, session.user.phone_no)
							Utils.startActivity(requireContext(), this)
						}
					}
					
					override fun viewCertification(certification: Certification) {
						Utils.Intent(requireContext(), ViewCertificationActivity::class.java).apply {
							// The cast selects the Serializable overload for the intent extra.
							Utils.putIntentExtra(this, ExtrasTag.certification, certification as Serializable)
							Utils.startActivity(requireContext(), this)
						}
					}
				})
				
				// Certifications are added one by one through the adapter rather than through a
				// list, before the adapter is attached.
				jArray.asList().map { Certification.fromJson(it) }
					.forEach {
						adapter.addCertification(it)
					}

				// Each call adds one more 8-unit spacing decoration to the same RecyclerView.
				requireView().findViewById<RecyclerView>(R.id.badgesRecycler).addItemDecoration(SpacesItemDecoration(8))
				requireView().findViewById<RecyclerView>(R.id.badgesRecycler).setHasFixedSize(true)
				requireView().findViewById<RecyclerView>(R.id.badgesRecycler).adapter = adapter
			}
		}
	}

	
	
	/**
	 * JSONException may escape from here to the catch in getData, which then leaves the
	 * certifications and documents unfilled.
	 */
	@Throws(JSONException::class)
	private fun getProjectsData(jObj: JSONObject?) {
		var jArray: JSONArray?
		if (AppConfig.isResponseGoodToProceed_Without_Message(jObj,requireContext())) {
			jArray = Utils.getJSONArray(jObj, "data")
			if (jArray != null) {
				val projectListener = object : ProjectListingAdapter.ProjectListener {
					override fun onMainClick(project: Projects_Model?) {
						var intent: Intent? = null
						// Development projects open DevelopmentWorksActivity with id, name and
						// location. Every other type, including a null project, opens
						// ProjectDetailsActivity with only the id.
						if (project?.projectType == ProjectType.DEVELOPMENT) {
							intent = Utils.Intent(myActivity(), DevelopmentWorksActivity::class.java)
							// When the id is missing, the null cast to Serializable? resolves the
							// putExtra overload.
							intent.putExtra(ExtrasTag.projectId.name, project?.projectId?.`val`() ?: null  as Serializable?)
							intent.putExtra(ExtrasTag.name.name, project?.projectName ?: "")
							intent.putExtra(ExtrasTag.location.name, project?.projectLocation ?: "")
						} else {
							intent = Utils.Intent(myActivity(), ProjectDetailsActivity::class.java)
							intent.putExtra(ExtrasTag.projectId.name, project?.projectId?.`val`() ?: null  as Serializable?)
						}
						// The project's type and name are stored in the session before the
						// activity starts; nothing is stored for a null project.
						project?.let {
							session.projectBeingViewedTYPE = it.projectType
							session.projectBeingViewedNAME = it.projectName
						}
						startActivity(intent)
					}
					
					override fun onActionButton(project: Projects_Model?, action: ProjectListingAdapter.Action) {
					}
				}
				val projectListingAdapter = ProjectListingAdapter(requireContext(), projectListener)
				projectListingAdapter.viewType = 420
				
				// Parsed projects are appended to the adapter's own list before the adapter is
				// attached to the RecyclerView.
				val projects = projectListingAdapter.projects
				
				
				jArray.asList().map { Projects_Model.fromJson(it, session) }
					.let { projects.addAll(it) }
				
				
				val projectRecycler = requireView().findViewById<RecyclerView>(R.id.projectRecycler)
				// Unlike the other two lists, this one is not declared fixed-size.
				projectRecycler.setHasFixedSize(false)
				
				projectRecycler.adapter = projectListingAdapter
			}
		}
	}
	
}
