/*
 * Feeds a RecyclerView with project rows, choosing one row layout for all non-null entries from
 * the adapter-wide viewType field and a loader row for each null entry in projects.
 * onCreateViewHolder and onBindViewHolder branch on the same numbers, so each layout stays paired
 * with its bind method: row_project for 0, marker_project for 2, row_miyamoto_project for 480 and
 * row_project_history for 420. Row taps and action-button taps go to the ProjectListener. The
 * action offered for a project comes from its status and the logged-in user's role. Callers fill
 * projects directly and add or remove the trailing null placeholder around loads.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.devzone.fillprogresslayout.FillProgressLayout

import global.ibuild.R
import global.ibuild.libraries.Dimension
import global.ibuild.libraries.PhysicalUOM
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ProjectStatus
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

/**
 * The context is used both to build the inflater and to look up localized strings while binding.
 */
class ProjectListingAdapter(var context: Context, var projectListener: ProjectListener) : RecyclerView.Adapter<ProjectListingAdapter.Holder>() {


    /**
     * These are the values passed to onActionButton. getAction picks one per project, and
     * getActionText keeps the same mapping so the button label matches the action a tap reports.
     */
    enum class Action {
        RequestBid,
        RequestQuotes,
        HireWorkers,
        Delete,
        ViewBids,
        ActiveWorks
    }

    /**
     * onMainClick fires for a tap on the whole row and onActionButton for btn_action. Both receive
     * the bound model, never a placeholder null.
     */
    interface ProjectListener {

        fun onMainClick(project: Projects_Model?)
        fun onActionButton( project: Projects_Model?, action: ProjectListingAdapter.Action)
    }

    /**
     * Callers fill and change this list directly and must notify the adapter themselves, since
     * only the loading-view helpers notify here. A null entry is rendered as a loader row.
     */
    val projects: MutableList<Projects_Model?> = arrayListOf()
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private val session: SessionManager = SessionManager.session()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * This one value applies to every non-null row at once. Assigning it does not refresh rows
     * already on screen.
     */
    var viewType: Int = 0
    var progress = mutableMapOf<ID.Project, Double>()
    var correctiveActions = mutableMapOf<Long, Int>()

    /**
     * This unit is read once when the adapter is created and then reused for every 480-layout row.
     */
    private val promptUOM: PhysicalUOM = Dimension.getAreaPromptUOM()

    /**
     * Because the null check comes first, a placeholder always gets 4545, whatever viewType is set
     * to.
     */
    override fun getItemViewType(position: Int): Int {
        // null entries are loading placeholders
        if (projects[position] == null)
            return 4545
        return viewType
    }

