/*
 * A form step that asks for a start and end date on a calendar and writes them into the shared
 * form data. ViewCreated reads formType and title from the arguments set by newInstance. It then
 * preloads any dates already in formListener's payload and shows them as the selected range. The
 * calendar callbacks keep startDate and endDate current and enable the next step. isGoodToGo
 * writes both dates back as MySQL date strings, under keys chosen by formType, before deferring to
 * FormFragment.
 */
package global.ibuild.modules.main_files.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

import java.util.Calendar
import java.util.Date

class DatePickerForm : FormFragment(), DateRangeCalendarView.CalendarListener {

    private var startDate: Date? = null
    private var endDate: Date? = null
    private var formType: FormType? = null

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_date_picker_form, container, false)

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // A missing argument, or one that is not a FormType, gives null, which is handled like any
        // type other than Project.
        formType = arguments?.getSerializable("formType") as? FormType
        arguments?.getString("title")?.let {
            requireView().findViewById<TextView>(R.id.pagePrompt).text = it
        }
        requireView().findViewById<DateRangeCalendarView>(R.id.calendarView).setCalendarListener(this)

        // Project forms use the expected_start_date and expected_end_date keys; every other type,
        // null included, uses start_date and end_date. isGoodToGo writes back to the same pair of
        // keys.
        if (formType == FormType.Project) {
            // formListener must be set by this point, because the !! throws otherwise.
            endDate = Utils.getDate(formListener!!.getPayload(), "expected_end_date")
            startDate = Utils.getDate(formListener!!.getPayload(), "expected_start_date")
        } else {
            endDate = Utils.getDate(formListener!!.getPayload(), "end_date")
            startDate = Utils.getDate(formListener!!.getPayload(), "start_date")
        }

        val scal = if (startDate != null) Calendar.getInstance().apply { time = startDate!! } else null
        val ecal = if (endDate != null) Calendar.getInstance().apply { time = endDate!! } else null

        // Only a complete pair is preselected; if just one stored date is present, the calendar
        // starts empty and next is not enabled here.
        if (scal != null && ecal != null) {
            requireView().findViewById<DateRangeCalendarView>(R.id.calendarView).setSelectedDateRange(scal, ecal)
            formListener?.enableNext()
        }
    }

    override fun onDateRangeSelected(startDate: Calendar?, endDate: Calendar?) {
        // A callback with either end null is ignored, and the stored dates are kept.
        if (startDate != null && endDate != null) {

            this.startDate = startDate.time
            this.endDate = endDate.time

            requireView().findViewById<TextView>(R.id.subPrompt).text = getString(R.string._to_args, Utils.prettyPrintDateTime(startDate.time, Utils.PrettyDateType.COMPACT), Utils.prettyPrintDateTime(endDate.time, Utils.PrettyDateType.COMPACT))

            formListener?.enableNext()
        }
    }

    override fun isGoodToGo(): Boolean {
        // If either date is missing, this returns false without writing anything or calling super.
        return if (endDate != null && startDate != null) {
            when (formType) {
                FormType.Project -> {
                    formListener?.updateFormData("expected_end_date", Utils.toMySqlDateString(endDate!!))
                    formListener?.updateFormData("expected_start_date", Utils.toMySqlDateString(startDate!!))

                }
                else -> {
                    formListener?.updateFormData("end_date", Utils.toMySqlDateString(endDate!!))
                    formListener?.updateFormData("start_date", Utils.toMySqlDateString(startDate!!))
                }
            }
            super.isGoodToGo()
        } else
            false
    }

    /**
     * Only the prompt changes here; the stored dates stay as they were until onDateRangeSelected
     * replaces them.
     */
    override fun onFirstDateSelected(startDate: Calendar?) {
        requireView().findViewById<TextView>(R.id.subPrompt).text = getString(R.string.select_end_date)
    }

    companion object {
        fun newInstance(formType: FormType, title: String? = null) = DatePickerForm().apply {
            arguments = Bundle().apply {
                putSerializable("formType", formType)
                putString("title", title)
            }
        }
    }
}
