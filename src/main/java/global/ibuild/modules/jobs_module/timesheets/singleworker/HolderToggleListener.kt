/*
 * Click listener that casts its holder to WorkerJobsAdapter.Holder and toggles it; any other
 * holder type throws ClassCastException.
 */
package global.ibuild.modules.jobs_module.timesheets.singleworker

import android.view.View

import androidx.recyclerview.widget.RecyclerView

internal class HolderToggleListener(private val holder: RecyclerView.ViewHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        (holder as WorkerJobsAdapter.Holder).toggle()
    }
}
