/*
 * Defines a CountDownTimer that polls the fragment on each tick and reloads its timesheets only
 * when the viewed worker's working status has changed. Nothing happens at finish, so polling ends
 * once millisInFuture runs out.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.os.CountDownTimer

import global.ibuild.modules.shared_files.Utils

/**
 * The Int countdownInterval field is separate from the Long countDownInterval that sets the tick
 * period. For example, 60000 ms in the future with a 5000 ms interval gives about twelve ticks.
 */
internal class RunnableHandlingRefreshing1(
    private val fragment: SingleJobWorkerViewTimeSheetFragment,
    private val countdownInterval: Int,
    millisInFuture: Long,
    countDownInterval: Long
) : CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        Utils.LogI(fragment.TAG, "runnableHandlingRefreshability - WorkerJobsTimeSheetsFragment")
        // reload the time sheets only when the viewed worker's status changed
        if (fragment.session.IsCurrentWorkerBeingViewedWorkingStatusChanged()) {
            // If job or userID is null at this point, the !! operator throws.
            fragment.fetchWorkerJobTimeSheets(fragment.job!!, fragment.userID!!)
        }
    }

    override fun onFinish() {}
}
