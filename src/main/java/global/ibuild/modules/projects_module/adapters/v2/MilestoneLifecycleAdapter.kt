/*
 * Shows a fixed vertical timeline of milestone statuses, one row per status. The init block builds
 * the status list once, adding the review step only for a monopoly-funder country. updateEvent
 * later swaps in entries that carry an event time. During binding, a row with a time is drawn as
 * reached, with a check icon, green connectors and a formatted date. A row without a time is drawn
 * as inactive.
 */
package global.ibuild.modules.projects_module.adapters.v2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.enums.ClientCountry
import global.ibuild.libraries.enums.MilestoneStatus
import global.ibuild.modules.fundimjanja.Commoners.pretty
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.models.MilestoneStatusLifecycleEntry
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

class MilestoneLifecycleAdapter(
    var context: Context
): RecyclerView.Adapter<MilestoneLifecycleAdapter.Holder>() {

    /**
     * Holds one entry per status, in timeline order. updateEvent replaces entries and never adds
     * them, so the size stays fixed after init.
     */
    private var boqs: MutableList<MilestoneStatusLifecycleEntry?> = mutableListOf()
    private val inflater: LayoutInflater
    private val session: SessionManager = SessionManager.session()
    /**
     * Resolved once from the session user. It decides whether the review row is added and is
     * passed into the description text for every row.
     */
    private var country: ClientCountry?
    init {
        inflater = LayoutInflater.from(context)
        val user = session.user

        country = ClientCountry.get(user.country_id)

        boqs.add(MilestoneStatusLifecycleEntry(MilestoneStatus.PENDING))
        // A monopoly-funder country gets 6 rows (PENDING, PENDING_REVIEW, APPROVED, ONGOING,
        // COMPLETED, CLOSED); any other country gets 5.
        if(country?.isMonopolyFunder == true){
            boqs.add(MilestoneStatusLifecycleEntry(MilestoneStatus.PENDING_REVIEW))
        }
        boqs.add(MilestoneStatusLifecycleEntry(MilestoneStatus.APPROVED))
        boqs.add(MilestoneStatusLifecycleEntry(MilestoneStatus.ONGOING))
        boqs.add(MilestoneStatusLifecycleEntry(MilestoneStatus.COMPLETED))
        boqs.add(MilestoneStatusLifecycleEntry(MilestoneStatus.CLOSED))


    }

    /**
     * Scans every row and replaces each one whose status equals the event's status. An event whose
     * status is not in the timeline changes nothing, but it still triggers a full refresh.
     */
    fun updateEvent(event: MilestoneStatusLifecycleEntry){

        for(i in 0 until boqs.size){

            val entry = boqs[i]
            if(entry?.status == event.status){
                boqs[i] = event
            }
        }

        notifyDataSetChanged()

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_milestone_timeline, parent, false)
        return Holder(view)
    }

    override fun getItemCount(): Int {
        return boqs.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = boqs[position]

        val itemView = holder.itemView

        if (entry != null) {
            itemView.findViewById<TextView>(R.id.description).text = ProjectUtils.describeMilestoneEvent(entry.status, context, country)
            val dateText = itemView.findViewById<TextView>(R.id.date)


            // A non-null event_time is what marks a step as reached; it drives the date, the icon
            // and both connector colours together.
            if (entry.event_time != null) {

                dateText.text = entry.event_time.pretty(Utils.PrettyDateType.COMPACT)

                itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.ic_check)
                itemView.findViewById<View>(R.id.line2).setBackgroundResource(R.color.ibuildVibrantGreen)
                itemView.findViewById<View>(R.id.line1).setBackgroundResource(R.color.ibuildVibrantGreen)

            } else {
                dateText.text = ""

                itemView.findViewById<ImageView>(R.id.state_icon).setImageResource(R.drawable.milestone_state_inactive)

                itemView.findViewById<View>(R.id.line2).setBackgroundResource(R.color.selected)
                itemView.findViewById<View>(R.id.line1).setBackgroundResource(R.color.selected)

            }
        }

        // The first row hides line1 and the last row hides line2, so no connector runs past the
        // ends. Middle rows set both lines visible again because holders are reused between
        // positions.
        if (position == 0) {
            itemView.findViewById<View>(R.id.line1).visibility = View.GONE
        } else if (position == boqs.size - 1) {
            itemView.findViewById<View>(R.id.line2).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.line1).visibility = View.VISIBLE
            itemView.findViewById<View>(R.id.line2).visibility = View.VISIBLE
        }
    }

    inner class Holder(view: View) : RecyclerView.ViewHolder(view)
}
