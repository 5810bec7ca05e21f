/*
 * Shows one project's details in a fragment. initData fills the views from a Projects_Model. It
 * branches on project type to lay out the house or building fields and on contract type to show
 * labor and materials items. It also starts up to two network calls: quotation availability and
 * repair details. The model and any documents or images passed to initDocuments or initImages are
 * cached in fields, so a call made before the view exists is replayed when ViewCreated runs
 * initData. Opening a media item is gated by canViewDocuments, which reads the cached model and
 * the session.
 */
package global.ibuild.modules.projects_module.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.maps.model.LatLng

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ProjectContractType
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.AvailabilityWidget
import global.ibuild.modules.main_files.custom_views.PhotoItem
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.ProjectRepairsAdapter
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.projects_module.models.RepairDetailsModel
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.util.Locale

class ProjectDetailFragment : IbuildFragment() {

    /**
     * Session read throughout for the current user, user type, currency, country and logged-in
     * business id.
     */
    val session = SessionManager.session()
    /**
     * Set by initData and read by the network helpers and canViewDocuments, several of which
     * dereference it with !! and so need initData to have stored a non-null model first.
     */
    private var projectModel: Projects_Model? = null
    /**
     * Assigned only in initData when the project has services, just before loadRepairDetails;
     * showDefaultServices and the repair callbacks depend on that order.
     */
    private lateinit var repairDetailsAdapter: ProjectRepairsAdapter
    /**
     * Cached by initImages so initData can rebuild the gallery.
     */
    private var images: List<Image>? = null
    /**
     * Cached by initDocuments so initData can rebuild the document list.
     */
    private var documents: List<Document>? = null
    private val TAG = javaClass.simpleName

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_project_detail, container, false)
    }

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Decorations are added each time a view is created; a recreated view starts with none, so
        // they do not stack.
        requireView().findViewById<RecyclerView>(R.id.imageRecycler).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.imageRecycler).addItemDecoration(SpacesItemDecoration(8))
        requireView().findViewById<RecyclerView>(R.id.docsRecycler).setHasFixedSize(false)
        requireView().findViewById<RecyclerView>(R.id.docsRecycler).addItemDecoration(SpacesItemDecoration(8))

        // Replays a model stored by an earlier initData call that returned early because isAlive
        // was false.
        initData(projectModel)

    }


    fun initData(projectsModel: Projects_Model?) {
        // Stored before the isAlive check so the model is kept even when the views cannot be
        // filled yet.
        projectModel = projectsModel

        projectsModel?.let {

            // Returns without touching views when isAlive is false; ViewCreated later calls
            // initData again with the stored model.
            if (!isAlive) {
                return
            }

            requireView().findViewById<TextView>(R.id.description).text = it.projectDescription

            requireView().findViewById<TextView>(R.id.project_status).text = it.projectStatus?.localize( myActivity())

            // True when a type branch has set up the house-details area; any other type, null
            // included, falls through to the generic block below.
            val initialized = when (it.projectType) {

                ProjectType.REPAIR,

                ProjectType.INSTALLATION,

                ProjectType.SMALL_PROJECT -> {
                    // Repair, installation and small projects have no house details, only
                    // quotation availability.
                    hideViews( myActivity(), requireView().findViewById<ConstraintLayout>(R.id.houseDetails))
                    initAvailability()
                    true
                }

                ProjectType.COMMERCIAL,

                ProjectType.MULTI_UNIT -> {
                    // Commercial and multi-unit projects reuse the bedroom and bathroom items for
                    // floors and units, and no availability is fetched.
                    initBuildingDetails()
                    true
                }

                ProjectType.CIVIL_WORKS -> {
                    // Civil works also hide both dates and the budget, but still load
                    // availability.
                    hideViews( myActivity(), requireView().findViewById<ConstraintLayout>(R.id.houseDetails),
                            requireView().findViewById<PhotoItem>(R.id.end_date),
                            requireView().findViewById<PhotoItem>(R.id.start_date),
                            requireView().findViewById<PhotoItem>(R.id.budget)
                    )
                    initAvailability()
                    true
                }

                // Renovation shows house details and budget, filling bathrooms, bedrooms and area;
                // area falls back to a generic label when null.
                ProjectType.RENOVATION  -> {
                    showViews( myActivity(),requireView().findViewById<ConstraintLayout>(R.id.houseDetails),requireView().findViewById<PhotoItem>(R.id.budget))

                    requireView().findViewById<PhotoItem>(R.id.bathrooms).setDescription( getString(R.string.arg_bathrooms, it.bathrooms))
                    requireView().findViewById<PhotoItem>(R.id.bedrooms).setDescription( getString(R.string.arg_bedrooms, it.bedrooms))

                    requireView().findViewById<PhotoItem>(R.id.area).setDescription( it.area?.prettyString( myActivity(), session.user) ?: getString(R.string.size_of_house))

                    initAvailability()

                    true
                }

                else -> false
            }

            // Fallback for unlisted or null types: same fields as renovation, but without the
            // availability request.
            if (!initialized) {

                showViews( myActivity(),requireView().findViewById<ConstraintLayout>(R.id.houseDetails),requireView().findViewById<PhotoItem>(R.id.budget))

                requireView().findViewById<PhotoItem>(R.id.bathrooms).setDescription( getString(R.string.arg_bathrooms, it.bathrooms))
                requireView().findViewById<PhotoItem>(R.id.bedrooms).setDescription( getString(R.string.arg_bedrooms, it.bedrooms))

                requireView().findViewById<PhotoItem>(R.id.area).setDescription( it.area?.prettyString( myActivity(), session.user) ?: getString(R.string.size_of_house))

            }

            // The actual date is preferred over the planned one; when both are null the item reads
            // TBA.
            requireView().findViewById<PhotoItem>(R.id.start_date).setName((it.projectAStartDate ?: it.projectPStartDate)?.pretty() ?: getString(R.string.tba) )
            requireView().findViewById<PhotoItem>(R.id.end_date).setName((it.projectAEndDate ?: it.projectPEndDate)?.pretty() ?: getString(R.string.tba) )

            // Budget is converted to the current user's currency; it is only made visible if it
            // was INVISIBLE, so a GONE budget (civil works) stays hidden.
            it.projectBudget?.let {
                val cost = Utils.getCurrencyQuantity(it, session.getCurrentUserCurrency())
                requireView().findViewById<PhotoItem>(R.id.budget).setName(cost.prettyString())
                if(requireView().findViewById<PhotoItem>(R.id.budget).visibility == View.INVISIBLE)
                    requireView().findViewById<PhotoItem>(R.id.budget).visibility = View.VISIBLE
            }
            // Contractors get the budget made INVISIBLE, which keeps its layout space, unlike the
            // GONE used for professionals below.
            if (session.getUserTypeCurrentlyLoggedIn() == AppConfig.contractor) {
                if (requireView().findViewById<PhotoItem>(R.id.budget).visibility == View.VISIBLE)
                    requireView().findViewById<PhotoItem>(R.id.budget).visibility = View.INVISIBLE
            }


            // Full labor and materials shows the plus sign, labor only removes materials, and
            // materials only removes labor; other values leave all three as laid out.
            when (it.projectContractType) {

                ProjectContractType.FULL_LABOR_AND_MATERIALS -> {
                    requireView().findViewById<ImageView>(R.id.plus).visibility = View.VISIBLE
                }

                ProjectContractType.LABOR_ONLY -> {
                    requireView().findViewById<PhotoItem>(R.id.materials).visibility = View.GONE
                }

                ProjectContractType.MATERIALS_ONLY -> {
                    requireView().findViewById<PhotoItem>(R.id.labor).visibility = View.GONE

                }

                else -> {

                }

            }

            requireView().findViewById<TextView>(R.id.location).text = it.projectLocation

            when {

                // Each section becomes a GridSelection of its featured image link and localized
                // name for the selection adapter.
                !it.sections.isNullOrEmpty() -> {

                    val users = it.sections.map {
                        GridSelection(
                                it.featured_image_link,
                                it.localized_name
                        )
                    }

                    requireView().findViewById<RecyclerView>(R.id.sections_recycler).adapter = SheetSelectionAdapter(
                            context =  myActivity(),
                            items = users,
                            itemLayout =  SheetSelectionAdapter.ItemLayout.Default
                    )
                }

                else -> {
                    // Without an attached activity, the section header, list and divider are left
                    // as they are.
                    activity?.let { fragmentActivity ->
                        hideViews( fragmentActivity,
                                requireView().findViewById<TextView>(R.id.sections_tag),
                                requireView().findViewById<RecyclerView>(R.id.sections_recycler),
                                requireView().findViewById<View>(R.id.view8))
                    }
                }

            }


            when {

                // A fresh adapter is attached before the request so loadRepairDetails and
                // showDefaultServices always have one to fill.
                !it.services.isNullOrEmpty() -> {

                    repairDetailsAdapter = ProjectRepairsAdapter()
                    requireView().findViewById<RecyclerView>(R.id.services_recycler).adapter = repairDetailsAdapter
                    loadRepairDetails()
                }

                else -> {
                    activity?.let { fragmentActivity ->
                        hideViews( fragmentActivity,
                                requireView().findViewById<TextView>(R.id.services_tag),
                                requireView().findViewById<RecyclerView>(R.id.services_recycler),
                                requireView().findViewById<View>(R.id.view7))
                    }
                }

            }

            // Replays documents and images that arrived before this call.
            documents?.let {

                initDocuments(it)
            }

            images?.let {

                initImages(it)
            }


            // Professionals lose budget and status entirely, overriding the visibility set above.
            if ( session.isProfessional()){

                requireView().findViewById<PhotoItem>(R.id.budget).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.project_status).visibility = View.GONE
            }

            // Static map image for the project coordinates, with the same placeholder shown while
            // loading and on error.
            val staticURl = K.staticImageURl( LatLng(it.projectLatitude , it.projectLongitude))
            Utils.getPicasso( myActivity()).load(staticURl).error(R.drawable.map_placeholder).placeholder(R.drawable.map_placeholder).into( requireView().findViewById<ImageView>(R.id.mapView))
            // The tap builds a geo: URI like geo:0,0?q=lat,lng(name) and targets only the Google
            // Maps app; if no activity resolves it, the tap does nothing.
            Utils.setOnClickListener( requireView().findViewById<ImageView>(R.id.mapView) , View.OnClickListener { _it->
                val gmmIntentUri = Uri.parse("geo:0,0?q=" +
                        it.projectLatitude + "," + it.projectLongitude + "(" +it.projectName + ")")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                if (mapIntent.resolveActivity(myActivity().packageManager) != null) {
                    startActivity(mapIntent)
                }
            })
        }

    }

    /**
     * Uses only the first unit. The icons are swapped even when there is none; with no unit,
     * houseDetails visibility is not changed here.
     */
    private fun initBuildingDetails() {

        val unit = projectModel?.units?.firstOrNull()

        requireView().findViewById<PhotoItem>(R.id.bedrooms).setSrc(R.drawable.ic_floors_above)
        requireView().findViewById<PhotoItem>(R.id.bathrooms).setSrc(R.drawable.ic_units_small)

        if (unit != null) {

            showViews( myActivity(),requireView().findViewById<ConstraintLayout>(R.id.houseDetails))

            requireView().findViewById<PhotoItem>(R.id.bedrooms).setDescription( getString(R.string.arg_floors, unit.floors.toString()))
            requireView().findViewById<PhotoItem>(R.id.bedrooms).setName( getString(R.string.number_of_floors))

            // If units_per_floor is null, the bathrooms description keeps its previous text while
            // its name still changes.
            unit.units_per_floor?.let {

                requireView().findViewById<PhotoItem>(R.id.bathrooms).setDescription(  String.format(getString(R.string.units), unit.units_per_floor.toString()))

            }

            requireView().findViewById<PhotoItem>(R.id.bathrooms).setName( getString(R.string.number_of_units))

            requireView().findViewById<PhotoItem>(R.id.area).setDescription( unit.area?.prettyString( myActivity(), session.user) ?: getString(R.string.size_of_house))

            requireView().findViewById<PhotoItem>(R.id.area).setName( getString(R.string.building_footpront))


        }



    }

    /**
     * Asks for quotation requests filtered by this project's id and shows the availability of the
     * first one returned.
     */
    private fun initAvailability() {

        ApiUtils.Builder( requireActivity())
                .url(AppConfig.QUOTATION_REQUESTS())
                .params(
                        arrayOf("projects_quotation_requests.project_id" to  projectModel?.projectId.toString())
                ).get()
                .build { res , _ ->

                    if (!isAlive) {
                        // The response can arrive after the view is gone, so views are touched
                        // only while isAlive holds.
                        return@build
                    }

                    // Only the first parsed quotation is used, and the widget is revealed only
                    // when it has at least one availability; otherwise its visibility is
                    // untouched.
                    if (AppConfig.isResponseGoodToProceed_Without_Message(res, requireContext())){

                        res.optJSONArray("data")?.asList()?.map {  ProjectQuotationRequestModel.fromJson(it, false, session) }?.firstOrNull()?.let {quotatioModel->

                            quotatioModel.availabilities?.let {
                                if (it.isNotEmpty()){
                                    requireView().findViewById<AvailabilityWidget>(R.id.availability).visibility = View.VISIBLE
                                    requireView().findViewById<AvailabilityWidget>(R.id.availability).setAvailability(quotatioModel.availabilities)
                                }
                            }

                        }
                    }

                }

    }


    /**
     * Fetches repair details for the project and merges them with the project's own services,
     * falling back to plain services on any failure. It needs a non-null projectModel with an id.
     */
    private fun loadRepairDetails() {

        val url = AppConfig.REPAIR_DETAILS_URL() + "?" + "project_id=" + projectModel?.projectId!!.`val`()

        val req = object : IbuildJsonObjectRequest(
                Request.Method.GET, url, Response.Listener { response ->

            Utils.LogI(TAG, "Response: $response")

            try {

                if (AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())) {
                    val data = Utils.getJSONArray(response, "data")

                    if (data != null && data.length() > 0) {
                        val items = (0 until data.length()).map { i ->
                            RepairDetailsModel.fromJson(Utils.getJSONObject(data, i))
                        }.toMutableList()

                        // Categories and service names are both lowercased before matching.
                        // Example: details for "Plumbing" and services Plumbing and Roofing add
                        // only a Roofing row, giving two rows in total.
                        val map = items.map { it.categorySelection.toLowerCase() }
                        val more = projectModel?.services!!.filterNot { map.contains(it.localized_name.toLowerCase(Locale.getDefault())) }
                                .map { RepairDetailsModel.fromProjectService( it)  }

                        items.addAll(more)

                        repairDetailsAdapter.setData(items)

                    } else {
                        // An empty data array or a rejected response shows one row per project
                        // service instead.
                        showDefaultServices()
                    }
                } else {
                    showDefaultServices()
                }

            } catch (e: Exception) {

                // Exception Handler: handle the exception and continue
                ExceptionHandler.handleAndContinue(e , AppController.getAppContext() , this, url, response)

                // Parsing errors are reported and the list still falls back to the plain services.
                showDefaultServices()
            }

        }, Response.ErrorListener { error ->

            // Exception Handler: handle the exception and continue
            ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this, url, error)

            // Network errors take the same fallback after being reported.
            showDefaultServices()
        }) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): Map<String, String> {
                // Each request carries the user headers built from the session.
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }

        // modify timeout on this request
        val socketTimeout = 0
        // Volley's arguments are initial timeout, retries and backoff multiplier: a 0 ms timeout,
        // one retry, multiplier 1.
        val policy = DefaultRetryPolicy(socketTimeout, 1, 1f)
        req.retryPolicy = policy

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req)

    }

    /**
     * Builds one row per project service. It needs projectModel.services non-null and
     * repairDetailsAdapter initialised, both true when reached through initData's services branch.
     */
    private fun showDefaultServices() {


        val items = projectModel?.services!!.map {
            RepairDetailsModel.fromProjectService( it)
        }

        repairDetailsAdapter.setData(items)

    }


    /**
     * Caches the documents, then sets the count header, the view-all button and the list. Nothing
     * is shown while isAlive is false; initData replays the cache later.
     */
    fun initDocuments(docs: List<Document>) {

        if (!isAlive) {
            return
        }

        this.documents = docs

        if (requireView().findViewById<TextView>(R.id.gallery_tag) != null) {

            requireView().findViewById<TextView>(R.id.docs_tag).text = getString(R.string.documents_args, docs.size.toString())

            // More than four documents shows view-all: five shows it, four hides it.
            if (docs.size > 4){
                requireView().findViewById<Button>(R.id.view_all_docs).visibility = View.VISIBLE
            }else{
                requireView().findViewById<Button>(R.id.view_all_docs).visibility = View.GONE
            }

            // Tapping a document starts its download only when canViewDocuments allows; otherwise
            // a toast explains it cannot be viewed.
            requireView().findViewById<RecyclerView>(R.id.docsRecycler).adapter = MediaAdapter(  myActivity(), docs.toMutableList(), MediaAdapter.DOCUMENT_VIEW) {
                if (canViewDocuments()) {
                    ProjectUtils.InitializeFileDownload(it,  myActivity())
                } else {
                    Utils.toast(myActivity(), getString(R.string.unable_to_view_documents))
                }
            }.apply { notifyDataSetChanged() }
        }
    }

    /**
     * Same flow as initDocuments for gallery images: cache, count header, view-all above four
     * items, and a list whose taps are gated by canViewDocuments.
     */
    fun initImages(images: List<Image>) {

        if (!isAlive) {
            return
        }

        this.images = images

        if (requireView().findViewById<TextView>(R.id.gallery_tag) != null) {

            requireView().findViewById<TextView>(R.id.gallery_tag).text =
                    getString(R.string.gallery_args, images.size.toString())

            if (images.size > 4){
                requireView().findViewById<Button>(R.id.view_all_gallery).visibility = View.VISIBLE
            }else{
                requireView().findViewById<Button>(R.id.view_all_gallery).visibility = View.GONE
            }

            // Image taps use the same permission check and download path as documents, with a
            // photo-specific message when refused.
            requireView().findViewById<RecyclerView>(R.id.imageRecycler).adapter = MediaAdapter(  myActivity(), images.toMutableList(), MediaAdapter.IMAGE_VIEW) {
                if (canViewDocuments()) {
                    ProjectUtils.InitializeFileDownload(it,  myActivity())
                } else {
                    Utils.toast(myActivity(), getString(R.string.unable_to_view_photos))
                }
            }.apply { notifyDataSetChanged() }

        }
    }

    /**
     * Access is granted to the project owner (matching uuid), a business with an
     * expression-of-interest entry under its id, any professional, or a user whose country
     * isMonopolyFunder. It requires projectModel to be set.
     */
    private fun canViewDocuments(): Boolean {

        val hasExpressedInterest = projectModel!!.expression_of_interest_data?.let { it[session.businessLoggedInId]!=null } ?: false
        return (session.user.uuid == projectModel?.uid ||  hasExpressedInterest ) || (session.isProfessional()|| session.getUserCountry().isMonopolyFunder())

    }


}
