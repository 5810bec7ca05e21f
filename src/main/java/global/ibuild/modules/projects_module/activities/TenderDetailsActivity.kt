/*
 * Shows one tender's details: onCreate reads the tender id and private flag from the intent and
 * sets up the toolbar, then loadData fetches the tender and hands the JSON to processData.
 * processData fills the screen and, from the parsed tender, starts two more requests:
 * fetchUserProfile for the customer's name, avatar and rating, and fetchProjectDocuments for the
 * project's gallery images. The action field holds the action button's mode and privateTender
 * holds the private flag; processData settles both, and the click listeners read them when tapped.
 * Any request or parsing failure in the main load replaces the content with the empty state and is
 * reported through ExceptionHandler.
 */
package global.ibuild.modules.projects_module.activities

import android.animation.ObjectAnimator
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.google.android.gms.maps.model.LatLng

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExpressionOfInterestStatus
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.forms.SheetSelectionAdapter
import global.ibuild.modules.main_files.forms.quote_submission.SubmitQuoteActivity
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.adapters.v2.MediaAdapter
import global.ibuild.modules.projects_module.adapters.v2.TenderListingAdapter
import global.ibuild.modules.projects_module.models.PersonalMedia
import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.chats.activities.ChatActivity
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_tender_details.*

import org.json.JSONArray
import org.json.JSONObject