    /**
     * This viewType parameter is the value returned by getItemViewType and shadows the field of
     * the same name.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return if (viewType == 4545) {
            Holder(inflater.inflate(R.layout.row_loader, parent, false))
        } else if (viewType == 2) {
            Holder(inflater.inflate(R.layout.marker_project, parent, false))

        } else if (viewType == 480) {
            Holder(inflater.inflate(R.layout.row_miyamoto_project, parent, false))
        } else if (viewType == 420) {
            Holder(inflater.inflate(R.layout.row_project_history, parent, false))
        } else
            Holder(inflater.inflate(R.layout.row_project, parent, false))
    }

    override fun getItemCount() = projects.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Loader rows have nothing to bind, so they return before any click listener is attached.
        val model = projects[position] ?: return
        // The listener is set again on each bind because holders are recycled, and capturing model
        // ties the tap to the project currently in this row.
        holder.itemView.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                projectListener.onMainClick(model)
            }
        })

        // Branching on holder.itemViewType rather than the field keeps binding matched to the
        // layout that was actually inflated.
        when (holder.itemViewType) {
            0 -> bindNormalProject(model, holder)
            2 -> bindMapProject(model, holder)
            480 -> bindMiyamoto(model, holder)
            420 -> bindHistoryProject(model, holder)
        }
    }

    private fun bindHistoryProject(project: Projects_Model, holder: Holder) {
        holder.itemView.findViewById<TextView>(R.id.title).text = project.projectName

        holder.itemView.findViewById<TextView>(R.id.location).text = project.projectLocation
        showProjectTypeIcon(project, holder)

        // The start date prefers the actual start and falls back to the planned one. The ?.let
        // calls skip views that the inflated layout does not contain.
        holder.itemView.findViewById<TextView>(R.id.start_date)?.let {
            it.text = Utils.prettyPrintDateTime(
                    project.projectAStartDate ?: project.projectPStartDate,
                    Utils.PrettyDateType.COMPACT
            )
        }

        holder.itemView.findViewById<TextView>(R.id.status)?.let {
            it.text = project.projectStatus?.localize(context)
        }


    }

    private fun bindNormalProject(project: Projects_Model, holder: Holder) {


        holder.itemView.findViewById<TextView>(R.id.title).text = project.projectName

        holder.itemView.findViewById<TextView>(R.id.location).text = project.projectLocation
        showProjectTypeIcon(project, holder)
        // The values are wrapped in grey font tags, and Html.fromHtml then renders them inside the
        // localized label strings.
        val desc = "<font color='#808080'>" + project.projectDescription + "</font>"
        val customer = "<font color='#808080'>" + project.customerName + "</font>"
        holder.itemView.findViewById<TextView>(R.id.description)?.let {
            it.text = Html.fromHtml(context.getString(R.string.description_with_arg, desc))
        }

        holder.itemView.findViewById<TextView>(R.id.customer).text = Html.fromHtml(context.getString(R.string.customer_with_arg, customer))


        holder.itemView.findViewById<TextView>(R.id.date)?.let {
            it.text = Utils.prettyPrintDateTime(project.projectCreationDate, Utils.PrettyDateType.COMPACT)
        }

        holder.itemView.findViewById<TextView>(R.id.start_date)?.let {
            it.text = Utils.prettyPrintDateTime(
                    project.projectAStartDate ?: project.projectPStartDate,
                    Utils.PrettyDateType.COMPACT
            )
        }

        // Users whose country is a monopoly funder never see the action button. For everyone else
        // the button is wired, labelled, and hidden only when the project is COMPLETED.
        if (session.userCountry.isMonopolyFunder()) {
            holder.itemView.findViewById<TextView>(R.id.btn_action)?.let {
                it.visibility = View.GONE
            }
        } else {
            holder.itemView.findViewById<TextView>(R.id.btn_action)?.let {
                it.setOnClickListener(object : IbuildClickListener(this) {
                    override fun Click(view: View) {
                        projectListener.onActionButton(project, getAction(project))
                    }
                })
            }

            holder.itemView.findViewById<TextView>(R.id.btn_action)?.let {
                it.text = getActionText(project)
            }

            // Visibility is set on both paths because recycled holders keep whatever state the
            // previous project left behind.
            val visibility = if (project.projectStatus == ProjectStatus.COMPLETED) View.GONE else View.VISIBLE
            holder.itemView.findViewById<TextView>(R.id.btn_action)?.let {
                it.visibility = visibility
            }


        }


        holder.itemView.findViewById<TextView>(R.id.status)?.let {
            it.text = project.projectStatus?.localize(context)
        }


    }

    private fun bindMapProject(project: Projects_Model, holder: Holder) {
        holder.itemView.findViewById<TextView>(R.id.project_name_marker).text = project.projectName
        holder.itemView.findViewById<TextView>(R.id.location_marker).text = project.projectLocation
        showProjectTypeIcon(project, holder)
    }

    private fun bindMiyamoto(project: Projects_Model, holder: Holder) {
        holder.itemView.findViewById<TextView>(R.id.name_mm).text = project.projectName
        holder.itemView.findViewById<TextView>(R.id.location_mm).text = project.projectLocation

        holder.itemView.findViewById<TextView>(R.id.bedrooms).text = project.bedrooms
        holder.itemView.findViewById<TextView>(R.id.bathrooms).text = project.bathrooms

        holder.itemView.findViewById<TextView>(R.id.sizeUnit).text = promptUOM.localise()
        // Counts come from the extras summary. With extras null, progressValue stays 0.0. For
        // example, certified_items 3 and total_items 12 give 3 / 12 * 100 = 25.0, shown as 25%. If
        // any step throws, the exception goes to ExceptionHandler, and size and icon are still
        // bound below.
        try {
            val summary = project.extras

            var progressValue = 0.0
            if (summary != null) {
                val certified_items = Utils.getInteger(summary, "certified_items").toDouble()
                val total_items = Utils.getInteger(summary, "total_items").toDouble()
                progressValue = certified_items / total_items * 100
            }

            holder.itemView.findViewById<TextView>(R.id.ca_count).text = Utils.getInteger(summary, "open_corrective_actions").toInt().toString()
            holder.itemView.findViewById<FillProgressLayout>(R.id.progressBar).setProgress(progressValue.toInt(), true)
            holder.itemView.findViewById<iBUILDTextView>(R.id.progressValue).text = "${progressValue.toInt()}%"
        } catch (e: Exception) {
            ExceptionHandler.handleAndContinue(e, project.extras)
        }

        holder.itemView.findViewById<TextView>(R.id.size).text = project.area?.prettyString(context, session.user, false)
        showProjectTypeIcon(project, holder)
    }

    /**
     * NEW, RENOVATION and REPAIR map to their own drawables, and any other type maps to
     * ic_project_pro. A null projectType leaves the icon unchanged.
     */
    private fun showProjectTypeIcon(currentlySelectedItem: Projects_Model, holder: RecyclerView.ViewHolder) {
        val projectCategory = currentlySelectedItem.projectType
        projectCategory?.let {
            val imageResource = when (it) {
                ProjectType.NEW -> R.drawable.new_home_color
                ProjectType.RENOVATION -> R.drawable.renovation_color
                ProjectType.REPAIR -> R.drawable.repair_color
                else -> R.drawable.ic_project_pro
            }

            val icon = holder.itemView.findViewById<ImageView>(R.id.icon)
            icon.setImageResource(imageResource)
        }
    }


