package global.ibuild.modules.users_locations.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Skills_Model

/**
 * The skills on a worker's profile. Out of edit mode it lists the given skills by name. In edit
 * mode skills holds the whole catalogue, each with a check box that is ticked while the skill (by
 * skill id) is in selection; ticking or unticking updates selection and calls onChange.
 */
class ProfileSkillsAdapter(
    val context: Context,
    skills: List<Skills_Model>?,
    private val editMode: Boolean,
    private val onChange: () -> Unit
) : RecyclerView.Adapter<ProfileSkillsAdapter.Holder>() {
    val skills: MutableList<Skills_Model> = ArrayList(skills ?: emptyList())
    val selection: MutableList<Skills_Model> = ArrayList()
    private val inflater = LayoutInflater.from(context)

    /** Shows another user's skills in place of the current ones. */
    fun reInit(skills: List<Skills_Model>?) {
        this.skills.clear()
        this.skills.addAll(skills ?: emptyList())
        notifyDataSetChanged()
    }

    private fun isSelected(skill: Skills_Model) = selection.any { it.skillId == skill.skillId }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(inflater.inflate(R.layout.row_profile_skill, parent, false))

    override fun getItemCount(): Int = skills.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val skill = skills[position]
        holder.itemView.findViewById<TextView>(R.id.skill_name).text = skill.name
        val check = holder.itemView.findViewById<CheckBox>(R.id.skill_check)
        // The listener is cleared first, so setting the state of a recycled row fires nothing.
        check.setOnCheckedChangeListener(null)
        check.visibility = if (editMode) View.VISIBLE else View.GONE
        check.isChecked = editMode && isSelected(skill)
        check.setOnCheckedChangeListener { _, checked ->
            if (checked && !isSelected(skill)) selection.add(skill)
            if (!checked) selection.removeAll { it.skillId == skill.skillId }
            onChange()
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
