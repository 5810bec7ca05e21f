/*
 * Lists developments in a RecyclerView either as full list rows or as compact map-marker views,
 * chosen once by the ListingViewType passed at construction. addDevelopments replaces the whole
 * held list and triggers a full rebind. onBindViewHolder then picks the list or marker binder
 * using the same type that chose the inflated layout, so the two choices must stay in step. Each
 * bound row passes its Development to the callback when clicked, through Utils.setOnClickListener.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.projects_module.models.Development
import global.ibuild.modules.shared_files.ListingViewType
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.marker_project.view.*
import kotlinx.android.synthetic.main.row_development.view.*

class DevelopmentsAdapter(context: Context, private val type: ListingViewType, private val callback: (Development) -> Unit) : RecyclerView.Adapter<DevelopmentsAdapter.Holder>() {

    private val inflater = LayoutInflater.from(context)
    // Elements are copied in, so later changes to the caller's list show only after
    // addDevelopments is called again.
    private val developments = arrayListOf<Development>()

    // Replaces rather than appends: holding 5 and passing 3 leaves 3 rows, and an empty list
    // clears the adapter.
    fun addDevelopments(developments: List<Development>) {
        this.developments.clear()
        this.developments.addAll(developments)
        notifyDataSetChanged()
    }

    // LIST uses the row layout, and every other ListingViewType value uses the marker layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            when (type) {
                ListingViewType.LIST -> Holder(inflater.inflate(R.layout.row_development, parent, false))
                else -> Holder(inflater.inflate(R.layout.marker_project, parent, false))
            }

    override fun getItemCount() = developments.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val development = developments[position]
        when (type) {
            ListingViewType.LIST -> bindListDevelopment(holder, development)
            else -> bindMapDevelopment(holder, development)
        }
        // The listener is reset on each bind and captures this position's development, so a
        // recycled view reports its newest item.
        Utils.setOnClickListener(holder.itemView, View.OnClickListener {
            callback(development)
        })
    }

    private fun bindListDevelopment(holder: Holder, development: Development) = with(holder.itemView) {

        name.text = development.name

        location.text = development.physicalAddress

        // A null percentage is shown as 0, and the second argument asks for an animated change.
        progressBar.setProgress(development.percentageComplete ?: 0, true)
        progressValue.text = "${development.percentageComplete ?: 0}%"

        // Null counts are shown as "0".
        units.text = (development.units ?: 0).toString()
        quotes.text = (development.openQuoteRequests ?: 0).toString()
        deliveries.text = (development.pendingDeliveries ?: 0).toString()

        with(development) {
            // No image load starts when the document or its link is null; the default image is shown instead.
            thumbnailDocument?.link?.let { anUrl ->
                K.loadImageFromUrl(anUrl, thumbnail, developmentIcon, R.drawable.ibuild_default)
            } ?: developmentIcon.setImageResource(R.drawable.ibuild_default)
        }
    }

    private fun bindMapDevelopment(holder: Holder, development: Development) = with(holder.itemView) {

        project_name_marker.text = development.name

        location_marker.text = development.physicalAddress

        // Same fallback as the list binder, but the marker's icon view gets the project icon as
        // its default.
        with(development) {
            thumbnailDocument?.link?.let { anUrl ->
                K.loadImageFromUrl(anUrl, thumbnail, icon, R.drawable.ic_project_pro)
            } ?: icon.setImageResource(R.drawable.ic_project_pro)
        }
    }

    // Holds no fields, since the binders reach child views through synthetic properties on
    // itemView.
    inner class Holder(view: View) : RecyclerView.ViewHolder(view)

}