    /**
     * A null project, or a status other than DRAFTS, BID or ONGOING, gives ActiveWorks. For
     * example, BID gives ViewBids for the customer role and RequestQuotes for any other role.
     */
    internal fun getAction(project: Projects_Model?): Action {
        val role = this.session.getUserTypeCurrentlyLoggedIn()

        when (project?.projectStatus) {
            ProjectStatus.DRAFTS -> return Action.RequestBid
            ProjectStatus.BID -> return if (role == AppConfig.customer) Action.ViewBids else Action.RequestQuotes
            ProjectStatus.ONGOING -> return if (role == AppConfig.customer) Action.ActiveWorks else Action.HireWorkers
            else -> return Action.ActiveWorks
        }
    }

    /**
     * This mirrors getAction branch for branch and returns the label string for the same action.
     */
    private fun getActionText(project: Projects_Model?): String {
        val role = this.session.getUserTypeCurrentlyLoggedIn()

        when (project?.projectStatus) {
            ProjectStatus.DRAFTS -> return context.getString(R.string.request_bids)
            ProjectStatus.BID -> return if (role == AppConfig.customer) context.getString(R.string.view_bids) else context.getString(R.string.request_quotes)
            ProjectStatus.ONGOING -> return if (role == AppConfig.customer) context.getString(R.string.active_works) else context.getString(R.string.hire_workers)
            else -> return context.getString(R.string.active_works)
        }

    }

    /**
     * Adds a loading placeholder row to the end of the list.
     */
    fun addLoadingView() {
        // Appending null makes getItemViewType report 4545 for the last position, so a row_loader
        // row appears.
        projects.add(null)
        notifyDataSetChanged()
    }

    fun removeLoadingView() {
        // This removes the last entry whatever it holds, so each call must follow a matching
        // addLoadingView.
        projects.removeAt(projects.size - 1)
        notifyDataSetChanged()
    }
}
