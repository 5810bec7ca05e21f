/*
 * Binds a list of reports to RecyclerView rows, each showing the creation date, name, a project
 * location, the number of open corrective actions and a thumbnail. setAllItems replaces the
 * backing list and redraws every row. onBindViewHolder reads one report and sends taps to the
 * onClick callback. The location comes from the project given to the constructor or, failing that,
 * from the session's project map, and only when the report's itemId is a project ID.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.joooonho.SelectableRoundedImageView

import global.ibuild.R
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.projects_module.models.Report
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class ReportsAdapter(
    var context: Context,
    val project: Projects_Model? = null,
    val onClick: (it: Report) -> Unit
) :
    RecyclerView.Adapter<ReportsAdapter.Holder>() {

    private val inflater= LayoutInflater.from(context)
    var items= mutableListOf<Report>()
    /**
     * The session is fetched once, when the adapter is built, and is reused for every location
     * lookup.
     */
    private val session = SessionManager.session()

    /**
     * Add all item from the data source to the Array list
     * @param data
     */
    fun setAllItems(data: List<Report>?) {
        // Null input leaves the current rows unchanged with no redraw, while an empty list clears
        // them.
        data?.let {
            items.clear()
            items.addAll(it)
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_report_row, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * override onBindViewHolder
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {

        val quotation = items[position]

        with(holder.itemView) {
            findViewById<TextView>(R.id.date).text = quotation.createdAt.pretty(Utils.PrettyDateType.COMPACT)
            findViewById<TextView>(R.id.title).text = quotation.name
            // The constructor's project takes priority over the session lookup, and any
            // non-project itemId leaves the location text null.
            findViewById<TextView>(R.id.location).text = if (ID.Project.isProjectID(quotation.itemId)) (project?: session.projectMapGet(ID.Project.wrap(quotation.itemId)))?.projectLocation else null
            // Open actions are summed across all checklist updates; for example, updates with 1
            // and 2 open actions show "3".
            findViewById<TextView>(R.id.count).text = quotation.checklistUpdates?.sumOf {
                it.checklistCorrectiveActions.filter { action -> action.status == CorrectiveActionStatus.open}.size
            }.toString()

            // The icon uses the first photo found across all updates in order. With no photo, the
            // placeholder is shown.
            val photo = quotation.checklistUpdates?.flatMap {
                it.checklistUpdatePhotos
            }?.firstOrNull()
            if (photo != null) {
                K.loadImageFromUrl(photo.document.link, photo.document.name, findViewById<SelectableRoundedImageView>(R.id.icon), R.drawable.placeholder2)
            } else {
                findViewById<SelectableRoundedImageView>(R.id.icon).setImageResource(R.drawable.placeholder2)
            }



        }

        // The listener is set again on every bind, so a recycled row reports the report it
        // currently shows.
        Utils.setOnClickListener(holder.itemView, View.OnClickListener { onClick.invoke(quotation) })
    }

    /**
     * View holder class
     * @constructor
     *
     * @param view
     */
    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {

    }

}
