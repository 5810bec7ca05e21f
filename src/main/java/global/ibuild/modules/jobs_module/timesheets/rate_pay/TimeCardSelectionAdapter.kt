/*
 * Lists days as checkable rows, each showing a short day name, a long date heading and the summed
 * pay of that day's timesheets. Tapping a checkbox flips the entry's selected flag in the
 * selection list, redraws that row and calls the listener's onSelection. The host can then read
 * selected or selectedSelections, both of which rescan the list on every read instead of keeping a
 * separate record of choices.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.jobs_module.models.TimeSheet
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import java.math.BigDecimal
import java.util.ArrayList

class TimeCardSelectionAdapter(  var context: Context,  var selection: List<TimeSheetSelection>,  val mListener: TimeCardSelectionFragment.ClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater
    private val session = SessionManager.session()

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var day: TextView = itemView.findViewById(R.id.dayInitial)
        internal var date: TextView = itemView.findViewById(R.id.timeSheetDate)
        internal var total: TextView = itemView.findViewById(R.id.timeSheetAmount)
        internal var checkbox: CheckBox = itemView.findViewById(R.id.checkbox)


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = inflater.inflate(R.layout.row_timecard, parent, false)
        return Holder(v)
    }

    override fun getItemCount(): Int {
        return selection.size
    }

    /**
     * The flag is written onto the TimeSheetSelection object itself, so anyone holding the same
     * list sees the change.
     */
    private fun addSelection(position: Int) {

        selection[position].selected = true
        notifyItemChanged(position)

        mListener.onSelection()
    }

    /**
     * Mirrors addSelection: clears the flag, redraws the row and notifies the listener.
     */
    private fun removeSelection(position: Int) {

        selection[position].selected = false
        notifyItemChanged(position)

        mListener.onSelection()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = selection[position]
        val h = holder as Holder
        val isSelected = item.selected

        val dateLong = Utils.getTimeSheetDateHeaders(context, item.date)
        val dayShort = Utils.getTimeSheetDateDayShort(item.date)

        h.day.text = dayShort

        h.date.text = dateLong

        // The day's total is formatted in the session user's currency.
        val totalString = CurrencyQuantity.prettyString(getTotal(item.timeSheets), session.currentUserCurrency)

        h.total.text = totalString

        h.checkbox.isChecked = isSelected

        // The handler uses the flag as it was when the row was bound. Each toggle rebinds the row
        // through notifyItemChanged, so the next tap sees the new value.
        Utils.setOnClickListener(h.checkbox, View.OnClickListener {

            if (isSelected)
                removeSelection(position)
            else
                addSelection(position)

        })

    }

    /**
     * True when at least one entry is selected; an empty list gives false.
     */
    val selected: Boolean
        get() {
            val selected = ArrayList<TimeSheetSelection>()

            for (s in selection) {
                if (s.selected) {
                    selected.add(s)
                }
            }
            return !selected.isEmpty()
        }

    /**
     * Returns a new list of the selected entries, in the same order as selection.
     */
    val selectedSelections: List<TimeSheetSelection>
        get() {
            val selected = ArrayList<TimeSheetSelection>()

            for (s in selection) {
                if (s.selected) {
                    selected.add(s)
                }
            }

            return selected
        }


    /**
     * Sums the sheets through Utils.bdSum with QuantityTotalPaySelector. The !! makes a null
     * result throw NullPointerException.
     */
    private fun getTotal(timeSheets: List<TimeSheet>): BigDecimal {

        return Utils.bdSum<TimeSheet>(timeSheets, Utils.QuantityTotalPaySelector)!!
    }

    init {
        this.inflater = LayoutInflater.from(context)


    }
}
