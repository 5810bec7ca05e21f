/*
 * Shows development blocks as clickable rows; callers fill blocks, and a tap passes that row's
 * block to onClick. Binding writes the name, cluster, completion percentage, open corrective
 * actions, unit and floor counts, and a short date taken from updatedAt, or from createdAt when no
 * update exists.
 */
package global.ibuild.modules.projects_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.projects_module.models.DevelopmentBlock
import global.ibuild.modules.shared_files.Utils
import kotlinx.android.synthetic.main.row_block.view.*

class DevelopmentBlocksAdapter(
    val context: Context,
    val onClick: (DevelopmentBlock) -> Unit
) : RecyclerView.Adapter<DevelopmentBlocksAdapter.Holder>() {
    private val inflater = LayoutInflater.from(context)
    val blocks = mutableListOf<DevelopmentBlock>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_block, parent, false))
    }

    override fun getItemCount() = blocks.size

    override fun onBindViewHolder(h: Holder, position: Int) {
        val it = blocks[position]

        h.itemView.name.text = it.name
        h.itemView.cluster.text = it.clusterName
        // A missing percentage prints as "0%" in the text, but the progress bar below is only set
        // when a value exists.
        h.itemView.progressValue.text = "${it.percentageComplete ?: 0}%"
        h.itemView.ca_count.text = it.openCorrectiveActions.toString()
        h.itemView.units.text = String.format(context.getString(R.string.units), it.numberOfUnits.toString())
        h.itemView.floors.text = String.format(context.getString(R.string.floors), it.numberOfFloors)

        it.percentageComplete?.let {
            val progress = it.toInt()
            // The percentage is converted with toInt() and passed with animate set to true.
            h.itemView.progressBar.setProgress(progress, true)
        }

        it.updatedAt?.let {
            h.itemView.date.text = Utils.getShortDateFormattedString(Utils.dateFromUserString(it))
        }
        // This is the fallback for blocks that were never updated: createdAt is parsed and shown
        // in the same short format.
        if (it.updatedAt == null) {
            h.itemView.date.text = Utils.getShortDateFormattedString(Utils.dateFromUserString(it.createdAt))
        }

        // This replaces the units text set above, so the row shows the size of the units list
        // rather than numberOfUnits.
        h.itemView.units.text = String.format(context.getString(R.string.units), it.units.size.toString())

        // The listener captures this position's block, so a tap on a recycled row reports the
        // block it was bound to most recently.
        h.itemView.setOnClickListener { _ -> onClick.invoke(it) }
    }

    class Holder(view:View) : RecyclerView.ViewHolder(view)

}
