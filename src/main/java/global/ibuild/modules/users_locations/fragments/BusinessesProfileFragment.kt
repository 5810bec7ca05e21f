/*
 * Shows, in a RecyclerView, the businesses of the user passed to newInstance, fetched from that
 * user's businesses list each time the fragment resumes. onCreate rebuilds the user from the
 * "user" argument. ViewCreated attaches an empty adapter, and when the answer to onResume's
 * request arrives it fills that adapter and shows or hides the empty view. The adapter must exist
 * before onResume runs, since the response handler writes straight into it.
 */
package global.ibuild.modules.users_locations.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.shared_files.IbuildFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.Businesses_Model
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.users_locations.adapters.BusinessesAdapter

import org.json.JSONObject

/**
 * The businesses a contractor, architect or engineer belongs to, on their profile: loaded from
 * users/{id}/businesses each time the page shows, by name and physical address.
 */
class BusinessesProfileFragment : IbuildFragment() {
    private val session = SessionManager.session()
    /**
     * Stays null when the fragment has no "user" argument, and then loadBusinesses sends nothing.
     */
    private var user: UserModel? = null
    private lateinit var adapter: BusinessesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getString("user")?.let { user = UserModel.fromJson(JSONObject(it), true) }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_businesses_profile, container, false)
    }

    override fun ViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        adapter = BusinessesAdapter(requireContext())
        requireView().findViewById<RecyclerView>(R.id.businesses_recycler).adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        loadBusinesses()
    }

    private fun loadBusinesses() {
        // Without a user id there is nothing to ask for, so the list keeps whatever it last
        // showed.
        val userId = user?.uuid ?: return
        val body = Utils.makeSimpleListQueryBody(session, AppConfig.USERS_LISTS() + "/" + userId + "/businesses")
        val request = Utils.makeSimpleListQuery(session, this, Response.Listener<JSONObject> { response ->
            try {
                // The list sits two levels down: first the response's "data" array, then the first
                // object in it, then that object's own "data" array.
                val result = Utils.getJSONObject(response.optJSONArray("data"), 0)
                // An answer that arrives after the fragment is gone, or that the config check
                // rejects, leaves the list and the empty view untouched.
                if (isAlive && AppConfig.isResponseGoodToProceed_Without_Message(result, myActivity())) {
                    val data = Utils.getJSONArray(result, "data")
                    // A missing array gives a size of 0, so the builder never runs and data!! is
                    // never reached. The whole list is replaced rather than appended to, so
                    // repeated resumes do not add duplicate rows.
                    adapter.items = List(data?.length() ?: 0) { Businesses_Model.fromJson(data!!.getJSONObject(it)) }
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<View>(R.id.businesses_empty).visibility =
                            if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
                }
            } catch (e: Exception) {
                // Parse or view errors go to the crash handler with the request body and the
                // response, except those that Utils.unattached accepts.
                if (!Utils.unattached(e)) ExceptionHandler.handleAndContinue(e, this, body, response)
            }
        }, body)
        // A 0 ms initial timeout, at most one retry and a backoff multiplier of 1, so the retry's
        // timeout is 0 + 0 × 1 = 0.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }

    companion object {
        /**
         * The user goes in the arguments, as WorkerProfileFragment does, so a fragment the system
         * restores (rotation, process restore) still lists that user's businesses.
         */
        fun newInstance(user: UserModel): BusinessesProfileFragment {
            val frag = BusinessesProfileFragment()
            // If toJSON returns null, a null string is stored; onCreate's getString()?.let then
            // skips it and user stays null.
            frag.arguments = Bundle().apply { putString("user", user.toJSON()?.toString()) }
            return frag
        }
    }
}
