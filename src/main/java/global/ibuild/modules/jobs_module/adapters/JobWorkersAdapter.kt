/*
 * A RecyclerView adapter that lists the workers of a job and loads them over HTTP with Volley,
 * using a null entry in workers as a placeholder row while a request is in flight. loadJobWorkers
 * appends the placeholder, sends a GET and, when the response is accepted, removes the
 * placeholder, parses the "data" array, appends the workers, stores them on the job and calls
 * back. getItemViewType and onCreateViewHolder turn null entries into loader rows and all other
 * entries into worker rows. onBindViewHolder then decides which supervisor controls each row
 * shows, using job.currentWorkerId and the supervisors list.
 */
package global.ibuild.modules.jobs_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.mikhaellopez.circularimageview.CircularImageView
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.jobs_module.models.Worker_Attendance
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

/**
 * Adapter for a job's worker list. A null entry in workers is the loading row; every other entry
 * is bound as a worker row, with supervisor actions when the adapter was given a job.
 */
class JobWorkersAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    var context: Context
    /**
     * The five-argument constructor replaces this with the caller's own list object, so
     * addLoadingView, removeLoadingView and loadJobWorkers change that same list.
     */
    var workers: MutableList<Worker_Attendance?> = ArrayList()
    private val inflater: LayoutInflater
    /**
     * Type returned for every non-null entry; null entries get 4545 instead, and
     * onCreateViewHolder checks for that value.
     */
    private var VIEW_TYPE_DETAILED = 0

    private val session: SessionManager
    private val userType: UserRoleModel
    /**
     * True after the one-argument constructor and false after the five-argument one; when true,
     * onBindViewHolder hides the supervisor views and returns before touching job, listener or
     * supervisors.
     */
    private var detailedList: Boolean
    /**
     * These lateinit fields are set only by the five-argument constructor; reading them before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var listener: WorkerListener
    private lateinit var job: Jobs_Model
    private lateinit var supervisors: List<UserModel>

    /**
     * simple worker list
     *
     * @param context - in which activity or fragment to inflate the views
     */
    constructor(context: Context) {
        this.context = context
        inflater = LayoutInflater.from(this.context)
        // The session and the logged-in user type are read once here, so later session changes are
        // not seen by this adapter.
        session = SessionManager.session()
        userType = session.userTypeCurrentlyLoggedIn
        detailedList = true
    }

    /**
     * worker list of a job with supervisor actions
     *
     * @param context - in which activity or fragment to inflate the views
     */
    @JvmOverloads
    constructor(
        context: Context,
        listener: WorkerListener,
        job: Jobs_Model,
        supervisors: List<UserModel>,
        workerAttendanceList: MutableList<Worker_Attendance?>
    ) : this(context) {
        // Runs after this(context), which set detailedList to true, so the false below takes
        // effect.
        workers = workerAttendanceList
        this.job = job
        this.supervisors = supervisors
        detailedList = false
        this.listener = listener
    }

    /**
     * worker row action listener.
     */
    interface WorkerListener {
        /**
         * when clicking assign supervisor button
         *
         * @param worker
         */
        fun onActionButton(worker: Worker_Attendance?, job: Jobs_Model?)

        /**
         * when clicking remove supervisor button
         *
         * @param worker
         */
        fun onRemoveSuperVisorButton(worker: Worker_Attendance?, job: Jobs_Model?)
    }

    /**
     * loading row holder view
     *
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * worker row with supervisor actions
     *
     */
    inner class ShallowHolderState(view: View) : RecyclerView.ViewHolder(view) {
        var currentSupervisor: TextView
        var assignSupervisor: TextView
        var supervisorStatus: TextView
        var rating: ScaleRatingBar
        var name: TextView
        var icon: CircularImageView

        /**
         * The ids come from row_job_supervisor_status, the layout onCreateViewHolder inflates for
         * non-loader rows.
         */
        init {
            currentSupervisor = view.findViewById(R.id.current_supervisor)
            assignSupervisor = view.findViewById(R.id.assign_supervisor)
            supervisorStatus = view.findViewById(R.id.supervisor_status)
            rating = view.findViewById(R.id.rating)
            name = view.findViewById(R.id.name)
            icon = view.findViewById(R.id.avatar)
        }
    }

    /**
     * For workers [w1, null], position 0 gives VIEW_TYPE_DETAILED (0) and position 1 gives 4545,
     * the loader type.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = 0
        if (workers[position] == null) {
            viewType = 4545
        } else {
            viewType = VIEW_TYPE_DETAILED
        }
        return viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        val itemView: View
        // Any type other than 4545 gets the worker row, so the default 0 lands here.
        if (viewType != 4545) {
            itemView = inflater.inflate(R.layout.row_job_supervisor_status, parent, false)
            holder = ShallowHolderState(itemView)
        } else {
            itemView = inflater.inflate(R.layout.row_loader, parent, false)
            holder = Holder(itemView)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return workers.size
    }

    /**
     * Rows are recycled, so every bind sets the texts, visibility and click listeners again rather
     * than relying on the state left by an earlier worker.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // the loading row has no worker to bind
        val worker = workers[position] ?: return

        // This cast holds because a non-null entry always has type 0, which onCreateViewHolder
        // pairs with ShallowHolderState.
        val state = holder as ShallowHolderState

        val name: TextView = state.name
        name.text = context.getString(R.string.full_name_args, worker.first_name, worker.last_name)

        // The simple list, built with only a context, has no job, listener or supervisors: its
        // rows show the worker without the supervisor actions.
        if (detailedList) {
            hideViews(context, state.currentSupervisor, state.assignSupervisor, state.supervisorStatus)
            return
        }


        // The three labels are written on each bind: the current_supervisor view carries the
        // remove text and the supervisor_status view the current-supervisor text.
        holder.itemView
            .findViewById<TextView>(R.id.assign_supervisor)
            .text = context.getString(R.string.assign_supervisor)
        holder.itemView
            .findViewById<TextView>(R.id.supervisor_status)
            .text = context.getString(R.string.current_supervisor)
        holder.itemView
            .findViewById<TextView>(R.id.current_supervisor)
            .text = context.getString(R.string.remove_supervisor)


        // Only the five-argument constructor sets job, listener and supervisors; the simple list
        // returned above.
        if (worker.user_id.`is`(job.currentWorkerId)) {
            // A worker matching job.currentWorkerId gets the remove control, while others get the
            // assign control; the supervisor checks below can still override this.
            state.currentSupervisor.visibility = View.VISIBLE
            state.assignSupervisor.visibility = View.GONE
            state.supervisorStatus.visibility = View.GONE
        } else {
            state.currentSupervisor.visibility = View.GONE
            state.assignSupervisor.visibility = View.VISIBLE
            state.supervisorStatus.visibility = View.GONE
        }


        // Each bind replaces the listener, so a click always passes the worker currently bound to
        // this row together with the adapter's job.
        Utils.setOnClickListener(holder.itemView.findViewById<TextView>(R.id.assign_supervisor), View.OnClickListener {
            listener.onActionButton(worker, job)
        })


        Utils.setOnClickListener(holder.itemView.findViewById<TextView>(R.id.current_supervisor), View.OnClickListener {
            listener.onRemoveSuperVisorButton(worker, job)
        })


        // With no supervisors, every row shows assign and hides remove, even for the job's current
        // worker; supervisor_status keeps the GONE set above.
        if (supervisors.isEmpty()) {
            holder.itemView.findViewById<TextView>(R.id.assign_supervisor).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.current_supervisor).visibility =
                View.GONE
            return
        }
        val supervisorUserIDs = getUserIDs(supervisors)
        // Remove and status are shown only when the worker is in the supervisors list and holds
        // the foreman role there. For example, a listed supervisor without that role, or a worker
        // missing from the list, shows assign instead.
        if (supervisorUserIDs.contains(worker.user_id.`val`())) {
            if (isUserForeman(worker.user_id)) {
                holder.itemView.findViewById<TextView>(R.id.assign_supervisor).visibility = View.GONE
                holder.itemView.findViewById<TextView>(R.id.current_supervisor).visibility = View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.supervisor_status).visibility = View.VISIBLE


            }
            else
            {
                holder.itemView.findViewById<TextView>(R.id.assign_supervisor).visibility =
                    View.VISIBLE
                holder.itemView.findViewById<TextView>(R.id.current_supervisor).visibility =
                    View.GONE
            }
        }
        else
        {
            holder.itemView.findViewById<TextView>(R.id.assign_supervisor).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.current_supervisor).visibility =
                View.GONE
        }


    }

    /**
     * Returns the supervisors' UUID values in list order, with duplicates kept; onBindViewHolder
     * only checks whether an id is present.
     */
    private fun getUserIDs(userIDs: List<UserModel>): List<Long> {
        val toReturn: MutableList<Long> = mutableListOf()
        for (id in userIDs) {
            toReturn.add(id.UUID.`val`())
        }
        return toReturn
    }
    /**
     * Uses the first supervisor whose UUID matches, and returns false when none matches or that
     * supervisor's roles are null. Otherwise it returns true as soon as a role name has the same
     * characters as AppConfig.foreman.name.
     */
    private fun isUserForeman(userID: ID.User): Boolean {
        val supervisor = supervisors.find { it.UUID.`is`(userID) } ?: return false
        if (supervisor.roles_in_current_business == null) return false
        val roles = supervisor.roles_in_current_business
        val it = roles!!.iterator()
        while (it.hasNext()) {
            if (it.next().name!!.contentEquals(AppConfig.foreman.name))
                return true
        }
        return false
    }

    /**
     * The null entry goes to the end, where removeLoadingView later expects it;
     * notifyDataSetChanged rebinds every row, including the new loader.
     */
    fun addLoadingView() {
        //add loading item
        this.workers.add(null)
        notifyDataSetChanged()
    }

    /**
     * Removes the last entry, whatever it is, so it must follow a matching addLoadingView with
     * nothing appended in between.
     */
    fun removeLoadingView() {
        //Remove loading item
        this.workers.removeAt(workers.size - 1)
        notifyDataSetChanged()
    }
    /**
     * For a job with id 12, the URL is AppConfig.JOBS() followed by "/12/workers".
     */
    fun loadJobWorkers(
        job: Jobs_Model,
        onLoaded: (Jobs_Model) -> Unit
    ) {
        // load the workers of this job
        val url = AppConfig.JOBS() + "/" + job.id + "/workers"
        // The loader is removed on an accepted response, on a refused one and on a network error.
        addLoadingView()
        val arrReq = object : IbuildJsonObjectRequest(
            Request.Method.GET, url, false, null, false, null,
            Response.Listener<JSONObject> { response ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
                    // optJSONArray gives null when "data" is missing or is not an array; in that
                    // case the loader is still removed, but no workers are added and onLoaded is
                    // not called.
                    val jsar = response.optJSONArray("data")
                    removeLoadingView()
                    val users: MutableList<Worker_Attendance> = mutableListOf<Worker_Attendance>()
                    jsar?.let { jsonArray ->
                        (0 until jsonArray.length())
                            .map { jsonArray.getJSONObject(it) }
                            .map { Worker_Attendance.fromJson(it) }
                            .forEach { application -> users.add(application) }

                        notifyDataSetChanged()
                        // The parsed workers are appended after the existing entries instead of
                        // replacing them, so calling this again without clearing workers lists the
                        // same workers twice.
                        workers.addAll(users)
                        // The job receives only this response's workers, in a list separate from
                        // the adapter's workers.
                        job.workerAttendanceList = users
                        onLoaded(job)
                    }
                } else {
                    removeLoadingView()
                }
            }, Response.ErrorListener { error ->
                removeLoadingView()
            }
        ) {
            /**
             * Passing some request headers
             * */
            override fun getHeaders(): Map<String, String> {
                // The headers are built from the session taken at construction, together with this
                // adapter.
                return AppConfig.getHeadersForJsonUSER(session, this@JobWorkersAdapter)
            }
        }

        // disable the default timeout from volley
        arrReq.setRetryPolicy(
            DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        // The request is only queued here, and the listeners above run later, when Volley delivers
        // the response or error.
        AppController.getInstance().addToRequestQueue(arrReq)
    }

    enum class Action {
        Accept, Reject, Recall, ViewWorker, ViewTimesheet
    }
}
