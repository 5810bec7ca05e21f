/*
 * Lists approval requests as rows with a checkbox, where several rows can be checked at once. The
 * checked state lives in each ApprovalRequest's own selected flag, so whoever holds the milestones
 * list reads the choices straight from those objects. Titles come from getTitle with the static
 * IbuildAppCompatActivity.context and are rendered as HTML through toHtml.
 */
package global.ibuild.modules.payments_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.modules.main_files.custom_views.toHtml
import global.ibuild.modules.payments_module.models.ApprovalRequest
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity

class MilestoneRequestsAdapter(context: Context, var milestones : List<ApprovalRequest>) : RecyclerView.Adapter<MilestoneRequestsAdapter.Holder>() {

    private val inflater : LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_milestone_withdraw, parent, false)

        return Holder(view)
    }

    override fun getItemCount(): Int {
        return milestones.size
    }

    inner class Holder(view: View): RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: Holder, position: Int) {

        val milestone = milestones[position]

        holder.itemView.findViewById<TextView>(R.id.title).text = milestone.getTitle(IbuildAppCompatActivity.context).toHtml()
        /**
         * Restored from the model on every bind, so a recycled row never shows another item's
         * state.
         */
        holder.itemView.findViewById<AppCompatCheckBox>(R.id.selected).isChecked = milestone.selected

        holder.itemView.setOnClickListener(object : IbuildClickListener(this@MilestoneRequestsAdapter) {
            override fun Click(view: View?) {
                // Flips only this item, and the other items keep their own flags.
                milestone.selected = !milestone.selected
                // Only this row's checkbox is updated directly, since no other row changes and no
                // adapter refresh is needed.
                holder.itemView.findViewById<AppCompatCheckBox>(R.id.selected).isChecked = milestone.selected
            }
        })
    }
}
