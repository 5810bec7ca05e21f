/*
 * RecyclerView adapter that shows a header row followed by one row per entry in days, each row
 * holding a MultiButtonSelector of time-of-day slots. Adapter position 0 is the header, so day
 * rows sit one place after their index in days. Each day's value is its list of slot selections,
 * and picks made in a row are written back into that entry, where AvailabilityWindowForm reads
 * them.
 */
package global.ibuild.modules.main_files.forms

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.MultiButtonSelector

class AvailabilityWindowAdapter(val days : MutableList<GridSelection>) : RecyclerView.Adapter<AvailabilityWindowAdapter.Holder>() {

    inner class Holder(itemView : View) : RecyclerView.ViewHolder(itemView)

    enum class ViewType{
        HEADER,
        DAY
    }

    /**
     * Slot ids that the form places in each day's three selections; their lowercase names become
     * the time_of_day values it submits.
     */
    enum class SelectionType{
        MORNING,
        AFTERNOON,
        EVENING
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(LayoutInflater.from(parent.context).let {
            when {
                viewType == ViewType.HEADER.ordinal -> {
                    it.inflate(R.layout.item_availability_window_header, parent, false)
                }
                else -> {
                    it.inflate(R.layout.row_availability_window, parent, false)

                }
            }
        })
    }

    override fun getItemCount(): Int {
        // One extra row for the header, so three days give four rows.
        return days.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if(position==0){
            return ViewType.HEADER.ordinal
        }
        return ViewType.DAY.ordinal
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (position > 0) {
            // Shifts past the header: position 1 maps to days[0].
            val pos = position - 1
            holder.itemView.run {
                val item = days[pos]
                val selections = item.value as? List<GridSelection>
                findViewById<TextView>(R.id.title).text = item.title
                // Rows whose value is not a non-empty list of GridSelection show only the title.
                if (!selections.isNullOrEmpty()) {
                    findViewById<MultiButtonSelector>(R.id.multiButton).setItems(selections!!)
                    findViewById<MultiButtonSelector>(R.id.multiButton).setListener(
                        object : MultiButtonSelector.MultiButtonSelectListener {
                            override fun onOptionsSelected(items: List<GridSelection>) {
                                item.value = items
                                days[pos] = item
                                notifyItemChanged(pos)
                            }
                        })
                }
            }

        }
    }
}
