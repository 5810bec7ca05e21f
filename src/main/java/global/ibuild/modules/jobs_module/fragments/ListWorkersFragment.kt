/*
 * Shows a paged, pull-to-refresh list of workers, either the user's favourite workers or local
 * workers from a staff endpoint, and lets the user favourite or unfavourite one, open a profile,
 * or hire one straight onto a job. newInstance stores the arguments, the success listener and the
 * known favourites; ViewCreated builds the adapter and starts the first load. Every load goes
 * through loadfavorites, which sends a Volley GET whose response processFavoriteData turns into
 * adapter rows and the empty-state view. A favourite toggle reloads the list on success. A hire
 * raises the locally held approved count and reports through SuccessListener.
 */
package global.ibuild.modules.jobs_module.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.adapterdelegates.OnLoadMoreListener
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.FavoriteUserReason
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.adapters.WorkersListAdapters
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.RecyclerViewLoadMoreScroll
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.SharedMainActivity
import global.ibuild.modules.shared_files.models.FavoriteUserModel
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.activities.ProfileActivity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A simple [Fragment] subclass.
 */
class ListWorkersFragment : BaseFragment() {

    /**
     * Only initList creates this; it turns reaching the list's end into a loadfavorites call with
     * More set.
     */
    private var scrollListener: RecyclerViewLoadMoreScroll? = null
    /**
     * When this equals "hire", each load also fetches the job's approved count. The adapter
     * receives it through toString(), so a null here reaches it as the text "null".
     */
    private var sendingIntent: String? = null
    /**
     * Set only by newInstance; being lateinit, any use before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var successListener: SuccessListener

    /**
     * Favourites the caller already holds, also set only by newInstance; the Local list uses them
     * to leave out workers already favourited, and the adapter gets them too.
     */
    lateinit var favorite_user_list: List<FavoriteUserModel>

    /**
     * Page sent with each list request; any load without More starts it again at 1.
     */
    private var currentPageNumber = 1

    internal val session: SessionManager = SessionManager.session()
    /**
     * These keep their 0 defaults unless the arguments carry a "jobID" key.
     */
    private var jobID: Long? = 0
    private var jobOpenPositions: Int? = 0
    private var no_of_approved_applicants:Int = 0
    /**
     * Interpolated as a Double, so the radius query reads "&search_radius=5000.0".
     */
    var radius = "5000".toDouble()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A page the system restores (rotation, process restore) has lost what newInstance set.
        // It is removed, and WorkersActivity adds a new one once its favourites load.
        if (savedInstanceState != null) parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list_workers, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState:Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        loadType = arguments?.getSerializable("loadType") as? LoadType
        sendingIntent = arguments?.getString("sendingIntent")

        // Arguments must be set before this runs; with none, the !! throws a NullPointerException.
        if (arguments?.containsKey("jobID")!!){
            jobID = arguments?.getLong("jobID")
            jobOpenPositions = arguments?.getInt("jobOpenPositions")
            if (arguments != null) {
                // The -1 default applies only when the key is missing, which makes any
                // non-negative opening count pass the hire check.
                no_of_approved_applicants = arguments!!.getInt("no_of_approved_applicants", -1)
            }
        }

        // The opening count and the approved count are Ints passed by value, so later changes to
        // these fields do not reach the adapter.
        workersListAdapter = WorkersListAdapters(myActivity(), object : WorkersListAdapters.FavoriteListener{
            override fun onHireClick(favorite: UserModel) {
                // Example: 3 open positions and 2 approved hires, so the hire is sent; with 3
                // approved the listener gets the limit-reached message. A null opening count
                // always gives that message.
                if (jobOpenPositions != null && jobOpenPositions!! > no_of_approved_applicants){
                    onHireWorker(favorite,jobID)
                } else {
                    successListener.onSuccess(getString(R.string.worker_limit_reached))
                }
            }

            override fun onActionButton(data: UserModel, status_delete: Boolean) {
                onAction(data, status_delete)
            }

            override fun onMainClick(favorite: UserModel?) {
                favorite?.let { openWorker(it) }
            }
        },favorite_user_list,sendingIntent.toString(), jobOpenPositions, no_of_approved_applicants)

