/*
 * Drives a RecyclerView of users that can be picked by tapping a row, which toggles the user's ID
 * in a selection list. The selection is kept apart from the user list, so it can be set before
 * users are added and can survive clear(false). In single-selection mode, picking a user replaces
 * any earlier pick. The selectionChange callback fires after row toggles and selectAll, but not
 * after setSelected or clear.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import de.hdodenhof.circleimageview.CircleImageView

import global.ibuild.R
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel

class UserSelectionAdapter(
    var singleSelection: Boolean = false,
    var selectionChange: (() -> Unit)? = null,

) :
    RecyclerView.Adapter<UserSelectionAdapter.RoundedPlusViewHolder>() {

    /**
     * Holds user IDs, not models, and may contain IDs of users not currently in the list.
     */
    var selection: MutableList<ID.User> = mutableListOf()

    val users: MutableList<UserModel> = mutableListOf()

    /**
     * Replaces the selection with a copy and redraws every row without invoking selectionChange.
     */
    fun setSelected(selected: List<ID.User>) {
        selection = selected.toMutableList()
        notifyDataSetChanged()
    }

    /**
     * Appends the user and notifies only the new last position.
     */
    fun addUser(user: UserModel) {
        this.users.add(user)
        notifyItemInserted(users.size - 1)
    }

    /**
     * Selecting all covers only the users added so far.
     */
    fun selectAll(selectAll: Boolean) {
        if (selectAll) {
            this.selection = users.map { it.getUUID() }.toMutableList()
        } else {
            this.selection = mutableListOf()
        }
        notifyDataSetChanged()
        this.selectionChange?.invoke()
    }

    /**
     * Passing false keeps the selected IDs, so rows added later show as selected again.
     */
    fun clear(clearSelection: Boolean = true) {
        this.users.clear()
        if (clearSelection)
            this.selection.clear()
        notifyDataSetChanged()
    }

    inner class RoundedPlusViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(R.id.text)
        var subtitle: TextView = view.findViewById(R.id.text2)
        var icon: ImageView = view.findViewById(R.id.icon)
        var selectedIcon: ImageView = view.findViewById(R.id.selected)

        /**
         * Selected rows show a check icon, others an add icon.
         */
        fun onSelection(selected: Boolean) {
            if (selected) selectedIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    selectedIcon.context, R.drawable.ic_check_selectable
                )
            )
            else selectedIcon.setImageDrawable(
                ContextCompat.getDrawable(
                    selectedIcon.context, R.drawable.ic_add_circle_outline
                )
            )
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RoundedPlusViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_selection_round_icon_plus, parent, false)
        return RoundedPlusViewHolder(v)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    override fun onBindViewHolder(holder: RoundedPlusViewHolder, position: Int) {
        val user = users[position]
        holder.title.text = user.full_name
        holder.subtitle.text = user.obscurePhoneNo
        // The row layout's icon view must be a CircleImageView, or this cast throws.
        val avatarView = holder.icon as CircleImageView
        Utils.getPicasso(avatarView.context)
            .load(user.avatar_url ?: user.avatar_default)
            .error(R.drawable.placeholder)
            .into(avatarView)

        holder.icon.visibility = View.VISIBLE

        holder.itemView.setBackgroundResource(R.color.dark_white)
        setSelectionState(user, holder)
        // The listener captures this bind's user and holder; rebinding the row replaces it.
        Utils.setOnClickListener(holder.itemView, View.OnClickListener {
            toggleSelection(user, holder)
        })
        holder.itemView.setBackgroundResource(R.color.white)
    }

    /**
     * A present ID is removed, an absent one is added. In single mode with selection [A], tapping
     * B gives [B], and tapping B again gives [].
     */
    private fun toggleSelection(u: UserModel, holder: RoundedPlusViewHolder) {
        val user = selection.firstOrNull {
            it == u.getUUID()
        }
        if (user == null) {
            if (singleSelection && selection.isNotEmpty()) {
                selection.clear()
            }
            selection.add(u.getUUID())
        } else {
            selection.removeAll {
                it == u.getUUID()
            }
        }

        // Single mode redraws every row so that the previously selected row loses its check; multi
        // mode only updates the tapped row.
        if (singleSelection) notifyDataSetChanged()
        else setSelectionState(u, holder)

        selectionChange?.invoke()
    }

    /**
     * The icon reflects whether the user's ID is in the selection.
     */
    private fun setSelectionState(u: UserModel, holder: RoundedPlusViewHolder) {
        val user = selection.firstOrNull {
            it == u.getUUID()
        }
        holder.onSelection(user != null)
    }
}
