/*
 * Shows a list of repair details as RecyclerView rows. setData replaces the adapter's own list and
 * redraws every row, getItemCount and onBindViewHolder read from that list, and each Holder fills
 * one row with the category title, an optional sub-category, optional HTML notes and an icon
 * loaded through the Picasso instance from Utils.
 */
package global.ibuild.modules.projects_module.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.projects_module.models.RepairDetailsModel
import global.ibuild.modules.shared_files.Utils

class ProjectRepairsAdapter : RecyclerView.Adapter<ProjectRepairsAdapter.Holder>() {

    /**
     * Owned by the adapter: setData copies the caller's entries in, so later changes to the
     * caller's list do not show until setData is called again.
     */
    private val repairsServices: MutableList<RepairDetailsModel> = arrayListOf()

    inner class Holder(val view: View) : RecyclerView.ViewHolder(view) {

        private val context: Context = view.context

        fun bind(repairDetails: RepairDetailsModel) {
            view.apply {
                findViewById<TextView>(R.id.title).text = repairDetails.categorySelection

                // Only a non-null value is written and made visible. A null value leaves this view
                // hidden.
                findViewById<TextView>(R.id.description).visibility = View.GONE
                repairDetails.secondSubCategorySelection?.let { secondSubCategorySelection ->
                    findViewById<TextView>(R.id.description).text = secondSubCategorySelection
                    context.showViews(findViewById<TextView>(R.id.description))
                }

                // Hidden on every bind because holders are reused, so a row without notes would
                // otherwise still show the notes of the row bound before it.
                findViewById<TextView>(R.id.notes).visibility = View.GONE
                repairDetails.notes?.let { notes ->
                    findViewById<TextView>(R.id.notes).text =
                        Html.fromHtml(context.getString(R.string.notes_args, notes))
                    context.showViews(findViewById<TextView>(R.id.notes))
                }

                // The icon loads asynchronously into the ImageView on every bind.
                Utils.getPicasso(context)
                    .load(repairDetails.icon)
                    .into(findViewById<ImageView>(R.id.icon))
            }
        }

    }

    fun setData(repairs: List<RepairDetailsModel>) {
        // Clearing first makes this a full replacement: an empty list leaves zero rows, and
        // notifyDataSetChanged rebinds every visible row.
        repairsServices.clear()
        repairsServices.addAll(repairs)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_repair_details, parent, false)
        )
    }

    override fun getItemCount(): Int = repairsServices.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(repairsServices[position])
    }

}
