/*
 * Shows one worker's profile: their skills, a review count and their certifications. It can also
 * send favourite and hire requests for that worker. The user comes from the arguments set by
 * newInstance, or else from the session, and ViewCreated builds both adapters. onResume then loads
 * data: in edit mode it loads the full skill catalogue for selection, and otherwise it sends one
 * batched query that returns reviews at index 0 and certifications at index 1. skillsSpecs turns a
 * changed skill selection into a batch entry, while favoriteWorker and hireWorker each send one
 * POST through the request classes above and toast the server's message.
 */
package global.ibuild.modules.users_locations.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DividerItemDecoration

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.FavoriteUserReason
import global.ibuild.modules.fundimjanja.Commoners.MyDividerItemDecoration
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.main_files.custom_views.SpacesItemDecoration
import global.ibuild.modules.main_files.custom_views.goTo
import global.ibuild.modules.main_files.forms.worker_qualifications.AddCertificationActivity
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.ProfileListener
import global.ibuild.modules.users_locations.activities.ViewCertificationActivity
import global.ibuild.modules.users_locations.activities.WorkerReviews
import global.ibuild.modules.users_locations.adapters.CertificationsAdapter
import global.ibuild.modules.users_locations.adapters.ProfileSkillsAdapter
import global.ibuild.modules.users_locations.models.Certification

