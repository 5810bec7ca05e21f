/*
 * Lists sections or services, each with a counter that sets how many milestones to create for it.
 * Raising the counter adds an editable name field to the row, prefilled with a default name.
 * Lowering the counter removes a child view from the row. Typed names are checked against
 * existingNames, and a field shows an error when its name is already taken.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.main_files.custom_views.TextInput

import kotlinx.android.synthetic.main.row_milestone_names_add.view.*

class MilestoneNamesAdapter(val context: Context, val existingNames: Array<String>?) :
    RecyclerView.Adapter<MilestoneNamesAdapter.Holder>() {
    val sectionMilestones: MutableList<ProjectSectionOrService> = ArrayList()
    private val inflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.row_milestone_names_add, parent, false))
    }

    override fun getItemCount(): Int {
        return sectionMilestones.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val sectionService = sectionMilestones[position]
        // The row is not recyclable, so the name fields added to it stay with its entry.
        holder.setIsRecyclable(false)
        holder.itemView.counter.setPrompt(sectionService.displayName)
        // Going up adds a field whose hint and text use the entry's display name and the new
        // count. For example, going to 3 for a section builds the default name from that section's
        // name and 3.
        holder.itemView.counter.onValueChange = { oldVal, newVal ->
            if (newVal > oldVal) {
                val field = milestoneNameField()
                val params = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
                // The field is indented 40dp at the start and spaced 16dp from the view above.
                params.marginStart = K.dpToPx(40, context)
                params.topMargin = K.dpToPx(16, context)
                holder.root.addView(field, params)
                field.setHint(context.getString(R.string.milestone_default_name, sectionService.displayName, newVal))
                field.text = field.getHint()
                field.setOnData {
                    // Only the typed text is lowercased, so existingNames must hold lowercase
                    // names to match. Null input never matches.
                    if (existingNames?.contains(it?.toLowerCase()) == true)
                        field.setError(context.getString(R.string.name_already_exists))
                }
            } else {
                // Removes the child at index oldVal. If the fields follow one leading child in the
                // order they were added, this drops the newest field.
                holder.root.removeViewAt(oldVal)
            }
        }
    }

    // The generic hint set here is replaced by the default name when the field is added on a count
    // increase.
    fun milestoneNameField(): TextInput {
        return TextInput(context).apply {
            setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
            setHint(context.getString(R.string.enter_name_of_milestone))
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val root = view.findViewById<LinearLayout>(R.id.root)
    }
}
