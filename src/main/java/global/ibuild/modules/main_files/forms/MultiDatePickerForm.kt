/*
 * Shows a calendar form step that limits selection to today or later, allowing either a single
 * date or several. When the form asks whether it may continue, the selected days are turned into
 * MySQL date strings and stored as a JSON array under "dates" before the base check runs.
 * newInstance stores the title in the arguments, while the single-date mode lives only in a field.
 */
package global.ibuild.modules.main_files.forms

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

import java.util.Calendar

import org.json.JSONArray

class MultiDatePickerForm : FormFragment() {

	/**
	 * When false, the calendar keeps whatever selection mode the layout defines.
	 */
	private var singleDate: Boolean = false

	override fun CreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_multi_date_picker, container, false)
	}

	override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
	    super.ViewCreated(view, savedInstanceState)
		// A null title skips this, so the prompt keeps its text from the layout.
		arguments?.getString("title")?.let { requireView().findViewById<TextView>(R.id.pagePrompt).text = it }
		requireView().findViewById<MaterialCalendarView>(R.id.calendarView).state().edit().setMinimumDate(CalendarDay.today()).commit()
		if(singleDate)
			requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectionMode = MaterialCalendarView.SELECTION_MODE_SINGLE
		// Next is enabled immediately, so an empty selection is caught only in isGoodToGo.
		getFormListener()?.enableNext()
	}

	override fun isGoodToGo(): Boolean {
		// With no selection, the user gets a toast and no "dates" entry is written.
		if (requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDates.isNullOrEmpty()) {
			Utils.toast(myActivity() as Context, getString(R.string.please_select_atleast_one_date))
			return false
		}
		else {
			val dateArray = JSONArray()
			requireView().findViewById<MaterialCalendarView>(R.id.calendarView).selectedDates.forEach {
				// Calendar.getInstance starts at the current moment, and set changes only the
				// year, month and day, so the time of day is kept.
				val myDate = Calendar.getInstance()
				// The CalendarDay month of material-calendarview 1.4.3 (the served version) is
				// 0-based, as Calendar's is.
				myDate.set(it.year, it.month, it.day)
				dateArray.put(Utils.toMySqlDateString(myDate.time))
			}
			// The array is rebuilt from the calendar on every call, so it replaces earlier "dates"
			// data instead of adding to it.
			getFormListener()?.updateFormData("dates", dateArray)
			return super.isGoodToGo()
		}
	}

	companion object {
		fun newInstance(title: String? = null, singleDate: Boolean = false) =
			MultiDatePickerForm().apply {
				arguments = Bundle().apply {
					putString("title", title)
				}
				this.singleDate = singleDate
			}
	}
}
