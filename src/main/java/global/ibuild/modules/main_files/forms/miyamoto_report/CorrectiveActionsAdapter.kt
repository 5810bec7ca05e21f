/*
 * A `RecyclerView` adapter that lists corrective actions in one of two row layouts, chosen for the
 * whole adapter by `viewType`. Type 35 gives editable add rows, and any other type uses the state
 * layout. The items list changes only through `setAllItems`, `addField` and `removeField`, each
 * followed by the matching notify call. On add rows, typed text is written into the bound action
 * by the watcher in `Holder`. On type-0 rows, the switch shows each action's status and reports
 * user toggles through `onSelect`.
 */
package global.ibuild.modules.main_files.forms.miyamoto_report

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.CorrectiveActionStatus
import global.ibuild.modules.main_files.custom_views.color
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.main_files.custom_views.drawable
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.projects_module.models.ChecklistCorrectiveAction
import global.ibuild.modules.support_modules.helpers.SessionManager

class CorrectiveActionsAdapter(
    var context: Context,
    val viewType: Int = 0,
    val onSelect: (Boolean, ChecklistCorrectiveAction) -> Unit
) : RecyclerView.Adapter<CorrectiveActionsAdapter.Holder>() {
    /**
     * Add rows edit the description of these objects in place, so readers of this list see the
     * typed text.
     */
    var items: MutableList<ChecklistCorrectiveAction> = mutableListOf()

    private val inflater = LayoutInflater.from(context)
    private val session = SessionManager.session()

    override fun getItemViewType(position: Int) = viewType

    /**
     * A null list leaves the contents unchanged, while a non-null list replaces them entirely.
     */
    fun setAllItems(items: List<ChecklistCorrectiveAction>?) {
        items?.let {
            this.items.clear()
            this.items.addAll(it)
            notifyDataSetChanged()
        }
    }

    fun addField() {
        // Appends an open action with an empty description, so with two items the new one is at
        // index 2.
        items.add(ChecklistCorrectiveAction("", CorrectiveActionStatus.open))
        notifyItemInserted(items.size-1)
    }

    fun removeField() {
        if(items.isNotEmpty()) {
            // After removal, the size equals the removed index: three items remove index 2 and
            // notify 2.
            items.removeAt(items.size - 1)
            notifyItemRemoved(items.size)
        }
    }

    inner class Holder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Set only when a type-35 row is bound; while null, typed text is written nowhere.
         */
        var item: ChecklistCorrectiveAction? = null

        init {
            // An add row writes what is typed into the action it shows, so the text stays with
            // that action when the row scrolls off screen.
            v.findViewById<TextInput>(R.id.text)?.getInputView()?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) { item?.description = s.toString() }
            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(when(viewType){
        35 -> inflater.inflate(R.layout.row_corrective_action_add, parent, false)
        else -> inflater.inflate(R.layout.row_corrective_action_state, parent, false)
    })

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        item ?: return

        when(holder.itemViewType) {
            // Type 35 rows show their action's own text.
            35 -> {
                // Assigned before `setText` so the watcher writes the text into this action, not
                // into the one the recycled row showed before.
                holder.item = item
                holder.itemView.findViewById<TextInput>(R.id.text)?.setText(item.description)
            }
            // Only view type 0 gets switch binding here.
            0 -> {
                holder.itemView.findViewById<SwitchCompat>(R.id.check).apply {
                    // detach the recycled listener before resetting the state
                    setOnCheckedChangeListener(null)
                    // A recycled row may still be locked from a resolved action, so the check and
                    // enabled state are reset first.
                    isChecked = false
                    isEnabled = true
                    text = item.description

                    // Initialize item
                    if(item.status == CorrectiveActionStatus.resolved) {
                        initBasicView(holder)
                    } else {
                        initErrorView(holder)
                    }

                    // Attached last, so the `isChecked` changes above, including the one in
                    // `initBasicView`, never fire `onSelect`.
                    setOnCheckedChangeListener { _, isChecked ->
                        if(isChecked) initSuccessView(holder)
                        else initErrorView(holder)

                        onSelect.invoke(isChecked, item)
                    }
                }
            }
        }
    }

    /**
     * Red text, error track and error thumb for actions that are not yet checked off.
     */
    private fun initErrorView(holder: Holder) {
        holder.itemView.findViewById<SwitchCompat>(R.id.check).apply {
            setTextColor(this@CorrectiveActionsAdapter.context.color(R.color.red))
            trackTintList = this@CorrectiveActionsAdapter.context.colorStateList(R.color.track_error)
            thumbDrawable = this@CorrectiveActionsAdapter.context.drawable(R.drawable.ic_check_error)
        }
    }

    private fun initSuccessView(holder: Holder) {
        holder.itemView.findViewById<SwitchCompat>(R.id.check).apply {
            setTextColor(this@CorrectiveActionsAdapter.context.color(R.color.track_success))
            trackTintList = this@CorrectiveActionsAdapter.context.colorStateList(R.color.track_success)
            thumbDrawable = this@CorrectiveActionsAdapter.context.drawable(R.drawable.ic_check)
        }
    }

    /**
     * Disabling the switch keeps a resolved action from being unchecked by the user.
     */
    private fun initBasicView(holder: Holder) {
        holder.itemView.findViewById<SwitchCompat>(R.id.check).apply {
            isChecked = true
            isEnabled = false
            setTextColor(this@CorrectiveActionsAdapter.context.color(R.color.darkGreyText))
            trackTintList = this@CorrectiveActionsAdapter.context.colorStateList(R.color.track_basic)
            thumbDrawable = this@CorrectiveActionsAdapter.context.drawable(R.drawable.ic_unchecked_mark)
        }
    }
}
