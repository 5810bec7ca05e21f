/*
 * Reports time-card selection changes back to RatePayActivity through the WorkersResponseListener
 * that created it. Going back shows the previous fragment, selections drive the next button and
 * the activity's selected timesheets, and the other callbacks do nothing.
 */
package global.ibuild.modules.jobs_module.timesheets.rate_pay

import android.widget.TextView

import global.ibuild.R
import global.ibuild.modules.jobs_module.models.Worker_Attendance

internal class TimeCardSelectionListener(private val owner: WorkersResponseListener) : RatePayActivity.RatePayListener {
    override fun previousFragment() {
        owner.activity.showPreviousFragment()
    }

    override fun rateComplete(workers: List<Worker_Attendance>) {}
    /**
     * Replaces rather than appends, so the activity holds only the latest selection; an empty
     * selections list leaves it empty.
     */
    override fun enableNext(value: Boolean, selections: List<TimeSheetSelection>) {
        if (owner.activity.selectedWorkerTimeSheets.isNotEmpty()) {
            owner.activity.selectedWorkerTimeSheets.clear()
        }
        (this.owner.activity.findViewById<TextView>(R.id.btn_action_next)).isEnabled = value
        owner.activity.selectedWorkerTimeSheets.addAll(selections)
    }

    override fun enableBack(value: Boolean) {}
    override fun enableConfirmAll(value: Boolean) {}
}
