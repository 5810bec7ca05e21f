/*
 * Presents a form step where the user picks workers into a UserSelectionAdapter. In GENERAL mode
 * it shows a search field and fetches users matching the typed query. Otherwise it loads the
 * workers of jobId, and falls back to the search field when there is no job, the response fails
 * the check or the request errors. Each selection change updates the form's Next button through
 * formListener. isGoodToGo writes the selected user ids under "workers" in the form data, and
 * onResume reads that payload back to restore the selection. type and jobId must come from
 * newInstance before the view is created.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONArray
import org.json.JSONObject

class InsuranceWorkersFragment : FormFragment() {
    private lateinit var selectionAdapter: UserSelectionAdapter

    private val TAG: String = javaClass.simpleName

    /**
     * Assigned only in newInstance and read in ViewCreated, so reading it without newInstance
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var type: GroupInsurancePurchaseActivity.Type
    /**
     * A null value makes loadWorkers switch to search mode instead of calling the server.
     */
    private var jobId: ID.Job? = null

    val session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_insurance_workers, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The request starts before selectionAdapter is assigned below, but Volley delivers its
        // response later on the main thread, after this method has returned.
        if (type == GroupInsurancePurchaseActivity.Type.GENERAL) {
            showSearch()
        } else {
            loadWorkers()
        }

        // Runs on each selection change: with 3 users selected the button reads next_args
        // formatted with 3 and is enabled; with 0 it reverts to the plain next text and is
        // disabled.
        selectionAdapter = UserSelectionAdapter(false) {
            val count: Int = selectionAdapter.selection.size
            if (count > 0) {
                formListener?.updateNextText(getString(R.string.next_args, count))
                formListener?.enableNext()
            } else {
                formListener?.updateNextText(getString(R.string.next))
                formListener?.disableNext()
            }
        }

        val recycler = requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
        recycler.setHasFixedSize(true)
        recycler.setAdapter(selectionAdapter)

        // A null entry becomes the empty string, which search ignores.
        requireView().findViewById<TextInput>(R.id.searchField).setOnData { s ->
            search(
                s ?: ""
            )
        }

        // The click has already toggled the box, so isChecked gives the new state to apply to
        // every row.
        Utils.setOnClickListener(requireView().findViewById<CheckBox>(R.id.selectAll),
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    selectionAdapter.selectAll(requireView().findViewById<CheckBox>(R.id.selectAll).isChecked())
                }
            })
    }

    private fun search(query: String) {
        // An empty query returns before anything changes, so the current list and loader stay as
        // they are.
        if (query.isEmpty()) return
        // Clears earlier results first, because processUsers only appends and results of different
        // queries would otherwise mix.
        selectionAdapter.clear(false)
        // SHOW A LOADING VIEW
        showViews(requireView().findViewById<LoadingView>(R.id.loader))
        // BUILD THE SERVICE CALL
        val url = AppConfig.USERS_LISTS()
        val req: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET,
            url,
            true,
            query,
            false,
            1,
            object : Response.Listener<JSONObject?> {
                override fun onResponse(jsonObject: JSONObject?) {
                    Utils.LogI(TAG, "Response: " + jsonObject)
                    hideViews(requireView().findViewById<LoadingView>(R.id.loader))

                    try {
                        // Users are added only when the response passes this check; otherwise the
                        // list stays empty.
                        val good: Boolean = AppConfig.isResponseGoodToProceed_Without_Message(
                            jsonObject, myActivity()
                        )
                        if (good) {
                            processUsers(jsonObject!!)
                        }
                    } catch (e: Exception) {
                        hideViews(requireView().findViewById<LoadingView>(R.id.loader))
                        ExceptionHandler.handleAndContinue(
                            e, AppController.getAppContext(), this@InsuranceWorkersFragment, url,
                            jsonObject
                        )
                    }
                }
            },
            object : Response.ErrorListener {
                // Errors go only to ExceptionHandler; the list stays cleared.
                override fun onErrorResponse(e: VolleyError?) {
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this@InsuranceWorkersFragment,
                        url,
                        e
                    )
                }
            }) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        // Initial timeout of 0 ms, one retry and a backoff multiplier of 1.
        req.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        AppController.getInstance().addToRequestQueue(req)
    }

    private fun loadWorkers() {

        // Without a job there is nothing to load, so the step becomes a plain user search.
        if (jobId == null) {
            showSearch()
            return
        }

        // SHOW A LOADING VIEW
        showViews(requireView().findViewById<LoadingView>(R.id.loader))
        // BUILD THE SERVICE CALL
        val url = AppConfig.JOBS() + "/" + jobId + "/workers"
        val req: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET,
            url,
            object : Response.Listener<JSONObject?> {
                override fun onResponse(jsonObject: JSONObject?) {
                    Utils.LogI(TAG, "Response: " + jsonObject)
                    hideViews(requireView().findViewById<LoadingView>(R.id.loader))

                    try {
                        val good: Boolean = AppConfig.isResponseGoodToProceed_Without_Message(
                            jsonObject, myActivity()
                        )
                        if (good) {
                            processWorkers(jsonObject!!)
                        } else {
                            // A response that fails the check still leaves the user a way to pick
                            // workers through search.
                            showSearch()
                        }
                    } catch (e: Exception) {
                        hideViews(requireView().findViewById<LoadingView>(R.id.loader))
                        showSearch()
                        ExceptionHandler.handleAndContinue(
                            e, AppController.getAppContext(), this@InsuranceWorkersFragment, url,
                            jsonObject
                        )
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(e: VolleyError?) {
                    ExceptionHandler.handleAndContinue(
                        e,
                        AppController.getAppContext(),
                        this@InsuranceWorkersFragment,
                        url,
                        e
                    )
                    // Network failures also fall back to search, after the error is reported.
                    showSearch()
                }
            }) {
            /**
             * Passing some request headers
             */
            override fun getHeaders(): MutableMap<String, String> {
                return AppConfig.getHeadersForJsonUSER(session, myActivity())
            }
        }
        req.setRetryPolicy(DefaultRetryPolicy(0, 1, 1.0f))
        AppController.getInstance().addToRequestQueue(req)
    }

    /**
     * Each element of "data" is itself a user object; a missing or empty array adds nothing.
     */
    private fun processUsers(response: JSONObject) {
        val users: JSONArray? = Utils.getJSONArray(response, "data")
        if (users != null && users.length() > 0) {
            for (p in 0 until users.length()) {
                val model = UserModel.fromJson(Utils.getJSONObject(users, p), false)
                selectionAdapter.addUser(model)
            }
        }
    }

    /**
     * Unlike search results, each element here wraps the user under a "user" key.
     */
    private fun processWorkers(response: JSONObject) {
        val data: JSONArray? = Utils.getJSONArray(response, "data")
        if (data != null && data.length() > 0) {
            for (p in 0 until data.length()) {
                val item: JSONObject? = Utils.getJSONObject(data, p)
                val user: JSONObject? = Utils.getJSONObject(item, "user")

                val model = UserModel.fromJson(user, false)
                selectionAdapter.addUser(model)
            }

            // The prompt and select-all box appear only when at least one worker was loaded, so
            // search mode never shows select-all.
            showViews(
                requireView().findViewById<TextView>(R.id.pagePrompt),
                requireView().findViewById<CheckBox>(R.id.selectAll)
            )
        }
    }


    override fun onResume() {
        super.onResume()

        // Restores the selection when the user returns to this step; the array holds the Long ids
        // written by isGoodToGo.
        val value = formListener?.getPayloadValue("workers") as? JSONArray

        if (value != null && value.length() > 0) {
            val retrieved = ArrayList<ID.User>()
            for (p in 0 until value.length()) {
                val userID = ID.User.wrap(Utils.getLong(value, p))
                // ID.User.wrap must return non-null for every stored id, otherwise the !! throws.
                retrieved.add(userID!!)
            }
            selectionAdapter.setSelected(retrieved)
            formListener?.enableNext()
            // Shows the update text until the next selection change lets the adapter callback set
            // the count label again.
            formListener?.updateNextText(getString(R.string.update))
        }
    }

    private fun showSearch() {
        showViews(requireView().findViewById<TextInput>(R.id.searchField))
        requireView().findViewById<TextInput>(R.id.searchField)
            .setHint(getString(R.string.search_by_name_or_phone))
    }

    /**
     * Rebuilds the array from the current selection on every call. For example, users 5 and 9 give
     * [5, 9], which replaces any earlier "workers" value before the base check runs.
     */
    override fun isGoodToGo(): Boolean {
        val userIDS: JSONArray = JSONArray()
        for (user in selectionAdapter.selection) {
            userIDS.put(user.`val`())
        }

        formListener?.updateFormData("workers", userIDS)

        return super.isGoodToGo()
    }

    companion object {
        /**
         * Defaults to GENERAL with no job, which opens the step in search mode. The values are set
         * straight on the fields rather than through fragment arguments.
         */
        fun newInstance(
            type: GroupInsurancePurchaseActivity.Type =
                GroupInsurancePurchaseActivity.Type.GENERAL, jobId: ID.Job? = null
        ): InsuranceWorkersFragment {
            val fragment = InsuranceWorkersFragment()
            fragment.type = type
            fragment.jobId = jobId
            return fragment
        }
    }
}
