/*
 * Runnable that sets the holder's seekbar progress from the IntRef's value at the moment it runs.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import kotlin.jvm.internal.Ref

internal class SeekbarProgressRunnable(private val holder: WorkerJobsAdapter.Holder, private val value: Ref.IntRef) : Runnable {

    override fun run() {
        holder.seekbar.setProgress(value.element)
    }
}
