/*
 * Shows a chat group's members in a RecyclerView, reading rows from `members` or, when
 * `searchMode` is on, from `searchResults`. When `selectable` is true, each row shows a checkmark
 * and a tap toggles that member's `isSelected`. Otherwise each row shows an admin flag for user
 * ids found in `admins`, and a tap is passed to `listener`. `animateTo` makes `searchResults`
 * match a filtered list through removals, then additions, then moves, and each step fires its own
 * notify call so the changes animate.
 */
package global.ibuild.modules.support_modules.chats.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.chats.models.GroupMember
import global.ibuild.modules.support_modules.helpers.SessionManager
import kotlinx.android.synthetic.main.row_group_member.view.*

internal class GroupMembersAdapter(
        var context: Context,
        var selectable: Boolean = false,
        var listener: ((GroupMember) -> Unit)?=null

) : RecyclerView.Adapter<GroupMembersAdapter.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    val members: MutableList<GroupMember> = arrayListOf()
    val searchResults: MutableList<GroupMember> = arrayListOf()
    var searchMode:Boolean=false
    // Session user, read once when the adapter is built; rows compare its uuid, as a string, with
    // `member.user_id`.
    private val me=SessionManager.session().user

    // Keys are user ids; when this is null no admin flags are shown.
    var admins: Map<String,String>? = null

    inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.checkmark.visibility=if (selectable) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_group_member, parent, false)
        return Holder(view)
    }

    // This must read the same list as onBindViewHolder, or positions would index the wrong list.
    override fun getItemCount(): Int =if(searchMode){ searchResults.size}else{ members.size}

    override fun onBindViewHolder(holder: Holder, position: Int) {

        val member = if(searchMode){ searchResults[position] }else{ members[position] }

        val sameUser =member.user_id == me.uuid.toString()

        // The session user's own row shows the "you" string only outside selection mode; when
        // picking members, the real name is shown.
        holder.itemView.username.text = if (sameUser && !selectable) {
            context.getString(R.string.you)
        } else {
            member.name
        }

        holder.itemView.role.text=member.role

        holder.itemView.checkmark.isChecked=member.isSelected

        // A member's own avatar URL wins; if it has none and the row is the session user, the
        // session avatar is used; other members without a URL get no image load here.
        if (Utils.present(member.avatar_url)){
            var name=Utils.maybeSetInitials(holder.itemView.icon,member,member.user_id)
            K.loadImageFromUrl(member.avatar_url, name, holder.itemView.icon, R.drawable.ic_contact)
        }
        else{
            if(sameUser){
                var name=Utils.maybeSetInitials(holder.itemView.icon,member,member.user_id)
                K.loadImageFromUrl(me.avatar_url, name, holder.itemView.icon, R.drawable.ic_contact)
            }
        }

        if (this.selectable){
            holder.itemView.checkmark.visibility=View.VISIBLE
            holder.itemView.admin_flag.visibility=View.GONE
        }
        else{
            holder.itemView.checkmark.visibility=View.GONE
            holder.itemView.admin_flag.visibility=if (admins?.containsKey(member.user_id) == true) View.VISIBLE else View.GONE
        }

        holder.itemView.setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(view: View) {
                if(selectable){
                    member.isSelected=!member.isSelected
                    // Reads the position at click time, because the bound position can shift after
                    // inserts, removals or moves.
                    notifyItemChanged(holder.adapterPosition)
                }
                else{
                    listener?.invoke(member)
                }
            }
        })

    }

    // Appends to members; with notify false the caller notifies once after a batch.
    fun add(member: GroupMember, notify: Boolean) {
        members.add(member)
        // Skipped in search mode, because the shown list is `searchResults` and its positions do
        // not match `members`.
        if (notify && !searchMode) notifyItemInserted(members.size - 1)
    }

    fun removeItem(pos: Int): GroupMember {
        val model = searchResults.removeAt(pos)
        notifyItemRemoved(pos)
        return model
    }

    fun addItem(pos: Int, item: GroupMember) {
        searchResults.add(pos, item)
        notifyItemInserted(pos)
    }

    fun moveItem(from: Int, to: Int) {
        val model = searchResults.removeAt(from)
        searchResults.add(to, model)
        notifyItemMoved(from, to)
    }

    private fun applyRemovals(items :List<GroupMember>) {
        // Walks from the end so each removeAt does not shift indices that are still to be checked.
        for (i in searchResults.indices.reversed()) {
            if (!items.contains(searchResults[i])) {
                removeItem(i)
            }
        }
    }

    fun applyAdditions(items :List<GroupMember>) {
        // Removals have already run, so each missing item is inserted at its target index, e.g.
        // `searchResults` [A,C] with items [A,B,C] inserts B at 1.
        for (i in items.indices) {
            if (!searchResults.contains(items[i])) {
                addItem(i,items[i])
            }
        }
    }

    fun applyMovements(items :List<GroupMember>) {
        // Example: `searchResults` [A,B] and items [B,A]; at index 1, A is found at 0 and moved
        // 0→1, giving [B,A]; at index 0, B is already in place.
        for (toPosition in items.indices.reversed()) {
            val model = items[toPosition]
            val fromPosition = searchResults.indexOf(model)

            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition)
            }
        }
    }

    // Brings searchResults in line with the given list, animating each change
    fun animateTo(items: List<GroupMember>) {
        // The order matters, since additions and moves use indices of the list after removals; any
        // exception is logged and the later steps are skipped.
        try {
            applyRemovals(items)
            applyAdditions(items)
            applyMovements(items)

        } catch (e: Exception) {
            Utils.LogE("Filtering:::", e.message)
        }

    }





}
