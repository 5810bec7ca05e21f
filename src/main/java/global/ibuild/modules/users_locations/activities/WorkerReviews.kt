/*
 * Shows the reviews for one worker. onCreate resolves the user from the intent's user_id extra
 * through the session's user map, then getData fetches reviews and timesheets in a single list
 * query. The response listener hands both arrays to processRatingsData. That method groups the
 * timesheets by job ID, attaches each group to the matching job parsed from the reviews, and
 * installs a JobReviewsAdapter on the recycler. The user lookup must run before getData, because
 * both request URLs are built from the user's uuid.
 */
package global.ibuild.modules.users_locations.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.jobs_module.models.TimeSheetSegment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.adapters.JobReviewsAdapter

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class WorkerReviews : IbuildAppCompatActivity() {
    /**
     * Resolved in onCreate from userID, then read by the subtitle and by getData to build the
     * query URLs.
     */
    private var user: UserModel? = null
    private var session: SessionManager = SessionManager.session()
    /**
     * Takes the runtime class's simple name, so a subclass logs under its own name.
     */
    private val TAG: String = this::class.java.simpleName
    private var userID: ID.User? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_worker_reviews)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar)?.setNavigationOnClickListener { finish() }

        userID = Utils.getIntentId(intent, ExtrasTag.user_id) as ID.User?
        user = session.userMapGet(userID)

        // The subtitle is the worker's first and last name, formatted through the full_name_args
        // string.
        supportActionBar?.subtitle = getString(R.string.full_name_args, user?.first_name, user?.last_name)

        findViewById<IbuildRecyclerView>(R.id.recycler).setHasFixedSize(false)

        getData()
    }

    private fun getData() {
        val reviewsURL = AppConfig.REVIEWS_URL() + "/?user_id=" + user?.uuid + "&type=timesheet&evert=job"
        val timesheetURL = AppConfig.TIMESHEETS_URL() + "/?user_id=" + user?.uuid

        // The two URLs go into one request body in this order, and the listener reads index 0 of
        // the response's data array as ratings and index 1 as timesheets, so the two orders must
        // stay matched.
        val multiListRequestBody = Utils.makeSimpleListQueryBody(session, reviewsURL, timesheetURL)
        showProgress(getString(R.string.loading_data___))
        val request = Utils.makeSimpleListQuery(session, this, Response.Listener { jObj ->
            Utils.LogI(TAG, "Response: ", jObj)

            try {
                val dataArrays = jObj.optJSONArray("data")
                if (dataArrays != null) {
                    val ratings = Utils.getJSONArray(Utils.getJSONObject(dataArrays, 0), "data")
                    val timesheetData = Utils.getJSONArray(Utils.getJSONObject(dataArrays, 1), "data")
                    // Without ratings nothing is rendered, even if timesheets came back.
                    if (ratings != null) {
                        processRatingsData(ratings, timesheetData)
                    }
                }
            } catch (e: Exception) {
                // Parsing errors end up here, including a JSONException thrown out of
                // processRatingsData; they are reported unless Utils.unattached returns true, and
                // the progress dialog is still dismissed below.
                if (!Utils.unattached(e)) ExceptionHandler.handleAndContinue(e, this, this, multiListRequestBody, jObj)
            }

            dismissProgress()

        }, Response.ErrorListener { error ->
            ExceptionHandler.handleAndContinue(error, this, multiListRequestBody)
            dismissProgress()
        }, multiListRequestBody)


        // One retry with a backoff multiplier of 1.0, so the retry waits twice as long as the first
        // attempt.
        request.retryPolicy = DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 1, 1.0f)

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request)
    }


    @Throws(JSONException::class)
    private fun processRatingsData(ratings: JSONArray, timesheetData: JSONArray) {
        // The completed count is the number of rating entries, so three reviews show 3 whatever
        // the timesheets contain.
        findViewById<TextView>(R.id.jobs_completed).setText(getString(R.string.jobs_completed_args, ratings.length().toString()))


        // Groups timesheets by job; LinkedHashMap keeps the order in which each job first appears
        // in timesheetData.
        val byJobBuildingsIntervals = LinkedHashMap<ID.Job, MutableList<TimeSheet>?>()
        var tempJobB: JSONObject
        var timeZone: String?
        var defTimeZone: String
        var timeZoneObj: TimeZone
        var jobID: ID.Job
        var tempTS: TimeSheet
        var tempSegs: JSONArray
        var tempSegsList: MutableList<TimeSheetSegment>?
        var tempModel: TimeSheetSegment
        var tempListTS: MutableList<TimeSheet>?
        var i = 0
        val tsSize = timesheetData.length()
        while (i < tsSize) {
            tempJobB = Utils.getJSONObject(timesheetData, i)

            timeZone = Utils.getString(tempJobB, "job_timezone")
            defTimeZone = Utils.getString(tempJobB, "project_timezone")

            // job_timezone wins when present, otherwise project_timezone is used, and day_start is
            // parsed in that zone; TimeZone.getTimeZone falls back to GMT for an ID it does not
            // recognise.
            timeZoneObj = TimeZone.getTimeZone(timeZone ?: defTimeZone)

            jobID = Utils.getJobID(tempJobB, "job_id")
            tempTS = TimeSheet(Utils.getUserID(tempJobB, "user_id"), Utils.getDate(tempJobB, "day_start", timeZoneObj))

            // getJSONArray throws if an entry lacks "timesheets", which aborts the whole render
            // through the listener's catch.
            tempSegs = tempJobB.getJSONArray("timesheets")
            tempSegsList = ArrayList()
            var j = 0
            val len1 = tempSegs.length()
            while (j < len1) {
                tempModel = TimeSheetSegment.fromJson(tempSegs.getJSONObject(j))
                tempSegsList.add(tempModel)
                ++j
            }
            tempTS.timeSheetSegments = (tempSegsList)


            // Appends to the job's existing list or starts a new one, so entries for jobs A, B, A
            // give A two timesheets and B one; putting an existing key again keeps its original
            // position in the map.
            tempListTS = if (byJobBuildingsIntervals.containsKey(jobID)) byJobBuildingsIntervals[jobID] else ArrayList()
            tempListTS?.add(tempTS)
            byJobBuildingsIntervals.put(jobID, tempListTS)
            ++i
        }


        var i1 = 0
        val arraySize: Int = ratings.length()
        val jobs = ArrayList<Jobs_Model>()
        while (i1 < arraySize) {
            val item = Utils.getJSONObject(ratings, i1)
            val jobModel = Jobs_Model.fromJson(item)
            // A job with no grouped timesheets keeps whatever timeSheets Jobs_Model.fromJson gave
            // it.
            if(byJobBuildingsIntervals.containsKey(jobModel.id)) jobModel.timeSheets = byJobBuildingsIntervals[jobModel.id]

            jobs.add(
                    jobModel
            )
            i1++
        }

        // Each processed response creates a new adapter that replaces any previous one.
        val review_adapter = JobReviewsAdapter(this, jobs)
        findViewById<IbuildRecyclerView>(R.id.recycler).adapter = review_adapter
    }

}
