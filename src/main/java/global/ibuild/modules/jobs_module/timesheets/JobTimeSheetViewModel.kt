/*
 * Fetches piecework units and a business's worker reviews with Volley GET requests and publishes
 * the parsed lists through LiveData. Each public method builds a request, sets its retry policy
 * and queues it through AppController. On success the JSON body is checked, parsed and posted.
 * Piecework failures are toasted, while review failures are only logged. The activity is held
 * weakly, so helpers may receive null from activity.get(). processReviews runs only from the
 * reviews success callback.
 */
package global.ibuild.modules.jobs_module.timesheets

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request.Method
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.main_files.models.Reviews_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.ui.models.Piecework
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Built by JobTimeSheetViewModelFactory, which passes in its weak activity reference.
 */
class JobTimeSheetViewModel internal constructor(val activity: WeakReference<Activity>) : ViewModel() {
    val tag: String = "JobTimeSheetViewModel"
    /**
     * Set only by loadSupportedPieceWorkUnits after a successful response, and stays unset until
     * then.
     */
    val pieceWorkList = MutableLiveData<List<Piecework>>()
    /**
     * Set by processReviews with reviews flattened across every key of the response's data object.
     */
    val reviewsList = MutableLiveData<List<Reviews_Model>>()
    /**
     * Used only to build the reviews request headers.
     */
    val session: SessionManager = SessionManager.session()

    fun loadSupportedPieceWorkUnits() {
        val url = AppConfig.PIECE_WORKS_URL()

        val request: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
                Method.GET, url, JSONObject(),
                { response ->
                    if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, activity.get())) {
                        val dataArray = response.getJSONArray("data")
                        // Entries for which Piecework.fromJson returns null are dropped, so a data
                        // array of three objects with one unparseable entry posts a two-item list;
                        // a missing data array throws inside the callback.
                        val oldPieceWorksList = (0 until dataArray.length()).map { dataArray.getJSONObject(it) }.mapNotNull { Piecework.fromJson(it) }
                        pieceWorkList.postValue(oldPieceWorksList.toMutableList())
                    }
                }, { error -> Utils.toastException(activity.get(), error) }) {
            override fun getHeaders(): Map<String, String> {
                // These headers take no session, unlike the reviews request.
                return AppConfig.getHeadersForJson_LESS()
            }
        }
        // Adding request to request queue
        request.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // The retry policy is assigned before queueing, so the request is sent with it.
        AppController.getInstance().addToRequestQueue(request, "fetch piecework units")
    }

    fun getWorkerReviews(businessID: ID.Business) {
        val url = AppConfig.REVIEWS_URL() + "/?business_id=" + businessID + "&limit=100000000"
        val postParam: MutableMap<String, String> = HashMap()

        val jsonObjectRequest: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
                Method.GET, url, JSONObject(postParam),
                { response ->
                    val raw_response = response.toString()
                    Utils.LogI(tag, "REVIEWS data Received: ", raw_response)
                    // The !! turns a null result from the check into an exception inside the
                    // callback; a false result skips parsing.
                    val response_okay = AppConfig.isResponseGoodToProceed(raw_response, activity.get())!!
                    if (response_okay) {
                        // processReviews checks the response again, as a JSON object, before
                        // reading data.
                        processReviews(response)
                    }
                }, { error ->
            Utils.LogE("Reviews", "ERROR data Received: ", error)
            Utils.LogD(tag, "Error: " + error.message)
        }) {
            override fun getHeaders(): Map<String, String> {
                // Headers are built for each request from the session and the current, possibly
                // null, activity.
                return AppConfig.getHeadersForJsonUSER(session, activity.get())
            }
        }

        // Adding request to request queue
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "re_login_social")
    }

    /**
     * Collects reviews from every array under data and posts them in a single list.
     */
    private fun processReviews(rawdata: JSONObject) {
        try {
            if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(rawdata, AppController.getAppContext())) {

                val totalReviews: MutableList<Reviews_Model> = ArrayList()
                // data must be an object whose values are arrays. If it is missing, or any key
                // holds a non-array, the outer catch runs and nothing is posted, and reviews
                // already collected are discarded.
                val dataResult = rawdata.getJSONObject("data")
                val reviewsKeys: Iterator<String> = dataResult.keys()
                var currentKey: String
                while (reviewsKeys.hasNext()) {
                    currentKey = reviewsKeys.next()
                    val dataArray = dataResult.getJSONArray(currentKey)
                    // Declared outside the try so the handler receives the failing object, or null
                    // if reading the entry at that index failed.
                    var userObj: JSONObject? = null

                    // Walks each array from last to first, so [a, b, c] is added as c, b, a;
                    // arrays of different keys follow the key iterator's order.
                    for (j in dataArray.length() - 1 downTo 0) {
                        // getting each object by its index
                        try {
                            userObj = dataArray.getJSONObject(j)
                            val anUser = Reviews_Model.fromJson(userObj)
                            totalReviews.add(anUser)
                        } catch (ignored: Exception) {
                            // A bad entry is reported and skipped, and the rest of the array still
                            // loads.
                            ExceptionHandler.handleAndContinue(ignored, AppController.getAppContext(), this, rawdata, rawdata, dataResult, reviewsKeys, currentKey, dataArray, userObj)
                        }
                    }
                }

                // Posted once after all keys are read; the list is empty if no entry parsed.
                reviewsList.postValue(totalReviews)
            }
        } catch (ignored: Exception) {
            ExceptionHandler.handleAndContinue(ignored, AppController.getAppContext(), this)
        }
    }
}
