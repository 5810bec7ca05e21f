/*
 * Shows a date-range calendar in a bottom sheet and returns the chosen dates through the callback
 * given to newInstance. The calendar reports taps through the CalendarListener methods, which
 * store startDate and endDate and enable the confirm button. Confirm requires a start date; it
 * then passes the start and end to dates, with the end possibly null, and closes the sheet. Cancel
 * closes the sheet without calling dates.
 */
package global.ibuild.modules.main_files.forms

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseBottomSheetDialog
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.iBUILDTextView

import java.util.Calendar
import java.util.Date

class DatePickerBottomDialog : BaseBottomSheetDialog(), DateRangeCalendarView.CalendarListener{

    companion object {
        @JvmStatic
        fun newInstance(title: String, singleDate: Boolean = false, dates: (startDate: Date?, endDate: Date?) -> Unit ): DatePickerBottomDialog {

            val fragment = DatePickerBottomDialog()
            fragment.title = title
            fragment.singleDate = singleDate
            fragment.dates = dates
            return fragment
        }
    }
    private var title: String? = null
    private var singleDate: Boolean = false
    /**
     * Both dates are set by the calendar callbacks and are read only by the confirm button's
     * handler.
     */
    private var startDate: Date? = null
    private var endDate: Date? = null
    /**
     * Only set by newInstance; one the system restores closes itself (onCreate), and an instance
     * built any other way throws on confirm.
     */
    private lateinit var dates: (startDate: Date?, endDate: Date?) -> Unit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A sheet the system restores (rotation, process restore) has lost what newInstance set,
        // so it closes instead.
        if (savedInstanceState != null) dismissAllowingStateLoss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_date_picker_bottom_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<iBUILDTextView>(R.id.prompt).text = title

        requireView().findViewById<DateRangeCalendarView>(R.id.calendarView).setCalendarListener(this)
        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.cancel), object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeDialog()
            }
        })

        Utils.setOnClickListener(requireView().findViewById<TextView>(R.id.confirm), object : View.OnClickListener {
            override fun onClick(v: View?) {

                // Pressing confirm before any date is tapped shows a toast and leaves the sheet
                // open.
                if (startDate == null) {
                    Utils.toast(activity, getString(R.string.please_select_start_date))
                } else {
                    // endDate is null when only one date was tapped, because onFirstDateSelected
                    // clears it.
                    dates(startDate!!, endDate)
                    closeDialog()
                }
            }
        })

    }

    /**
     * The Calendar arguments are nullable, so a null argument becomes a null Date here.
     */
    override fun onDateRangeSelected(startDate: Calendar?, endDate: Calendar?) {

        this.startDate = startDate?.time
        this.endDate = endDate?.time

        requireView().findViewById<TextView>(R.id.confirm).isEnabled = true

    }

    override fun onFirstDateSelected(startDate: Calendar?) {
        Utils.LogE(javaClass.simpleName, "Start date: ${Utils.prettyPrintDateTime(startDate?.time, Utils.PrettyDateType.COMPACT)}")
        this.startDate = startDate?.time
        // Clearing endDate keeps the end of an earlier range from pairing with the new start, so
        // one tap followed by confirm yields (start, null).
        this.endDate = null
        // Enabling confirm after a single tap lets the user pick one day without choosing an end
        // date.
        requireView().findViewById<TextView>(R.id.confirm).isEnabled = true

    }
}
