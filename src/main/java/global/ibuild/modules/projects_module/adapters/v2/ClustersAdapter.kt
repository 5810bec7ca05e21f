/*
 * Lists clusters in a RecyclerView, each row showing the cluster name, how many of its blocks are
 * complete out of the total, and its description. onBindViewHolder passes the cluster at the row's
 * position to the holder, which fills the row.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.projects_module.models.Cluster

import kotlinx.android.synthetic.main.row_cluster_description.view.*

class ClustersAdapter(
    val clusters: List<Cluster>
) : RecyclerView.Adapter<ClustersAdapter.Holder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.row_cluster_description, parent, false)
        )

    override fun getItemCount() = clusters.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(clusters[position])
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(cluster: Cluster) = with(itemView) {
            val totalBlocks = cluster.blocks.size
            // Only blocks at exactly 100 percent count as completed, so blocks at 100, 40 and 100
            // give 2 of 3.
            val completedBlocks = cluster.blocks.filter { it.percentageComplete == 100 }.size
            title.text = cluster.name
            status.text = context.getString(R.string.blocks_completed, completedBlocks, totalBlocks)
            // A null or empty description falls back to the no_description text.
            description.text =
                if (cluster.description.isNullOrEmpty()) context.getString(R.string.no_description)
                else cluster.description
        }
    }
}
