/*
 * Lists supervisors in rows that show an avatar, a name, a job rating, a nested horizontal strip
 * of skill icons and an assign or unassign button. Each bind reads the supervisor at that position
 * and checks the shared currentSupervisors list to pick the button's text, style and
 * current-supervisor badge. Tapping the button does not change any state here; it only reports the
 * supervisor and the requested action to the listener. The caller must update currentSupervisors
 * and have rows rebound before a row's badge and button reflect the change.
 */
package global.ibuild.modules.jobs_module.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.willy.ratingbar.ScaleRatingBar

import global.ibuild.R
import global.ibuild.libraries.IbuildCircularImageView
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Commoners.K
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Rating
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel

class SupervisorAdapter(val context: Context, val supervisors: MutableList<UserModel>, val listener: (UserModel, Boolean) -> Unit) : RecyclerView.Adapter<SupervisorAdapter.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Holds the IDs of supervisors who are already assigned, filled from outside the adapter. It
     * is read only during binding and compared with each supervisor's uuid through contains, so a
     * match depends on how ID.User defines equality.
     */
    val currentSupervisors: MutableList<ID.User> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view: View = inflater.inflate(R.layout.row_supervisor, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return supervisors.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val supervisor: UserModel = supervisors[position]
        K.loadImageFromUrl(supervisor.avatar_url, supervisor.uuid.toString(), holder.itemView.findViewById<IbuildCircularImageView>(R.id.icon), R.drawable.default_avatar)
        holder.itemView.findViewById<TextView>(R.id.username).setText(supervisor.full_name)
        // A null ratings map and a map with no "job" entry both end with a rating of 0. Other
        // entries in the map are ignored.
        if (supervisor.ratings != null) {
            val ratingView: ScaleRatingBar = holder.itemView.findViewById(R.id.rating)
            val rating = supervisor.ratings["job"] as Rating?
            ratingView.setRating(if (rating != null) rating.avg_overall.toFloat() else 0f)
            val ratingText: TextView = holder.itemView.findViewById(R.id.rating_text)
            // The label is read back from the bar after it is set, so it shows the value the bar
            // holds. For example, with no job rating the bar is set to 0f and the label reads
            // "0.0".
            ratingText.setText(java.lang.Float.toString(ratingView.getRating()))
        } else {
            val ratingView: ScaleRatingBar = holder.itemView.findViewById(R.id.rating)
            ratingView.setRating(0f)
            holder.itemView.findViewById<TextView>(R.id.rating_text).setText(java.lang.Float.toString(ratingView.getRating()))
        }
        // Each bind builds a new layout manager and MiniSkillsAdapter for the nested list, so
        // recycled rows never keep the previous supervisor's skills. The fixed-size flag is off
        // because the number of skills differs between supervisors.
        holder.itemView.findViewById<IbuildRecyclerView>(R.id.skills).setHasFixedSize(false)
        holder.itemView.findViewById<IbuildRecyclerView>(R.id.skills).setLayoutManager(IBuildLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false))
        holder.itemView.findViewById<IbuildRecyclerView>(R.id.skills).setAdapter(MiniSkillsAdapter(context, supervisor.skills as List<Skills_Model>))
        holder.itemView.findViewById<TextView>(R.id.username).setText(supervisor.full_name)
        // This value is captured by the click handler below, so a tap reports the state from the
        // last bind, not the list's state at the time of the tap.
        val isCurrent: Boolean = currentSupervisors.contains(supervisor.uuid)
        if (isCurrent) {
            holder.itemView.findViewById<TextView>(R.id.current_supervisor).setVisibility(View.VISIBLE)
            holder.itemView.findViewById<TextView>(R.id.assign).setText(context.getString(R.string.unassign_supervisor))
            holder.itemView.findViewById<TextView>(R.id.assign).setBackgroundResource(R.drawable.btn_active_disabled)
            holder.itemView.findViewById<TextView>(R.id.assign).setTextColor(Color.BLACK)
        } else {
            holder.itemView.findViewById<TextView>(R.id.current_supervisor).setVisibility(View.GONE)
            holder.itemView.findViewById<TextView>(R.id.assign).setText(context.getString(R.string.assign_supervisor))
            holder.itemView.findViewById<TextView>(R.id.assign).setBackgroundResource(R.drawable.btn_active_normal)
            holder.itemView.findViewById<TextView>(R.id.assign).setTextColor(Color.WHITE)
        }
        // The Boolean is true when a supervisor who is not current should be assigned, and false
        // when a current supervisor should be unassigned.
        Utils.setOnClickListener(holder.itemView.findViewById<TextView>(R.id.assign), View.OnClickListener { listener(supervisor, !isCurrent) })
    }

    /**
     * Keeps no view references, so every bind finds its views again by ID.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
