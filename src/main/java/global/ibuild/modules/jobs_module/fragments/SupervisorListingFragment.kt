/*
 * Shows a business's supervisors and lets the user assign or remove each one for a single job.
 * ViewCreated reads the job id and the job's current supervisor ids from the arguments, builds the
 * adapter, fills its currentSupervisors, then loads every supervisor through JobUtils into the
 * adapter's supervisors list. Tapping a supervisor calls updateSupervisorStatus, which sends a
 * POST or DELETE. Only on a good response does it call onDone, so the adapter's state changes only
 * after the server accepts. showProgress and hideProgress are shared by the first load,
 * pull-to-refresh and each update request.
 */
package global.ibuild.modules.jobs_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.Navigation
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.jobs_module.JobUtils
import global.ibuild.modules.jobs_module.adapters.SupervisorAdapter
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_supervisor_listing.*

import org.json.JSONObject

class SupervisorListingFragment : BaseFragment() {

    private val TAG = javaClass.simpleName
    private val session = SessionManager.session()
    private var jobId: ID.Job? = null
    /**
     * Null until ViewCreated builds it, and every use goes through ?., so calls made before then
     * do nothing.
     */
    internal var supervisorAdapter: SupervisorAdapter? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_supervisor_listing, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            Navigation.findNavController(view).navigateUp()
        })

        initHomeActionBar(toolbar, app_bar_layout)

        // A missing supervisors argument leaves this null, and then no supervisor starts out
        // marked as current.
        val supervisorsArray: LongArray? = arguments?.getLongArray(ExtrasTag.supervisors.name)
        jobId = ID.Job.wrap(arguments?.getLong(ExtrasTag.job_id.name))

        // The listener gets the tapped supervisor and the wanted status: true to assign, false to
        // remove. Inside onDone, it is the user id handed back by updateSupervisorStatus, and that
        // id is what gets added to or removed from currentSupervisors.
        supervisorAdapter = SupervisorAdapter(context = myActivity(), supervisors = arrayListOf(), listener = { supervisor, updateStatus ->
            updateSupervisorStatus(updateStatus, supervisor.uuid, onDone = {
                if (updateStatus) {
                    //assigned
                    showSuccess(supervisor.full_name, getString(R.string.job))
                    supervisorAdapter?.currentSupervisors?.add(it)
                } else {
                    //removed
                    showRemoveSupervisorSuccess(supervisor.full_name, getString(R.string.job))
                    supervisorAdapter?.currentSupervisors?.remove(it)
                }
                supervisorAdapter?.notifyDataSetChanged()
            })
        })

        recycler.adapter = supervisorAdapter
        recycler.setHasFixedSize(true)

        // These ids are added after the adapter is attached, but no notify call is made here; they
        // appear once loadAllSupervisors refreshes the list.
        supervisorsArray?.forEach { item ->
            supervisorAdapter?.currentSupervisors?.add(ID.User.wrap(item))
        }

        Utils.setOnRefreshListener(refresh, SwipeRefreshLayout.OnRefreshListener { loadAllSupervisors() })
        search.setOnQuery { query -> search(query) }
        search.setOnEmpty { search("") }
        loadAllSupervisors()
    }

    companion object {
        /**
         * The bundle is empty, so an instance built here has no supervisors and no job_id
         * arguments.
         */
        fun newInstance() = SupervisorListingFragment().apply {
            arguments = Bundle().apply {}
        }
    }

    internal fun showSuccess(workerName: String, jobName: String) {
        Utils.toast(myActivity().applicationContext,
                myActivity().getString(R.string.user_assigned_supervisor, workerName, jobName))
    }

    internal fun showRemoveSupervisorSuccess(workerName: String, jobName: String) {
        Utils.toast(myActivity().applicationContext,
                myActivity().getString(R.string.user_remove_supervisor, workerName, jobName))
    }

    fun search(query: String) {


    }

    /**
     * Clearing before addAll replaces the list, so a pull-to-refresh does not add the same
     * supervisors twice.
     */
    private fun loadAllSupervisors() {
        JobUtils.getBusinessSupervisors(context = myActivity(),
                showProgress = { showProgress() },
                hideProgress = { hideProgress() },
                onLoad = { items ->
                    supervisorAdapter?.supervisors?.clear()
                    supervisorAdapter?.supervisors?.addAll(items)
                    supervisorAdapter?.notifyDataSetChanged()
                })
    }

    fun updateSupervisorStatus(assign: Boolean, userId: ID.User, onDone: (userId: ID.User) -> Unit) {
        // Assigning posts to JOBS()/<jobId>/supervisor, while removing deletes
        // JOBS()/<jobId>/supervisor/<userId>; the ids are inserted through their string forms.
        val url = if (assign) AppConfig.JOBS() + "/" + jobId + "/supervisor" else AppConfig.JOBS() + "/" + jobId + "/supervisor/" + userId

        val method = if (assign) Request.Method.POST else Request.Method.DELETE

        // The same body, with user_id and job_id, is built for both the POST and the DELETE.
        val jData = JSONObject()
        jData.put("user_id", userId.toString())
        jData.put("job_id", jobId.toString())

        showProgress(getString(R.string.please_wait))

        val jsonObjectRequest = object : IbuildJsonObjectRequest(method, url, jData, Response.Listener { response ->
            hideProgress()
            try {
                // onDone runs only when this check passes; a failed check leaves
                // currentSupervisors unchanged.
                val good = AppConfig.isResponseGoodToProceed_Without_Message(response, context)
                if (good) {
                    onDone(userId)
                }

            } catch (e: Exception) {
                // Exceptions are handed off here and not rethrown, so the response callback never
                // crashes the fragment.
                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@SupervisorListingFragment, url, response)
            }
        }, Response.ErrorListener {
            // On a network error only the loader is hidden; onDone is not called and the adapter
            // state stays as it was.
            hideProgress()
        }) {
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJsonUSER(SessionManager.session(), myActivity())
            }
        }

        // Volley reads these as initial timeout in milliseconds, maximum retries and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequest)
    }

    override fun showProgress() {
        // Only the loader is shown here; the pull-to-refresh spinner is started by the swipe
        // gesture itself.
        loader?.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        super.hideProgress()
        // The synthetic view reference can be null once the view is gone, and a late network
        // callback can still reach this method, so the check keeps that call from touching views
        // that no longer exist.
        if (refresh != null) {
            refresh.isRefreshing = false
            loader.visibility = View.GONE
        }
    }
}