        // Pull-to-refresh reloads from page 1 with no search query.
        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh), object :  SwipeRefreshLayout.OnRefreshListener  {
            override fun onRefresh() {
                loadfavorites(radiusQuery = "&search_radius=$radius")
            }
        })

        // First load; its result fills the list and sets the empty-state message.
        loadfavorites(radiusQuery = "&search_radius=$radius")
    }

    //region Actions
    private fun onAction(favorite_Model: UserModel?, status_delete: Boolean) {
        // True removes the worker from favourites with DELETE; false adds them with POST. Both go
        // to the same endpoint.
        if (status_delete){
            sendFavoriteWorker(favorite_Model!!.UUID, Request.Method.DELETE)
        }else {
            sendFavoriteWorker(favorite_Model!!.UUID, Request.Method.POST) //Send request to proceed with registering as favourite
        }
    }

    /**
     * Opens the worker's profile in the worker role, passing their user id.
     */
    private fun openWorker(favorite: UserModel) {
        val starter = Utils.Intent(myActivity(), ProfileActivity::class.java)
        Utils.putIntentExtra(starter, ExtrasTag.user_id, favorite.UUID)
        Utils.putIntentExtra(starter, ExtrasTag.roleId, AppConfig.worker.id)
        Utils.startActivity(this, starter)
    }


    private fun sendFavoriteWorker(favorite_user_id: ID.User, method: Int) {

        // The same URL serves the favourites GET in loadfavorites and this add or remove call.
        val data_url = AppConfig.GET_FAVOURITE__URL()

        val reqObj = JSONObject()
        try {
            reqObj.put("favorite_user_id", favorite_user_id.`val`())
            reqObj.put("reason", FavoriteUserReason.WORKER.toKey())
        } catch (e: JSONException) {
            // A failed put is reported, and the request is still sent with whatever fields were
            // set.
            ExceptionHandler.handleAndContinue(e, this, favorite_user_id, data_url, reqObj, this)
        }

        // Kept outside the listener so a failure report can include the parsed body and status
        // code.
        var obj: JSONObject? = null
        var code: Int? = null

        val jsonObjectRequest = object : IbuildJsonObjectRequest(method, data_url, reqObj,
                Response.Listener { response ->
                    try {

                        Log.e("RESPONSE", response.toString())
                        obj = JSONObject(response.toString())
                        code = Utils.getStatusCode(obj)

                        val status = AppConfig.isResponseGoodToProceed_Without_Message_JSON(
                                response,
                                AppController.getAppContext()
                        ) //Check with if response is empty
                        // On success the whole list reloads from page 1, so the toggled worker
                        // moves in or out of view.
                        if (status) {
                            loadfavorites(radiusQuery = "&search_radius=$radius")
                        }
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, this, data_url, reqObj, response, obj, code)
                    }
                },
                Response.ErrorListener { error ->
                    ExceptionHandler.handleAndContinue(error,this,data_url,reqObj)
                    // Besides reporting the error, the user gets a generic retry toast.
                    Utils.toast(myActivity(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
                }
        ) {
            override fun getHeaders(): Map<String, String> {
                // Every request here takes its user headers from the shared session.
                return AppConfig.getHeadersForJsonUSER(session, this@ListWorkersFragment)
            }
        }

        // The first argument is the initial timeout in milliseconds, set to 0; the retry count and
        // backoff keep Volley's defaults.
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }
    //endregion

    private fun initList(layoutManager: LinearLayoutManager) {

        // Each page-end event asks for more with More set and no search query.
        scrollListener = RecyclerViewLoadMoreScroll(layoutManager)
        scrollListener?.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadfavorites(More = true)
            }
        })
    }

     /**
      * Public entry for a filter: starts at page 1, and the response listener clears old rows
      * before adding results.
      */
     fun search(query:String?, radiusQuery:String?) {

            loadfavorites(searchQuery = query, radiusQuery = radiusQuery)
    }

    /**
     * Without More the page resets to 1 and the rows are cleared before the request. With More, a
     * call without a search query clears the rows and keeps the page, and only a call with a query
     * moves to the next page.
     */
    private fun loadfavorites(More:Boolean = false, searchQuery:String? = null, radiusQuery:String? = null) {

        if (!More) {
            currentPageNumber = 1 //Reset/Start listing afresh
            workersListAdapter?.favoriteUserModel?.clear()
        } else {
            if (searchQuery == null){
                workersListAdapter?.favoriteUserModel?.clear()
            }else{
                currentPageNumber++
            }
        }

        session.getUserLastKnownLocation()
        // Refreshes the hire limit from the server on every load, but only in hire mode.
        if (sendingIntent == "hire") loadApprovedApplicants()

        //Get url
        val data_url = when (loadType) {
            // Favorites uses the favourites URL and any other type, null included, uses local
            // staff. Example: Favorites with search "mason" gives the favourites URL plus
            // "?limit=20&shallow=true&search=mason".
            LoadType.Favorites -> AppConfig.GET_FAVOURITE__URL() + "?limit=20&shallow=true"
            else -> AppConfig.GET_LOCAL_KNOWN_STAFF_URL() + "?role_id=worker&limit=20&shallow=true"
        }

        var data_urlComplete = data_url
        //Add search query if any from filter
        if (searchQuery != null){
            data_urlComplete += "&search=$searchQuery"
        }

        // An empty list shows the full loader, otherwise a loading row is added at the end.
        showProgress()

        // The page number and search query are handed to the request along with the URL.
        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.GET, data_urlComplete,true,searchQuery,true,currentPageNumber, Response.Listener { response ->
            try {

                // A search result replaces all rows: the data is cleared, recycled views are
                // dropped and the adapter is told to redraw before new rows arrive.
                if (searchQuery != null) {
                    workersListAdapter?.favoriteUserModel?.clear()
                    requireView().findViewById<IbuildRecyclerView>(R.id.recycler)?.recycledViewPool?.clear()
                    workersListAdapter?.notifyDataSetChanged()
                }
                processFavoriteData(response, loadType)
            } catch (e: Exception) {
                // Errors from a fragment no longer attached are not reported; other parse errors,
                // such as a response with no "data" key, are.
                if (Utils.unattached(e).not()) {
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(),this, data_urlComplete, response)
                }
            }
        },Response.ErrorListener { error ->
            hideProgress()
        }
        ) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ListWorkersFragment)
            }
        }

        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)

    }

    /**
     * The job's approved applicants as the server counts them, so the hire limit also holds for
     * hires made on another tab or before the screen was recreated.
     */
    private fun loadApprovedApplicants() {
        // Fetches the job record by id; the count is read from its "data" object.
        val url = AppConfig.JOBS() + "/" + jobID
        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.GET, url,
                Response.Listener { response ->
                    Utils.getInteger(Utils.getJSONObject(response, "data"), "no_of_approved_applicants")?.let { no_of_approved_applicants = it }
                },
                Response.ErrorListener { error -> ExceptionHandler.handleAndContinue(error, this, url) }
        ) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ListWorkersFragment)
            }
        }
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    private var workersListAdapter: WorkersListAdapters? = null
    private var loadType: LoadType? = null
    private val TAG = this.javaClass.simpleName


    /**
     * Rebuilds the adapter rows from one page response, sets the matching empty message and shows
     * or hides the empty layout. It then reattaches the adapter and hides progress.
     */
    private fun processFavoriteData(response: JSONObject, loadType: LoadType?) {

        val responseStatus = AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity()) //Check with if response is empty
        if (responseStatus) {

            // Favourites arrive as an object under "data", with the workers in an array under the
            // WORKER reason key.
            if (loadType == LoadType.Favorites) { //Already favourited

                workersListAdapter?.favoriteUserModel?.clear()
                //Get data section so as to extract the object under it
                //We only want the data from the object'data' section
                val dataArray = response.get("data") as? JSONObject
                // optJSONArray gives null when the key is missing or not an array, so no rows are
                // added.
                val dataArrayArray = dataArray?.optJSONArray(FavoriteUserReason.WORKER.toKey())
                if (dataArrayArray != null) {
                    (0 until dataArrayArray.length())
                            .map { dataArrayArray.getJSONObject(it) }
                            .map { UserModel.fromJson(it, true) }
                            .forEach { workersListAdapter?.add(it) }
                }

                //If there are no data, show error
                workersListAdapter?.setViewAll(false)
                // This text shows only if the empty layout ends up visible.
                requireView().findViewById<TextView?>(R.id.emptyMessage)?.text = getString(R.string.no_favorite_workers_found)

            } else {
                workersListAdapter?.favoriteUserModel?.clear()
                //Get data section so as to extract the object under it
                //We only want the data from the object'data' section
                val dataArray = if (response.get("data") is JSONArray){
                    // Local results must be a bare array under "data"; any other shape adds no
                    // rows.
                    response.optJSONArray("data")
                }else{
                    null
                }

                dataArray?.let {
                    (0 until it.length())
                            .map { dataArray.getJSONObject(it) }
                            .map { UserModel.fromJson(it, true) }
                            .forEach {
                                //Dont display the items already favorited
                                val isFavorite = favorite_user_list.any { fav ->
                                    fav.uuid == it.uuid
                                }
                                // Example: 3 local workers returned, 1 of whom matches a
                                // favourite's uuid, so 2 rows are added.
                                if (!isFavorite) workersListAdapter?.add(it)
                            }
                }


                //Allow expansion with link
                workersListAdapter?.setViewAll(true)
                //If there are no data, show error
                requireView().findViewById<TextView?>(R.id.emptyMessage)?.text = getString(R.string.you_don_t_have_any_local_workers_you_have_worked_with)
            }

            // Layouts without an empty_layout view keep their current UI and skip the visibility
            // switch.
            if (requireView().findViewById<View>(R.id.empty_layout) == null) {
                Utils.doNothing(response) //Use pre existing ui
            } else {
                // The adapter must exist here, or the !! throws.
                if (workersListAdapter?.favoriteUserModel!!.size > 0) {
                    workersListAdapter?.notifyDataSetChanged()
                    requireView().findViewById<View>(R.id.empty_layout).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.empty_layout).visibility = View.VISIBLE
                }
            }

        } else {

            Utils.doNothing(response)
            // A response that is not good to proceed always shows the empty layout, whatever rows
            // remain.
            requireView().findViewById<View?>(R.id.empty_layout)?.visibility = View.VISIBLE
        }

        // The adapter is set on the recycler after every response, and progress is hidden only
        // when the recycler is found.
        val recyclerView = requireView().findViewById<IbuildRecyclerView?>(R.id.recycler)
        if (recyclerView != null) {
            recyclerView.adapter = workersListAdapter
            hideProgress()
        }

    }

    /**
     * The choice depends on whether rows are already shown, so the caller clears rows first when
     * it wants the full loader.
     */
    override fun showProgress() {
        if (workersListAdapter?.favoriteUserModel?.isEmpty() == true) {
            requireView().findViewById<LoadingView>(R.id.loader)?.visibility = View.VISIBLE
        } else {
            workersListAdapter?.addLoadingView()

        }
    }

    override fun hideProgress() {
        // requireView throws once the view is gone, and a late response can land then; the try
        // absorbs that.
        try {
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
            requireView().findViewById<LoadingView>(R.id.loader)?.visibility = View.GONE
            val l = workersListAdapter?.favoriteUserModel
            // The loading row is removed only when rows exist, matching showProgress, which adds
            // it only in that case.
            if (l?.isEmpty() == false) {
                workersListAdapter?.removeLoadingView()
            }

        } catch (e: Exception) {
            Utils.ignoreException(e,this)
        }

    }


    /**
     * Picks both the endpoint and how processFavoriteData reads the response's "data" section.
     */
    enum class LoadType {
        Favorites,
        Local
    }

    /**
     * Receives ready-to-show messages: the worker-limit notice from the hire check and the hired
     * notice after a successful hire.
     */
    interface SuccessListener {
        fun onSuccess(name: String)
    }

    companion object {

        /**
         * Arguments go into the Bundle, but the listener and favourites list are plain fields and
         * do not survive recreation.
         */
        fun newInstance(loadType: LoadType, sendingIntent:String, jobID: Long?, jobOpenPositions: Int?, successListener: SuccessListener,favorite_user_list: List<FavoriteUserModel>): ListWorkersFragment {
            val frag = ListWorkersFragment()
            val args = Bundle()
            args.putSerializable("loadType", loadType)
            args.putString("sendingIntent",sendingIntent)
            // Both ids are nullable parameters, yet a null in either throws here.
            args.putLong("jobID", jobID!!)
            args.putInt("jobOpenPositions", jobOpenPositions!!)
            // frag has just been constructed, so this always stores the field's initial 0. The -1
            // default in ViewCreated applies only when the key is absent; in hire mode the job's
            // own count replaces it once loaded.
            args.putInt("no_of_approved_applicants", frag.no_of_approved_applicants)

            frag.arguments = args
            frag.successListener = successListener
            frag.favorite_user_list = favorite_user_list

            return frag
        }
    }

    private fun openActivity(details: String) {
        val starter = Utils.Intent(myActivity(), SharedMainActivity::class.java)
        Utils.putIntentExtra(starter, ExtrasTag.name, details)
        Utils.startActivity(this, starter)
    }

    /**
     * Posts the worker's user id and the job id to the direct-hire endpoint; jobID is put even
     * when null.
     */
    fun onHireWorker(favorite: UserModel?, jobID: Long?) {

        val data_url = AppConfig.JOB_APPLICATIONS() + "/directlyhireworker"
        val reqObj = JSONObject()
        try {
            reqObj.put("user_id", favorite!!.UUID.`val`())
            // A JSONException here is reported and the request is still sent.
            reqObj.put("job_id", jobID)
        } catch (e: JSONException) {
            ExceptionHandler.handleAndContinue(e,this, favorite, data_url, reqObj, this)
        }

        var obj: JSONObject? = null
        var code: Int? = null

        val jsonObjectRequest = object : IbuildJsonObjectRequest(Request.Method.POST, data_url, reqObj,
                Response.Listener{ response ->
                    try {
                        obj = JSONObject(response.toString())
                        code = Utils.getStatusCode(obj)
                        val status = AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, AppController.getAppContext())
                        if (status) { //json response is good
                            // Raises the local count so the next hire click is checked against it;
                            // in hire mode the next loadApprovedApplicants reply overwrites it
                            // with the server's value.
                            no_of_approved_applicants += 1

                            val name = favorite?.first_name
                            if (name != null) {
                                successListener.onSuccess(String.format(getString(R.string.your_request_was_successfully_was_hired), name))
                            }
                        }
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e,this,data_url,reqObj,response,obj,code)
                    }
                },
                Response.ErrorListener { error ->
            ExceptionHandler.handleAndContinue(error,this,data_url,reqObj)
            // A failed hire leaves the approved count unchanged and shows the generic retry toast.
            Utils.toast(myActivity(), AppController.getAppContext().getString(R.string.error_encountered_please_try_again))
        }
        ) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, this@ListWorkersFragment)
            }
        }

        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)

    }

}
