/*
 * Computes a project's checklist progress and loads checklist and project data from the server
 * through the app's Volley request queue. calculateProjectProgress gathers every item and every
 * update across all phases and their reports, then works out the share of items that have a
 * certified update. Both loaders call showProgress before the request is queued and
 * dismissProgress in its callbacks. loadAllMiyamotoData parses the response's data array into
 * CheckList objects. loadMiyamotoData sends one combined query for a project and its checklist,
 * and getProject and getCheckList each read one entry of the reply.
 */
package global.ibuild.modules.projects_module

import android.app.Activity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ChecklistUpdateStatus
import global.ibuild.modules.projects_module.models.CheckList
import global.ibuild.modules.projects_module.models.ChecklistItem
import global.ibuild.modules.projects_module.models.ChecklistUpdate
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import okhttp3.HttpUrl

import org.json.JSONObject

/**
 * Shared Miyamoto utility functions.
 */
object MiyamotoUtils {

    /**
     * Calculate the overall project progress as a percentage.
     * Scans all phases, reports, and checklist updates to find certified items.
     */
    fun calculateProjectProgress(checkList: CheckList): Double {
        val allItems = mutableListOf<ChecklistItem>()
        val allUpdates = mutableListOf<ChecklistUpdate>()

        checkList.phases.forEach { phase ->
            allItems.addAll(phase.checklistItems)
            phase.reports.forEach { report -> allUpdates.addAll(report.checklistUpdates) }
        }

        // Grouping by checklist item ID means an item with several certified updates still counts
        // once.
        val checklistItemUpdates = mutableMapOf<ID.CheckListItem, MutableList<ChecklistUpdate>>()
        for (update in allUpdates) {
            checklistItemUpdates.getOrPut(update.checklistItemId) { mutableListOf() }.add(update)
        }

        var certifiedItemCount = 0
        if (checklistItemUpdates.isNotEmpty()) {
            for ((_, updatesByItem) in checklistItemUpdates) {
                // An item counts when any one of its updates has the certified status, in whatever
                // order the updates appear.
                val certifiedUpdate = updatesByItem.find { it.setStatus == ChecklistUpdateStatus.certified }
                if (certifiedUpdate != null) {
                    certifiedItemCount++
                }
            }
        }

        // Example: 4 items with 2 certified gives 2.0 / 4 * 100 = 50.0. With no items the division
        // is 0.0 / 0, which gives NaN.
        return (certifiedItemCount.toDouble() / allItems.size) * 100
    }