import kotlinx.android.synthetic.main.fragment_worker_profile.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WorkerProfileFragment : IbuildFragment() {

    private val TAG = this::class.java.simpleName
    /**
     * Internal so that FavoriteWorkerRequest and HireWorkerRequest can build user headers from it.
     */
    internal val session = SessionManager.session()
    /**
     * Defaults to the logged-in user. onCreate replaces it with the user newInstance put in the
     * arguments, so any other profile must come through there.
     */
    private var user = session.user
    /**
     * Read from the arguments in ViewCreated. When it is true, onResume loads the whole skill
     * catalogue instead of the reviews and certifications.
     */
    var editMode = false
    /**
     * Null until ViewCreated runs. reInit and getSelectedSkills reach it only through safe calls,
     * and getSelectedSkills returns an empty list while it is null.
     */
    private var skillsAdapter: ProfileSkillsAdapter? = null
    /**
     * Set in ViewCreated, which runs before onResume can start getData and its
     * processCertifications.
     */
    private lateinit var certificationsAdapter: CertificationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The string is the JSON that newInstance stored. When the key is missing, the session
        // user stays in place.
        arguments?.getString("user")?.let { user = UserModel.fromJson(JSONObject(it), true) }
    }

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_worker_profile,container,false)
    }

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        Utils.LogE(TAG,"Loading profile for: " + user.primaryId)
        val args = arguments
        // False when there are no arguments or when the key is absent.
        editMode = args?.getBoolean(ExtrasTag.editMode.name)?:false
        // The adapter calls the trailing lambda. The lambda forwards to the host activity only if
        // that activity implements ProfileListener, and does nothing otherwise.
        skillsAdapter = ProfileSkillsAdapter(myActivity(),user.skills,editMode)
        {
            val listener = myActivity() as? ProfileListener
            listener?.onFieldUpdate()
        }
        // The saved skills start out selected, so getSelectedSkills measures changes against a
        // selection that first equals user.skills.
        if (editMode) {
            skillsAdapter?.selection?.clear()
            skillsAdapter?.selection?.addAll(user.skills)
        }
        skills_recycler.addItemDecoration(MyDividerItemDecoration(myActivity(), DividerItemDecoration.VERTICAL, 0))
        skills_recycler.setAdapter(skillsAdapter)
        Utils.setOnClickListener(reviewsTab){
            // Passes the shown user's uuid, not the session user's, so the reviews belong to the
            // profile on screen.
            activity?.goTo(WorkerReviews::class.java, mapOf(ExtrasTag.user_id.name to user?.uuid))
        }

        // Initiate certifications Recycler view.
        val isUserTheRegisterdWorker = session.userTypeCurrentlyLoggedIn == AppConfig.worker && session.user.uuid == user.uuid
        certificationsAdapter = CertificationsAdapter(isUserTheRegisterdWorker,certificationsListener)
        certificationsRecycler.setHasFixedSize(true)
        certificationsRecycler.addItemDecoration(SpacesItemDecoration(8))
        certificationsRecycler.adapter = certificationsAdapter
    }

    /**
     * Runs on every return to the fragment, so the data reloads after AddCertificationActivity or
     * ViewCertificationActivity closes. Edit mode never calls getData.
     */
    override fun onResume() {
        super.onResume()
        if(editMode)initEditMode()
        else getData()
    }

    /**
     * Initialized while the fragment is constructed, so it already exists when ViewCreated hands
     * it to the adapter. Adding a certification passes the shown user's name and phone, and
     * viewing one passes the chosen Certification.
     */
    private val certificationsListener = object :CertificationsAdapter.CertificationListener{
        override fun addCertification() {
            val addCerti = Utils.Intent(myActivity(),AddCertificationActivity::class.java)
            addCerti.putExtra(ExtrasTag.name.name,user.full_name)
            addCerti.putExtra(ExtrasTag.phone.name,user.phone_no)
            Utils.startActivity(myActivity(),addCerti)
        }

        override fun viewCertification(certification: Certification) {
            val viewCerti = Utils.Intent(myActivity(), ViewCertificationActivity::class.java)
            viewCerti.putExtra(ExtrasTag.certification.name, certification)
            Utils.startActivity(myActivity(),viewCerti)
        }

    }

    /**
     * Swaps the user and refreshes only the skills list. The review count and certifications still
     * show the earlier user until getData runs again.
     */
    fun reInit(user:UserModel){
        this.user = user
        skillsAdapter?.reInit(user.skills)
    }


    /**
     * The reviews tab is hidden here, and getData never runs in edit mode to show it again.
     */
    private fun initEditMode() {
        reviewsTab.visibility = View.GONE
        loadAllSkills()
    }

    /**
     * Both URLs go into one batched body, so a single round trip returns both lists in the order
     * given. processRatings reads index 0 and processCertifications reads index 1.
     */
    private fun getData() {
        // Load Reviews count && certifications
        val reviewsURL = AppConfig.REVIEWS_URL() + "?user_id=" + user.uuid.`val`()
        val certificationsURL = AppConfig.CERTIFICATIONS_URL() + "?user_id=" + user.uuid.`val`()
        val jsonFinal = Utils.makeSimpleListQueryBody(session, reviewsURL,  certificationsURL)
        showProgress(getString(R.string.loading_data___))
        val loadDataRequest = Utils.makeSimpleListQuery(session, this, object : Response.Listener<JSONObject> {
            override fun onResponse(response: JSONObject) {
                Utils.LogI(TAG, "Response: ", response)
                try {
                    // A missing "data" array skips both updates without an error. Whether parsing
                    // succeeds, throws or is skipped, hideProgress still runs after the try.
                    val results = response.optJSONArray("data")
                    if (results != null) {
                        processRatings(results)
                        processCertifications(results)
                    }
                } catch (e: Exception) {
                    // Exceptions that Utils.unattached recognises are dropped without being
                    // reported.
                    if(!Utils.unattached(e))
                        ExceptionHandler.handleAndContinue(e, this, this, jsonFinal, response)
                }
                hideProgress()
            }
        }, jsonFinal)
        // DefaultRetryPolicy takes (initialTimeoutMs, maxNumRetries, backoffMultiplier), so this
        // sets a 0 ms timeout, one retry and a multiplier of 1.
        loadDataRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(loadDataRequest)
    }

    /**
     * Reads results[0].data.timesheet and counts its entries. A null array counts as 0, and three
     * entries fill arg_reviews with "3". The tab becomes visible only here.
     */
    private fun processRatings(results:JSONArray){
        val reviewsResult = Utils.getJSONObject(results, 0)
        val reviewsData = Utils.getJSONObject(reviewsResult, "data")
        val reviews = Utils.getJSONArray(reviewsData, "timesheet")
        val reviewsCount = reviews?.length()?:0
        reviews_count.text =getString(R.string.arg_reviews, "$reviewsCount")
        reviewsTab.visibility = View.VISIBLE
    }

    /**
     * Reads results[1].data with org.json getJSONArray, which throws when that array is missing.
     * The exception then lands in getData's catch.
     */
    private fun processCertifications(results: JSONArray){
        val certificationResult = Utils.getJSONObject(results, 1)
        val certificationsData = certificationResult.getJSONArray("data")
        val count = certificationsData.length()
        // The adapter is cleared only when new items arrive, so an empty result leaves any earlier
        // entries in place.
        if(count > 0){
            certificationsAdapter.clear()
            for (i in 0 until certificationsData.length()){
                val certificationJson = certificationsData.getJSONObject(i)
                val certification = Certification.fromJson(certificationJson)
                certificationsAdapter.addCertification(certification)
            }
        }else{
            // Non-workers see the empty view instead of the list.
            if (session.userTypeCurrentlyLoggedIn != AppConfig.worker) {
                hideViews(myActivity(), certificationsRecycler)
                showViews(myActivity(), certificationsEmpty)
            }
        }
    }




    /**
     * Replaces the adapter's skill list with the whole catalogue. The selection is not touched, so
     * the skills pre-selected in ViewCreated stay selected.
     */
    fun loadAllSkills() {
        val url = AppConfig.SKILLS()
        showProgress()
        val skillsRequest = LoadAllSkillsRequest(this, url, Request.Method.GET, url, JSONObject(), Response.Listener { response ->
            hideProgress()
            // Only a response that this check accepts is parsed, and each entry becomes a
            // Skills_Model in the order the server sent it.
            if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,activity)){
                val skills = mutableListOf<Skills_Model>()
                val skillsJSON = response.getJSONArray("data")
                for (i in 0 until skillsJSON.length()){
                    val skill = skillsJSON.getJSONObject(i)
                    val skills_model = Skills_Model.fromJson(skill)
                    skills.add(skills_model)
                }
                // The list the adapter owns is emptied and then refilled in place, with the
                // adapter notified after each step.
                skillsAdapter?.skills?.clear()
                skillsAdapter?.notifyDataSetChanged()
                skillsAdapter?.skills?.addAll(skills)
                skillsAdapter?.notifyDataSetChanged()
            }
        }, Response.ErrorListener { e ->
            hideProgress()
            Utils.toastException(activity,e)
        })
        skillsRequest.retryPolicy = DefaultRetryPolicy(0,  1, 1f)
        AppController.getInstance().addToRequestQueue(skillsRequest, "services")
    }

    /**
     * Returns null when getSelectedSkills reports no change, so a caller can skip saving.
     * Otherwise the body maps positions to ids: selected ids 4 and 9 give {"0":4,"1":9}. The entry
     * posts to the logged-in session user's skills list, not the shown user's, and sets
     * stop_on_error to false.
     */
    fun skillsSpecs(): JSONObject? {
        val list = JSONObject()
        val skillsList = getSelectedSkills()
        if(skillsList.isEmpty()) return null
        skillsList.forEachIndexed { i, skills_model ->
            list.put(i.toString(), skills_model.id)
        }
        return Utils.toJsonObject(
                "method", "POST",
                "url", AppConfig.USERS_LISTS() + "/" + session.userId + "/skills",
                "body", list,
                "stop_on_error", false

        )
    }

    /**
     * Both lists are sorted by id and then compared position by position on skillId. Any
     * difference returns the whole sorted selection, and no difference returns an empty list. With
     * saved [A,B], selected [A,B,C] is returned because it is larger, selected [A,D] is returned
     * because D differs from B, and selected [A,B] gives an empty list.
     */
    private fun getSelectedSkills() : List<Skills_Model>{
        skillsAdapter?.let {
            val savedSkills = user.skills.sortedBy { sk -> sk.id}
            val selectedSkills = it.selection.sortedBy { sk -> sk.id}
            var skills2Pass = false
            // This size check keeps selectedSkills[index] in range, because the loop walks
            // savedSkills and indexes into the selection.
            if(selectedSkills.size >= savedSkills.size){
                if(selectedSkills.size > savedSkills.size) skills2Pass = true
                savedSkills.forEachIndexed { index, skills_model ->
                    val selectedSkill = selectedSkills[index]
                    if(selectedSkill.skillId != skills_model.skillId){
                        skills2Pass = true
                    }
                }

            }else skills2Pass = true
            if(skills2Pass){
                return selectedSkills
            }
        }
        return emptyList()
    }

    /**
     * Posts favorite_user_id and the WORKER reason to the favourites URL. An accepted response
     * toasts the server's message, and every outcome hides the progress indicator.
     */
    fun favoriteWorker() {
        val urlGetFavourites = AppConfig.GET_FAVOURITE__URL()
        val jsonObject = JSONObject()
        try {
            val user_id = user?.uuid?.`val`()
            jsonObject.put("favorite_user_id",user_id)
            jsonObject.put("reason", FavoriteUserReason.WORKER.toKey())
        } catch (e: JSONException) {
            // A JSONException is reported, and the request is still sent with whatever keys were
            // put before it.
            ExceptionHandler.handleAndContinue(e, this, urlGetFavourites,jsonObject,this)
        }
        showProgress()
        val messageSupervisorRequest = FavoriteWorkerRequest(this, urlGetFavourites, jsonObject, Request.Method.POST, urlGetFavourites, jsonObject, Response.Listener { response ->
            var integer: Int? = null
            // integer and jsonObject2 start as null so that the catch can report how far parsing
            // got.
            var jsonObject2: JSONObject? = null

            try {
                Log.e("RESPONSE",response.toString())
                jsonObject2 = JSONObject(response.toString())
                integer = Utils.getStatusCode(jsonObject2)
                if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext()) ){
                    Utils.toast(myActivity(),Utils.getString(response,"message"))
                }
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, this, urlGetFavourites,jsonObject,response,jsonObject2, integer)

            }
            hideProgress()

        }, Response.ErrorListener { e ->
            hideProgress()
            // Network or server errors are reported, and the user sees a generic try-again toast.
            ExceptionHandler.handleAndContinue(e, this, urlGetFavourites,jsonObject)
            Utils.toast(myActivity(),AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
        })
        messageSupervisorRequest.retryPolicy = DefaultRetryPolicy(0,  1, 1f)
        AppController.getInstance().addToRequestQueue(messageSupervisorRequest)
    }

    /**
     * Posts the shown user's uuid and the job to the direct-hire endpoint. With org.json, putting
     * a null jobID removes job_id from the body instead of sending null.
     */
    fun hireWorker(jobID: Long?) {
        val url = AppConfig.JOB_APPLICATIONS() + "/directlyhireworker"
        val jsonObject = JSONObject()
        try {
            jsonObject.put("user_id", user!!.uuid.`val`())
            jsonObject.put("job_id", jobID)
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e, this, user,  url,jsonObject,this)
        }
        showProgress()
        val messageSupervisorRequest = HireWorkerRequest(this, url, jsonObject, Request.Method.POST, url, jsonObject, Response.Listener { response ->
            var integer: Int? = null
            var jsonObject2: JSONObject? = null

            try {
                jsonObject2 = JSONObject(response.toString())
                integer = Utils.getStatusCode(jsonObject2)
                if(AppConfig.isResponseGoodToProceed_Without_Message_JSON(response,AppController.getAppContext()) ){
                    Utils.toast(myActivity(),Utils.getString(response,"message"))
                }
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e, this, url,jsonObject,response,jsonObject2, integer)

            }
            hideProgress()

        }, Response.ErrorListener { e ->
            hideProgress()
            ExceptionHandler.handleAndContinue(e, this, url,jsonObject)
            Utils.toast(myActivity(),AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
        })
        messageSupervisorRequest.retryPolicy = DefaultRetryPolicy(0,  1, 1f)
        AppController.getInstance().addToRequestQueue(messageSupervisorRequest)
    }

    companion object {
        /**
         * The user goes in the arguments, as the JSON it was read from, so a fragment the system
         * restores (rotation, process restore) still shows that user.
         */
        fun newInstance(user: UserModel): WorkerProfileFragment {
            val frag = WorkerProfileFragment()
            // If toJSON yields null, the stored string is null, and onCreate then keeps the
            // session user.
            frag.arguments = Bundle().apply { putString("user", user.toJSON()?.toString()) }
            return frag
        }
    }
}
