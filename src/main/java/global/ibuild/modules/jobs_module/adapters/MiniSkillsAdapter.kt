/*
 * Shows each skill as a small image in a list row: every row is inflated from row_mini_skill, and
 * binding loads the skill's featured_image_link through the Picasso instance from Utils into that
 * row's icon view.
 */
package global.ibuild.modules.jobs_module.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.shared_files.Utils

class MiniSkillsAdapter(val context: Context, val skills: List<Skills_Model>) : RecyclerView.Adapter<MiniSkillsAdapter.Holder>() {
    val inflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view: View = inflater.inflate(R.layout.row_mini_skill, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return skills.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model: Skills_Model = skills[position]
        // The icon is looked up again on every bind because Holder keeps no view references, and a
        // recycled row's image is replaced by the new load.
        Utils.getPicasso(context).load(model.featured_image_link).into(holder.itemView.findViewById<ImageView>(R.id.icon))
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
