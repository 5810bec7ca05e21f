/*
 * CountDownTimer that, on each tick, logs a message and asks the fragment's session whether the
 * status of the worker being viewed has changed. When it has, the timer reloads job data through
 * fetchJobData.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.os.CountDownTimer

import global.ibuild.modules.shared_files.Utils

 class RefreshCountDownTimer(
        private val fragment: WorkerJobsTimeSheetsFragment?,
        private val countdownInterval: Int,
        millisInFuture: Long,
        countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Ticks fire every countDownInterval milliseconds until millisInFuture has elapsed. Both the
     * fragment and its session must be non-null.
     */
    override fun onTick(millisUntilFinished: Long) {
        Utils.LogI(fragment!!.TAG, "runnableHandlingRefreshability - WorkerJobsTimeSheetsFragment")
        if (fragment.session!!.IsCurrentWorkerBeingViewedWorkingStatusChanged()) {
            //refresh jobs
            fragment.fetchJobData()
        }
    }

    override fun onFinish() {

    }

}
