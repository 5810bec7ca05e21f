/*
 * Shows one row per date with morning, afternoon and evening toggles, each drawn active or
 * disabled from the public availablities map. Rows follow the map's iteration order. When
 * clickable is true, tapping a slot flips it in that date's list and redraws only that row, so the
 * map is also the edited result that callers read back.
 */
package global.ibuild.modules.main_files.custom_views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import global.ibuild.R
import global.ibuild.libraries.enums.AvailabilityTime

class AvailabilityAdapter(val context: Context):RecyclerView.Adapter<AvailabilityAdapter.Holder>() {
    class Holder(view: View): RecyclerView.ViewHolder(view)

    private val inflater:LayoutInflater = LayoutInflater.from(context)
    /**
     * Keyed by display date; mutableMapOf keeps insertion order, which is the row order used by
     * onBindViewHolder.
     */
    val availablities: MutableMap<String, MutableList<AvailabilityTime>> = mutableMapOf()
    /**
     * Checked at bind time only: when false no toggle listeners are attached, so rows are
     * read-only.
     */
    var clickable: Boolean = true

    override fun getItemCount(): Int {
        return availablities.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = inflater.inflate(R.layout.row_availability, parent, false)
        return  Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Position indexes into the key list, e.g. keys [Mon, Tue] with position 1 gives Tue; a
        // date missing from the map falls back to an empty list, showing all three slots disabled.
        val date = availablities.keys.toList()[position]
        val availablity = availablities[date] ?: mutableListOf()

        holder.itemView.findViewById<TextView>(R.id.date).text = date

        holder.itemView.findViewById<TextView>(R.id.morning).apply {
                setBackgroundResource(
                    if(availablity.contains(AvailabilityTime.Morning))
                        R.drawable.btn_active_normal
                    else
                        R.drawable.btn_active_disabled
                )
        }
        holder.itemView.findViewById<TextView>(R.id.afternoon).apply {
            setBackgroundResource(
                if(availablity.contains(AvailabilityTime.Afternoon))
                    R.drawable.btn_active_normal
                else
                    R.drawable.btn_active_disabled
            )
        }
        holder.itemView.findViewById<TextView>(R.id.evening).apply {
            setBackgroundResource(
                if(!availablity.contains(AvailabilityTime.Evening))
                    R.drawable.btn_active_disabled
                else
                    R.drawable.btn_active_normal
            )
        }

        if(clickable){
            holder.itemView.findViewById<TextView>(R.id.morning).setOnClickListener {
                if(availablity.contains(AvailabilityTime.Morning))
                    availablity.remove(AvailabilityTime.Morning)
                else
                    availablity.add(AvailabilityTime.Morning)
                // The list is the same object already stored in the map, so this put only matters
                // for the empty fallback list, which gets stored here; e.g. toggling Morning on
                // [Morning] leaves [] and the row redraws with all slots disabled.
                availablities[date] = availablity
                notifyItemChanged(position)
            }
            holder.itemView.findViewById<TextView>(R.id.afternoon).setOnClickListener {
                if(availablity.contains(AvailabilityTime.Afternoon))
                    availablity.remove(AvailabilityTime.Afternoon)
                else
                    availablity.add(AvailabilityTime.Afternoon)
                availablities[date] = availablity
                notifyItemChanged(position)
            }
            holder.itemView.findViewById<TextView>(R.id.evening).setOnClickListener {
                if(availablity.contains(AvailabilityTime.Evening))
                    availablity.remove(AvailabilityTime.Evening)
                else
                    availablity.add(AvailabilityTime.Evening)
                availablities[date] = availablity
                notifyItemChanged(position)
            }
        }
    }



}