    /**
     * Load all miyamoto data for a list of project IDs.
     *
     * @param context Activity context for network calls.
     * @param projectIds List of project IDs to fetch data for.
     * @param showProgress Callback to show a loading indicator.
     * @param dismissProgress Callback to dismiss the loading indicator.
     * @param onResult Callback with the list of all checklist objects.
     */
    fun loadAllMiyamotoData(
        context: Activity,
        projectIds: List<ID.Project>,
        showProgress: () -> Unit,
        dismissProgress: () -> Unit,
        onResult: (checkLists: List<CheckList>) -> Unit
    ) {
        val url = HttpUrl.parse(AppConfig.MIYAMOTO() + "/checklists")
        val b = url?.newBuilder()
        // Every project ID goes into one comma-separated parameter, so IDs 3 and 7 become "3,7".
        // HttpUrl encodes the value.
        b?.addQueryParameter("project_id", projectIds.joinToString(",") { it.`val`().toString() })
        b?.addQueryParameter("limit", "1000000000")
        val u = b.toString()


        // Both response callbacks call dismissProgress, so each request shows the indicator once
        // and hides it once.
        showProgress()
        val jsonObjReq = object : IbuildJsonObjectRequest(
            Request.Method.GET, u, JSONObject(),
            {
                response ->
                dismissProgress()
                // onResult is called only when the response passes this check and holds a data
                // array. In other cases the indicator is still dismissed, but the caller gets no
                // result.
                if (AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, context)) {
                    val data = Utils.getJSONArray(response, "data")
                    if (data != null) {
                        onResult((0 until data.length()).map { data.getJSONObject(it) }.map { json ->
                            CheckList.fromJSON(json)
                        })
                    }
                }
            },
            { error ->
                dismissProgress()
                Utils.toastException(context, error)
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                // Uses the user JSON headers for the current session, with the api_version entry
                // taken out.
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(), context).apply { remove("api_version") }
            }
        }
        // Zero initial timeout, one retry and a backoff multiplier of 1.
        jsonObjReq.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        // The request is queued under the "miyamoto" tag.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "miyamoto")
    }

    /**
     * Load miyamoto data for a specific project item.
     *
     * @param context Activity context for network calls.
     * @param item_id The project/item ID to fetch miyamoto data for.
     * @param showProgress Callback to show a loading indicator.
     * @param dismissProgress Callback to dismiss the loading indicator.
     * @param onResult Callback with the resolved checklist and project, either of which may be null.
     */
    fun loadMiyamotoData(
        context: Activity,
        item_id: Long?,
        showProgress: () -> Unit,
        dismissProgress: () -> Unit,
        onResult: (checkList: CheckList?, project: Projects_Model?) -> Unit
    ) {
        val projectUrl = AppConfig.PROJECTS_URL() + "/" + item_id
        val checklistUrl = AppConfig.MIYAMOTO() + "/checklists?item_id=" + item_id
        val sessionManager = SessionManager.session()
        // Both URLs go into one request body. The reply's data array is read with the project at
        // index 0 and the checklist at index 1.
        val jsonRequestBody = Utils.makeSimpleListQueryBody(sessionManager, projectUrl, checklistUrl)

        showProgress()
        val req = Utils.makeSimpleListQuery(
            sessionManager, context,
            object : Response.Listener<JSONObject> {
                override fun onResponse(jObj: JSONObject) {
                    try {
                        val data = jObj.optJSONArray("data")
                        if (data != null) {
                            // Each entry of the combined reply is a full response object of its
                            // own, so each is checked and parsed by a separate helper.
                            val checkList = getCheckList(Utils.getJSONObject(data, 1), context)
                            val project = getProject(Utils.getJSONObject(data, 0), context, sessionManager)
                            onResult(checkList, project)
                        }
                    } catch (e: Exception) {
                        // Exceptions are passed to ExceptionHandler unless Utils.unattached says
                        // otherwise for them. Execution then continues to dismissProgress.
                        if (!Utils.unattached(e)) {
                            ExceptionHandler.handleAndContinue(e, this, this, jsonRequestBody, jObj)
                        }
                    }
                    // Reached whether parsing succeeded or threw, because it comes after the
                    // try/catch.
                    dismissProgress()
                }
            }, jsonRequestBody)
        req.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        AppController.getInstance().addToRequestQueue(req)
    }

    /**
     * Returns the first checklist parsed from the response's data array. Returns null when the
     * response fails the check, has no data array, or the array is empty.
     */
    internal fun getCheckList(response: JSONObject, context: Activity): CheckList? {
        var checkList: CheckList? = null
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
            val data = Utils.getJSONArray(response, "data")
            if (data != null) {
                val checkLists = (0 until data.length()).map { data.getJSONObject(it) }.map { json ->
                    CheckList.fromJSON(json)
                }
                checkList = checkLists.firstOrNull()
            }
        }
        return checkList
    }

    /**
     * Unlike getCheckList, this reads data as a single JSON object. It returns null when the check
     * fails or data is absent.
     */
    internal fun getProject(response: JSONObject, context: Activity, sessionManager: SessionManager): Projects_Model? {
        var project: Projects_Model? = null
        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
            val data = Utils.getJSONObject(response, "data")
            if (data != null) {
                project = Projects_Model.fromJson(data, sessionManager)
            }
        }
        return project
    }
}