class TenderDetailsActivity : BaseActivity() {
    /**
     * Set in onCreate before loadData builds its URL from it; being lateinit, reading it any
     * earlier throws.
     */
    private lateinit var tenderId: String
    /**
     * Starts from the intent extra and is switched to true by processData when this business holds
     * a private invite; it is forwarded to ProjectDetailsActivity and to every file download
     * started from the media lists.
     */
    private var privateTender:Boolean = false
    /**
     * Decides what btnAction does; stays ExpressInterest unless processData finds an approved or
     * private-invite interest, or session.userCountry.isMonopolyFunder is true.
     */
    var action: TenderListingAdapter.Action = TenderListingAdapter.Action.ExpressInterest
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tender_details)
        // The extras must be read before loadData, which puts tenderId in the request URL;
        // privateTender defaults to false when its extra is absent.
        tenderId = Utils.getIntentString(intent, ExtrasTag.tenderId)
        privateTender = Utils.getIntentBoolean(intent, ExtrasTag.privateTender,false)
        // initViews runs first so the toolbar is the support action bar before processData sets
        // its subtitle.
        initViews()
        loadData()
    }

    private fun initViews() {
        setSupportActionBar(toolbar)
        val ac = supportActionBar
        ac?.setDisplayHomeAsUpEnabled(true)
        ac?.setTitle(getString(R.string.tender_details))
        ac?.subtitle = ""
        // The toolbar's navigation icon acts like the system back button.
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            onBackPressed()
        })
    }

    private fun loadData() {
        showViews(this, loader)
        // For example, a tender id of 42 requests QUOTATION_REQUESTS()/42; the same string is
        // passed as both url and urlName, and the parent request is built from urlName.
        val apiURl = "${AppConfig.QUOTATION_REQUESTS()}/${tenderId}"

        val request = object : LoadDataRequest(
            this,
            apiURl,
            Request.Method.GET,
            apiURl,
            Response.Listener { response ->
                Utils.LogI(TAG, "Response: $response")
                // Any exception while filling the screen, such as a missing data or documents key,
                // is caught here, so a partly filled screen is replaced by the empty state and the
                // response is reported with its URL.
                try {
                    processData(response)
                } catch (e: Exception) {
                    showEmptyState()
                    ExceptionHandler.handleAndContinue(
                        e, AppController.getAppContext(), this@TenderDetailsActivity, apiURl, response
                    )
                }
            },
            Response.ErrorListener { error ->
                showEmptyState()
                ExceptionHandler.handleAndContinue(
                    error, AppController.getAppContext(), this@TenderDetailsActivity, apiURl, error
                )
            }) {}
        // Set before queueing so Volley uses it: a 0 ms initial timeout, one retry and a backoff
        // multiplier of 1.0.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun processData(response: JSONObject) {
        // A response that fails this check shows the empty state instead of any tender data.
        if(AppConfig.isResponseGoodToProceed_Without_Message(response, this)){
            hideViews(this, loader)
            showViews(this, scrollingView, actionView)
            val data = response.getJSONObject("data")
            val tender = ProjectQuotationRequestModel.fromJson(data, false,session)
            // Starts a separate profile request; its result fills the profile views whenever it
            // arrives, and its failure leaves this screen as it is.
            fetchUserProfile(tender.user_id.`val`().toString())
            val businessId = session.businessLoggedInId
            // expression_of_interest_data is keyed by business id; a null map or no entry for the
            // logged-in business leaves action and privateTender unchanged.
            val interestData = tender.expression_of_interest_data?.get(businessId)
            if(interestData!=null){
                // For example, a status of APPROVED or PRIVATE_INVITE gives QuoteForBid, and any
                // other status gives ExpressInterest.
                action = if(interestData.status!=ExpressionOfInterestStatus.APPROVED &&
                    interestData.status!=ExpressionOfInterestStatus.PRIVATE_INVITE){
                    TenderListingAdapter.Action.ExpressInterest
                }else{
                    TenderListingAdapter.Action.QuoteForBid
                }
                if(interestData.status == ExpressionOfInterestStatus.PRIVATE_INVITE){
                    privateTender = true
                }
            }
            // Checked after the interest status, so it overrides whatever that status chose.
            if(session.userCountry.isMonopolyFunder){
                action = TenderListingAdapter.Action.QuoteForBid
            }
            // The label is computed right after action is settled, so the button text matches what
            // a tap will do.
            btnAction.text =  when(action){
                TenderListingAdapter.Action.ExpressInterest->{
                    getString(R.string.express_interest_)
                }
                else->{
                    getString(R.string.submit_quote)
                }
            }
            val project = tender.project
            // The documents list comes from the tender's own documents array, and
            // fetchProjectDocuments supplies only the gallery; a missing documents key throws here
            // and ends in the empty state.
            processDocuments(data.getJSONArray("documents"))
            fetchProjectDocuments(project.projectId.`val`().toString())
            supportActionBar?.subtitle = tender.quoteRequestTitle
            instructions.text = tender.customerNote
            // Each grid section is shown only when its list is non-null and non-empty, and each
            // item shows its featured image and localized name.
            if(tender.sections!=null && tender.sections.isNotEmpty()){
                showViews(this, sectionsSection)
                val sections = tender.sections.map {
                    GridSelection(
                        it.featured_image_link,
                        it.localized_name
                    )
                }
                sectionsRecycler.adapter = SheetSelectionAdapter(
                    this,
                    sections,
                    itemLayout = SheetSelectionAdapter.ItemLayout.Default
                )
            }
            if(tender.services!=null && tender.services.isNotEmpty()){
                showViews(this, servicesSection)
                val sections = tender.services.map {
                    GridSelection(
                        it.featured_image_link,
                        it.localized_name
                    )
                }
                servicesRecycler.adapter = SheetSelectionAdapter(
                    this,
                    sections,
                    itemLayout = SheetSelectionAdapter.ItemLayout.Default
                )
            }
            //This sets the location of the project

            locationDescription.text = project.projectLocation
            val latitude = project.projectLatitude
            val longitude = project.projectLongitude
            // The static map image shows map_placeholder both while loading and on error.
            val mapURl = K.staticImageURl(LatLng(latitude, longitude))
            Utils.getPicasso(this).load(mapURl).error(R.drawable.map_placeholder)
                .placeholder(R.drawable.map_placeholder).into(mapView)
            Utils.setOnClickListener(mapView, View.OnClickListener {
                val latitude = project.projectLatitude.toString()
                val longitude = project.projectLongitude.toString()
                val title = "${project.projectName}"
                // A geo URI centred at 0,0 with a query of latitude,longitude(name) lets the maps
                // app drop a labelled pin, e.g. geo:0,0?q=-1.29,36.82(Site A).
                val gmmIntentUri = Uri.parse("geo:0,0?q=$latitude,$longitude($title)")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                mapIntent.setPackage("com.google.android.apps.maps")
                // The intent is tied to one package, so if that app is not installed
                // resolveActivity returns null and the tap does nothing.
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent)
                }
            })

            // Each date shows the first non-null of its two project fields, formatted by pretty,
            // or the tba string when both are null.
            start_date.setName(
                (project.projectAStartDate ?: project.projectPStartDate)
                    ?.pretty()
                    ?: getString(R.string.tba)
            )
            end_date.setName(
                (project.projectAEndDate ?: project.projectPEndDate)
                    ?.pretty()
                    ?: getString(R.string.tba)
            )

            // When availabilities are present they replace the start date, end date, budget and
            // view2 blocks; a null or empty list leaves those blocks shown.
            if(tender.availabilities?.isNotEmpty() == true){
                hideViews(
                    this,
                    start_date, end_date, budget, view2
                )
                showViews(this,availability)
                availability.setAvailability(tender.availabilities)
            }

            projectDescription.text = project.projectDescription
            Utils.setOnClickListener(btnViewProject, View.OnClickListener {
                val intent = Utils.Intent(this, ProjectDetailsActivity::class.java)
                intent.putExtra(ExtrasTag.projectId.name, project.projectId?.`val`())
                intent.putExtra(ExtrasTag.requestId.name, tender.request_id.`val`())
                // privateTender is read when the button is tapped, so a private invite found above
                // is passed on.
                intent.putExtra(ExtrasTag.privateTender.name, privateTender)
                Utils.startActivity(this, intent)
            })

            // The branch follows action as it is at the moment of the tap.
            Utils.setOnClickListener(btnAction, View.OnClickListener {
                if(action== TenderListingAdapter.Action.ExpressInterest){
                    showProgress(getString(R.string.please_wait))
                    // On success the progress is hidden and the action bar slides 1000 px down
                    // over 500 ms, out of sight but still in the layout; onDismiss only dismisses
                    // the progress.
                    ProjectUtils.sendInterestRequest(
                        this,
                        session,
                        tender.request_id!!,
                        onSuccess = {
                            hideProgress()
                            //slide the action view down out of sight
                            val animation = ObjectAnimator.ofFloat(actionView, "translationY", 1000f)
                            animation.setDuration(500)
                            animation.start()
                        },
                        onDismiss = {
                            dismissProgress()
                        }
                    )
                }else{
                    // Quoting passes the tender's id, not its request_id, to SubmitQuoteActivity.
                    val intent = Utils.Intent(this, SubmitQuoteActivity::class.java)
                    Utils.putIntentExtra(intent, ExtrasTag.tenderId, tender.id.`val`().toString())
                    Utils.startActivity(this, intent)
                }
            })
            // Opens a chat with the tender's customer, keyed by user_id and labelled with
            // customerName.
            Utils.setOnClickListener(btnMessageCustomer, View.OnClickListener {
                goTo(ChatActivity::class.java, false, mapOf(
                    ExtrasTag.user_id.name to tender.user_id.toString(),
                    ExtrasTag.username.name to tender.customerName
                ))
            })
        }else{
            showEmptyState()
        }
    }

    /**
     * Fills the customer card from the users endpoint; any failure here is only reported, so the
     * rest of the screen stays as processData left it.
     */
    private fun fetchUserProfile(userId:String){
        val apiURl = "${AppConfig.USERS_LISTS()}/$userId"
        val request = object : FetchUserProfileRequest(
            this,
            apiURl,
            Request.Method.GET,
            apiURl,
            Response.Listener { response ->
                Utils.LogI(TAG, "Response: $response")
                try {
                    val user = UserModel.fromJson(response.getJSONObject("data"), true)
                    profileName.text = user.full_name
                    Utils.loadProfilePicture(user,profileAvatar,this)
                    // A score is shown only when ratings holds a job entry; otherwise the stars
                    // are cleared to 0 and the text is left empty.
                    if(user.ratings!=null && user.ratings.containsKey("job")){
                        try {
                            val rating = user.ratings["job"]
                            // The score is the plain mean of six averages, and a missing one
                            // counts as 0 while the sum is still divided by six: 4, 5, 3, 4, 5 and
                            // null give 21 / 6 = 3.5.
                            val repScore = listOf(
                                rating?.avg_professionalism,
                                rating?.avg_quality,
                                rating?.avg_speed,
                                rating?.avg_responsiveness,
                                rating?.avg_reliability,
                                rating?.avg_courtesy
                            ).map { Utils.toDouble(it ?: 0) }.sum() / 6

                            profileRating.rating = repScore.toFloat()
                            profileRatingText.text = AppConfig.format1DP(repScore)
                        } catch (e: Exception) {
                            // A failure while computing the score is reported without undoing the
                            // name and avatar already set.
                            ExceptionHandler.handleAndContinue(
                                e, AppController.getAppContext(), this@TenderDetailsActivity,
                                apiURl, response
                            )
                        }
                    }else{
                        profileRating.rating = 0f
                        profileRatingText.text = ""
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleAndContinue(
                        e, AppController.getAppContext(), this@TenderDetailsActivity, apiURl, response
                    )
                }
            },
            Response.ErrorListener { error ->
                ExceptionHandler.handleAndContinue(
                    error, AppController.getAppContext(), this@TenderDetailsActivity, apiURl, error
                )
            }) {}
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Sends one list query that carries the project's documents and images URLs, and reads back
     * only the images result to build the gallery.
     */
    private fun fetchProjectDocuments(projectId: String) {
        val documentsUrl = "${AppConfig.PROJECTS_URL()}/$projectId/documents"
        val imagesUrl = "${AppConfig.PROJECTS_URL()}/$projectId/images"
        val json = Utils.makeSimpleListQueryBody(
            session, documentsUrl,
            imagesUrl
        )
        val request = Utils.makeSimpleListQuery(session, this,
            Response.Listener { jObj ->
                Utils.LogI(TAG, "Response: ", jObj)
                try {
                    /*the second entry of the data array holds the images response*/
                    val jsArray = jObj.optJSONArray("data")
                    if (jsArray != null) {
                        // If getJSONObject returns null, the !! throws into the catch below and no
                        // gallery adapter is set.
                        val imagesObj = Utils.getJSONObject(jsArray, 1)
                        processImages(imagesObj!!)
                    }

                } catch (e: Exception) {
                    // Exceptions that Utils.unattached flags are dropped silently; all others are
                    // reported with the request body and response.
                    if (!Utils.unattached(e)) {
                        ExceptionHandler.handleAndContinue(
                            e, this, this, json, jObj
                        )
                    }
                }
                // Runs whether or not the images were processed.
                dismissProgress()
            }, json)
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(request)
    }

    /**
     * Builds the documents list from the tender JSON; a null or empty array only sets the count to
     * 0 and attaches no adapter.
     */
    private fun processDocuments(response: JSONArray?) {
        if (response != null && response.length() > 0) {
            val documentList = (0 until response.length()).map {
                Document.fromJson(response.getJSONObject(it))
            }
            documentTitle.text = getString(R.string.documents_args, documentList.size.toString())
            documentsRecycler.setHasFixedSize(true)
            // addItemDecoration adds to any spacing already attached, so a second call on the same
            // recycler would double it.
            documentsRecycler.addItemDecoration(SpacesItemDecoration(8))
            // Tapping an item starts a download through ProjectUtils with privateTender as it is
            // at the time of the tap.
            val adapter = MediaAdapter(
                this,
                documentList.toMutableList(), MediaAdapter.DOCUMENT_VIEW, true
            ) { media: PersonalMedia? -> ProjectUtils.InitializeFileDownload(media, this,  privateTender)}
            adapter.notifyDataSetChanged()
            documentsRecycler.adapter = adapter
        } else {
            documentTitle.text = getString(R.string.documents_args, "0")
        }
    }

    /**
     * Builds the gallery from the images result; a failed status and a missing data array both
     * show a count of 0.
     */
    private fun processImages(response: JSONObject) {
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
            val images = Utils.getJSONArray(response, "data")
            if (images != null) {
                val matImages: MutableList<PersonalMedia> = (0 until images.length()).map {
                    Image(images.getJSONObject(it))
                }.toMutableList()
                galleryTitle.text = getString(R.string.gallery_args, matImages.size.toString())
                galleryRecycler.setHasFixedSize(true)
                galleryRecycler.addItemDecoration(SpacesItemDecoration(8))
                val adapter = MediaAdapter(
                    this,
                    matImages, MediaAdapter.IMAGE_VIEW, true
                ) { media: PersonalMedia? -> ProjectUtils.InitializeFileDownload(media, this,  privateTender)}
                adapter.notifyDataSetChanged()
                galleryRecycler.adapter = adapter
            } else {
                galleryTitle.text = getString(R.string.gallery_args, "0")
            }
        } else {
            Utils.LogE(TAG, "Can't display images")
            galleryTitle.text = getString(R.string.gallery_args, "0")
        }
    }


    /**
     * Hides the loader, the content and the action bar together so no part of the tender stays
     * visible, then shows the no-details message.
     */
    private fun showEmptyState() {
        hideViews(this, loader, scrollingView, actionView)
        showViews(this, empty_layout)
        emptyMessage.text = getString(R.string.no_tender_details_found)
    }

    companion object {
        const val TAG = "TENDER DETAILS"
    }
}
