/*
 * Shows a list of staff users as RecyclerView rows, each with a name, a last-active line, an
 * avatar and a message button that opens a chat with that person. onCreateViewHolder inflates
 * row_assigned_staff, and onBindViewHolder hands the user at each position to Holder.bind, which
 * refills every view on each bind.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.support_modules.chats.activities.ChatActivity

class AssignedStaffAdapter(

    val staff: List<UserModel>

) : RecyclerView.Adapter<AssignedStaffAdapter.Holder>() {

    val session = SessionManager.session()

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(staff: UserModel) {

            itemView.findViewById<TextView>(R.id.name).text = staff.full_name
            // A null last_active_at sets an empty label, so a recycled row never keeps the
            // previous user's text.
            itemView.findViewById<TextView>(R.id.lastActive).text = staff.last_active_at?.let {
                itemView.context.getString(R.string.last_active, it.pretty())
            } ?: ""

            Utils.loadProfilePicture(staff, itemView.findViewById(R.id.avatar), itemView.context)

            Utils.setOnClickListener(itemView.findViewById(R.id.message), {
                // The chat screen gets this user's uuid as a string under user_id and full_name
                // under username.
                val i = Utils.Intent(itemView.context, ChatActivity::class.java)
                i.putExtra(ExtrasTag.user_id.name, staff.uuid.toString())
                i.putExtra(ExtrasTag.username.name, staff.full_name)
                Utils.startActivity(itemView.context, i)

            })

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_assigned_staff, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // An empty list shows no rows.
        return staff.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(staff[position])
    }


}
