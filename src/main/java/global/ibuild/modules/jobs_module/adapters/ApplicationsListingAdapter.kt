/*
 * Shows job applications in a RecyclerView, choosing the row layout from the entry, the logged-in
 * role and whether the adapter was built as a detailed or a shallow list. getItemViewType picks a
 * type, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills it
 * and sends clicks to ApplicationListener with an Action worked out from the application's status
 * and the role. loadApplications fetches one job's applications over the network, shows a
 * placeholder row while waiting, then appends the parsed models and hands the job back through a
 * callback. The applications list is shared state: placeholder rows are null entries in it, so
 * every step that reads it must allow for null.
 */
package global.ibuild.modules.jobs_module.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.jobs_module.models.Job_Applications_Model
import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserRoleModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

/**
 * Two constructors decide the mode: the two-argument one builds a detailed list that starts empty,
 * the four-argument one builds a shallow list over an existing list of applications for a single
 * job.
 */
class ApplicationsListingAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Suppress("SpellCheckingInspection")
    var applications: MutableList<Job_Applications_Model?> = ArrayList()
    private val inflater: LayoutInflater
    lateinit var context: Context
    var listener: ApplicationListener? = null
    private val session: SessionManager = SessionManager.session()
    /**
     * Read once when the adapter is created and used for choosing layouts and texts, whereas
     * getAction and getActionText read the session again on every call.
     */
    private val userType: UserRoleModel =
        session.userTypeCurrentlyLoggedIn
    /**
     * Row types 0 to 3; the placeholder row uses 4545, which differs from all of them.
     */
    private var VIEW_TYPE_DETAILED = 0
    private val VIEW_TYPE_SHALLOW_BUTTONS = 1
    private val VIEW_TYPE_SHALLOW_STATE = 2
    private val VIEW_TYPE_SHALLOW_ACTIVE = 3
    /**
     * True only when the two-argument constructor is used; only getItemViewType reads it, so it
     * fixes which layouts can appear for the adapter's whole life.
     */
    private var detailedList: Boolean
    /**
     * Lazy because context is lateinit and only set inside the constructors; the pixel sizes are
     * computed once, on first use during binding.
     */
    private val dp5: Int by lazy {
        K.dpToPx(5, context)
    }

    private val dp8: Int by lazy {
        K.dpToPx(8, context)
    }

    private var job: Jobs_Model? = null

    constructor(context: Context, listener: ApplicationListener?) {
        detailedList = true
        inflater = LayoutInflater.from(context)
        this.context = context
        this.listener = listener
    }

    //shallow list
    constructor(
        context: Context,
        listener: ApplicationListener?,
        job: Jobs_Model,
        applications: MutableList<Job_Applications_Model?>
    ) {
        // The caller's list is stored by reference, not copied, so placeholder rows and loaded
        // applications added here also show up in the caller's list.
        detailedList = false
        inflater = LayoutInflater.from(context)
        this.context = context
        this.listener = listener
        this.applications = applications
        this.job = job
    }

    /**
     * Worked cases: a contractor in a shallow list gets type 1 for an APPLIED application and type
     * 2 for any other status; a supervisor or foreman in a shallow list gets 3; every role in a
     * detailed list, and any other role in a shallow list, gets 0.
     */
    override fun getItemViewType(position: Int): Int {
        return if (applications[position] == null) 4545
        else if (userType == AppConfig.contractor && !detailedList) {
            if (applications[position]?.status == JobApplicationStatus.APPLIED) VIEW_TYPE_SHALLOW_BUTTONS else VIEW_TYPE_SHALLOW_STATE
        }
        else if ((userType == AppConfig.supervisor || userType == AppConfig.foreman) && !detailedList) {
            VIEW_TYPE_SHALLOW_ACTIVE
        }
        else VIEW_TYPE_DETAILED
    }

    /**
     * Types 3 and 2 share ShallowHolderState but use different layouts; type 2 and any unknown
     * type fall into the else branch.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            4545 -> {
                val view = inflater.inflate(R.layout.row_loader, parent, false)
                holder = Holder(view)
            }
            VIEW_TYPE_DETAILED -> {
                val view = inflater.inflate(R.layout.row_job, parent, false)
                holder = Holder(view)
            }
            VIEW_TYPE_SHALLOW_BUTTONS -> {
                val view = inflater.inflate(R.layout.row_job_application_applied, parent, false)
                holder = ShallowHolder(view)
            }
            VIEW_TYPE_SHALLOW_ACTIVE -> {
                val view = inflater.inflate(R.layout.row_job_application_accepted, parent, false)
                holder = ShallowHolderState(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.row_job_application_other, parent, false)
                holder = ShallowHolderState(view)
            }
        }
        return holder
    }

    /**
     * Holds no cached views, so the detailed branch of onBindViewHolder looks each view up by id
     * on every bind.
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
    inner class ShallowHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        /**
         * The !! makes holder creation throw at once if the inflated layout lacks one of these
         * ids.
         */
        var accept = view.findViewById<FloatingActionButton>(R.id.accept)!!
        var reject = view.findViewById<FloatingActionButton>(R.id.reject)!!
        var rating = view.findViewById<ScaleRatingBar>(R.id.rating)!!
        var name = view.findViewById<TextView>(R.id.name)!!
        var icon = view.findViewById<IbuildCircularImageView>(R.id.avatar)!!
    }

    inner class ShallowHolderState(view: View) :
        RecyclerView.ViewHolder(view) {
        var status = view.findViewById<TextView>(R.id.status)!!
        var rating = view.findViewById<ScaleRatingBar>(R.id.rating)!!
        var name = view.findViewById<TextView>(R.id.name)!!
        var icon = view.findViewById<IbuildCircularImageView>(R.id.avatar)!!
        /**
         * Looked up as nullable, so a layout without a reject view gives null here rather than an
         * exception.
         */
        var reject: View? = view.findViewById(R.id.reject)
    }

    override fun getItemCount(): Int {
        return applications.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // Placeholder rows return here with nothing bound.
        val application = applications[pos] ?: return
        if (holder.itemViewType == VIEW_TYPE_DETAILED) {
            val title = holder.itemView.findViewById<TextView>(R.id.title)!!
            // A worker sees the job title; every other role sees the applicant's full name.
            title.text = if (userType == AppConfig.worker) application.jobTitle
            else context.getString(
                R.string.full_name_args,
                application.firstName,
                application.lastName
            )
            val description = holder.itemView.findViewById<TextView>(R.id.description)!!
            // The business name or the job title is wrapped in a gray font tag and the string is
            // parsed as HTML so the tag renders as color.
            description.text = Html.fromHtml(
                if (userType == AppConfig.worker) context.getString(
                    R.string.contractor_with_arg,
                    "<font color='#808080'>" + application.businessName + "</font>"
                )
                else context.getString(
                    R.string.job_with_arg,
                    "<font color='#808080'>" + application.job?.title + "</font>"
                )
            )
            // The pay rate is only written when the application has a job with a rate quantity.
            if (application.job != null && application.job.paymentRatePerHourQuantity != null) {
                val payRate = holder.itemView.findViewById<TextView>(R.id.payRate)!!
                payRate.text = getPayRate(application.job)
            }
            val date = holder.itemView.findViewById<TextView>(R.id.date)!!
            date.text = Utils.prettyPrintDateTime(
                application.createdAt,
                Utils.PrettyDateType.COMPACT
            )
            val location = holder.itemView.findViewById<TextView>(R.id.location)!!
            location.text = application.job?.locationDescription
            holder.itemView.setOnClickListener(object : IbuildClickListener(this@ApplicationsListingAdapter) {
                override fun Click(view: View?) {
                    if (listener != null) {
                        listener!!.onMainClick(application)
                    }
                }
            })
            holder.itemView.findViewById<TextView>(R.id.btn_action)!!
                .setOnClickListener(object : IbuildClickListener(this@ApplicationsListingAdapter) {
                    override fun Click(view: View?) {
                        if (listener != null) {
                            // The clicked view's id is passed on; in getAction it only matters for
                            // APPLIED applications seen by a non-worker.
                            listener!!.onActionButton(application, getAction(view?.id, application))
                        }
                    }
                })
            val btnAction = holder.itemView.findViewById<TextView>(R.id.btn_action)!!
            btnAction.setText(getActionText(2131362643, application))
            val photo_shimmer = Utils.maybeSetInitials(
                holder.itemView.findViewById(R.id.photo_shimmer),
                application, application.id
            )
            val avatar_url = application.avatar_url
            K.loadImageFromUrl(
                avatar_url, photo_shimmer,
                holder.itemView.findViewById(R.id.photo_shimmer),
                R.drawable.ic_contact
            )
        } else if (holder.itemViewType == VIEW_TYPE_SHALLOW_BUTTONS) {
            val shallowHolder = holder as ShallowHolder
            shallowHolder.name.text = context.getString(
                R.string.full_name_args,
                application.firstName,
                application.lastName
            )
            // Accept and reject share the same handler body; getAction tells them apart by view
            // id, so for an APPLIED application R.id.accept yields Accept and the reject button
            // yields Reject.
            shallowHolder.accept.setOnClickListener(object : IbuildClickListener(this@ApplicationsListingAdapter) {
                override fun Click(view: View?) {
                    if (listener != null) {
                        listener!!.onActionButton(application, getAction(view?.id, application))
                    }
                }
            })
            shallowHolder.reject.setOnClickListener(object : IbuildClickListener(this@ApplicationsListingAdapter) {
                override fun Click(view: View?) {
                    if (listener != null) {
                        listener!!.onActionButton(application, getAction(view?.id, application))
                    }
                }
            })
        } else if (holder.itemViewType == VIEW_TYPE_SHALLOW_ACTIVE) {
            val shallowHolder = holder as ShallowHolderState
            shallowHolder.name.text = context.getString(
                R.string.full_name_args,
                application.firstName,
                application.lastName
            )
            // Active rows send ViewTimesheet from the status view whatever the application's
            // status is.
            Utils.setOnClickListener(shallowHolder.status) {
                if (listener != null) {
                    listener!!.onActionButton(application, Action.ViewTimesheet)
                }
            }
        } else {
            val shallowHolder = holder as ShallowHolderState
            shallowHolder.name.text = context.getString(
                R.string.full_name_args,
                application.firstName,
                application.lastName
            )
            shallowHolder.status.text = application.status.localize(context)
            // ACCEPTED gets the green background, every other status the gray one.
            shallowHolder.status.setBackgroundResource(getStatusColor(application.status))
            // Padding is set after the background because setBackgroundResource can replace the
            // view's padding with the drawable's own.
            shallowHolder.status.setPadding(dp8, dp5, dp8, dp5)
            // Reject is only shown for accepted applications; tapping it sends Recall.
            if (application.status == JobApplicationStatus.ACCEPTED) {
                shallowHolder.reject?.visibility = View.VISIBLE
            } else {
                shallowHolder.reject?.visibility = View.GONE
            }
            Utils.setOnClickListener(shallowHolder.reject) {
                if (listener != null) {
                    listener!!.onActionButton(application, Action.Recall)
                }
            }
        }
    }

    /**
     * Chooses the time unit from the payment scheme and formats it with the rate, for example a
     * weekly scheme gives args_per_args filled with the rate's pretty string and the week label; a
     * null scheme or any scheme not listed falls through to the hourly label.
     */
    private fun getPayRate(job: Jobs_Model): String {
        if (job.payment_scheme != null) {
            when (job.payment_scheme) {
                PaymentScheme.daily -> return context.getString(
                    R.string.args_per_args,
                    job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.day)
                )
                PaymentScheme.weekly -> return context.getString(
                    R.string.args_per_args,
                    job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.week)
                )
                PaymentScheme.monthly -> return context.getString(
                    R.string.args_per_args,
                    job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.month)
                )
                PaymentScheme.lumpsum -> return context.getString(
                    R.string.args_per_args,
                    job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.unit)
                )
                PaymentScheme.piecework -> return context.getString(
                    R.string.args_per_args,
                    job.paymentRatePerHourQuantity?.prettyString(), context.getString(R.string.piecework)
                )
                else -> {}
            }
        }
        return context.getString(
            R.string.args_per_args,
            job.paymentRatePerHourQuantity.prettyString(), context.getString(R.string.hour)
        )
    }

    /**
     * Only ACCEPTED maps to green; null and all other statuses fall back to gray.
     */
    private fun getStatusColor(status: JobApplicationStatus?): Int {
        if (status != null) {
            when (status) {
                JobApplicationStatus.ACCEPTED -> return R.drawable.green_btn
                else -> {}
            }
        }
        return R.drawable.gray_btn
    }

    /**
     * Maps status and the role read from the session to an action: APPLIED gives Recall for a
     * worker, otherwise Accept when the id is R.id.accept and Reject for any other id; REJECTED
     * gives Recall for a worker and null for others; ACCEPTED always gives ViewTimesheet; any
     * other status, including null, gives Recall for a worker and ViewWorker otherwise.
     */
    private fun getAction(integer: Int?, application: Job_Applications_Model?): Action? {
        val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn
        return when (application?.status) {
            JobApplicationStatus.APPLIED -> if (userTypeCurrentlyLoggedIn == AppConfig.worker) Action.Recall else if (integer == R.id.accept) Action.Accept else Action.Reject
            // Null here reaches the listener as a null action.
            JobApplicationStatus.REJECTED -> if (userTypeCurrentlyLoggedIn == AppConfig.worker) Action.Recall else null
            JobApplicationStatus.ACCEPTED -> Action.ViewTimesheet
            else -> if (userTypeCurrentlyLoggedIn == AppConfig.worker) Action.Recall else Action.ViewWorker
        }
    }

    /**
     * Follows the same branches as getAction, giving each branch's label; for example a non-worker
     * viewing an APPLIED application sees the approve_reject text, and an accepted one shows
     * view_timesheet for every role.
     */
    private fun getActionText(actionId: Int, application: Job_Applications_Model?): String {
        val userTypeCurrentlyLoggedIn = session.userTypeCurrentlyLoggedIn
        return when (application?.status) {
            JobApplicationStatus.APPLIED ->
                if (userTypeCurrentlyLoggedIn == AppConfig.worker) context.getString(R.string.recall) else context.getString(
                    R.string.approve_reject
                )
            JobApplicationStatus.REJECTED ->
                if (userTypeCurrentlyLoggedIn == AppConfig.worker) context.getString(R.string.recall) else context.getString(
                    R.string.rejected
                )
            JobApplicationStatus.ACCEPTED -> context.getString(R.string.view_timesheet)
            else ->
                if (userTypeCurrentlyLoggedIn == AppConfig.worker) context.getString(R.string.recall) else context.getString(
                    R.string.view_workers
                )
        }
    }

    enum class Action {
        Accept, Reject, Recall, ViewWorker, ViewTimesheet
    }

    /**
     * onMainClick fires when the whole detailed row is tapped; onActionButton carries the Action
     * chosen for the tapped button or view.
     */
    interface ApplicationListener {
        fun onMainClick(job: Job_Applications_Model?)
        fun onActionButton(job: Job_Applications_Model?, action: Action?)
    }

    /**
     * Appends a null placeholder at the end, rendered with row_loader.
     */
    fun addLoadingView() {
        applications.add(null)
        notifyDataSetChanged()
    }

    /**
     * Removes the last entry, assuming it is the placeholder, so it must be paired one-to-one with
     * addLoadingView; on an empty list removeAt(-1) throws IndexOutOfBoundsException.
     */
    fun removeLoadingView() {
        applications.removeAt(applications.size - 1)
        notifyDataSetChanged()
    }

    fun loadApplications(
        job: Jobs_Model,
        onLoaded: (Jobs_Model) -> Unit,
        status: JobApplicationStatus? = null
    ) {
        // Offset 0 with a very large limit so one request returns all of the job's applications;
        // the status filter is only appended when given.
        var url = AppConfig.JOB_APPLICATIONS() + "/?job_id=" + job.id + "&offset=" +
                "0&limit=" + "1000000"
        if (status != null) {
            url += "&status=" + status.toKey()
        }
        val finalUrl = url
        // The placeholder goes in before the request is queued; the success, rejected-response and
        // error paths each remove it once.
        addLoadingView()
        val request: IbuildJsonObjectRequest = object : IbuildJsonObjectRequest(
            Request.Method.GET,
            finalUrl,
            false,
            null,
            false,
            null,
            { response: JSONObject? ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(
                        response, context
                    )
                ) {
                    val data = response!!.optJSONArray("data")
                    removeLoadingView()
                    val models: MutableList<Job_Applications_Model> = ArrayList()
                    // When the response has no data array, nothing is added and onLoaded is not
                    // called.
                    if (data != null) {
                        (0 until data.length())
                            .map { data.getJSONObject(it) }
                            .map { Job_Applications_Model.fromJson(it) }
                            .forEach {
                                models.add(it)
                            }
                        notifyDataSetChanged()
                        applications.addAll(models)
                        // The parsed models are also stored on the job, so the callback receives
                        // the job with its applications filled in.
                        job.applications = models
                        onLoaded(job)
                    }
                } else {
                    removeLoadingView()
                    Utils.doNothing(response)
                }
            },
            { error: VolleyError? ->
                removeLoadingView()
            }) {
            override fun getHeaders(): MutableMap<String, String> {
                // Each request builds its headers from the current session.
                return AppConfig.getHeadersForJsonUSER(session, this@ApplicationsListingAdapter)
            }
        }
        // Volley retry settings: initial timeout 0 ms, at most one retry, backoff multiplier 1.0.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1.0f)
        // Volley delivers both callbacks on the main thread, which is why they can change the list
        // and notify the adapter directly.
        AppController.getInstance().addToRequestQueue(request)
    }
}
