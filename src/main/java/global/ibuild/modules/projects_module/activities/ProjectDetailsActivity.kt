package global.ibuild.modules.projects_module.activities

import android.app.Activity
import android.content.DialogInterface
import android.view.View

import androidx.appcompat.app.AlertDialog

import global.ibuild.R
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.BottomAlert
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.activities.IbuildAppCompatActivity

class ProjectDetailsActivity : IbuildAppCompatActivity() {
    private var projectModel: Projects_Model? = null
    private var bids = mutableListOf<GridSelection>()

    /**
     * Asks for confirmation before recalling the chosen bid, then removes it from the local list.
     */
    private fun confirmRecall(selected: GridSelection) {
        BottomAlert.newInstance(getString(R.string.please_confirm_recall_bid,
                selected.title),
                null,
                getString(
                    R.string.confirm),
                {
                    // The bid's value must be an ID.QuotationRequest; any other type throws
                    // ClassCastException here.
                    ProjectUtils.recallBidRequest(selected.value as ID.QuotationRequest, this,
                        ::showProgress, ::dismissProgress
                    ) {
                        // Runs only when the recall callback fires, and drops every bid with an
                        // equal value, duplicates included.
                        bids.removeAll { it.value == selected.value }
                    }
                }
        ).show(supportFragmentManager, "skks")
    }

    private inner class DeleteClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // A null model shows no dialog, which is what ConfirmDeleteListener's non-null
            // assertion relies on.
            if (projectModel != null) {
                val alertDialog = AlertDialog.Builder(this@ProjectDetailsActivity)
                        .setTitle(R.string.delete_project)
                        .setMessage(
                            getString(
                                R.string.are_you_sure_you_want_to_delete_project_with_arg,
                                projectModel?.projectName
                            )
                        )
                        .setPositiveButton(R.string.delete, ConfirmDeleteListener())
                        .setNegativeButton(R.string.cancel) { _, _ -> }
                        .create()
                alertDialog.show()
            }
        }
    }

    private inner class ConfirmDeleteListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface?, i: Int) {
            // Throws if projectModel was set back to null after the dialog opened.
            ProjectUtils.deleteProject(
                    projectModel!!,
                    this@ProjectDetailsActivity,
                    this@ProjectDetailsActivity::showProgress,
                    this@ProjectDetailsActivity::dismissProgress
            ) {
                // The result is set before finish() so the caller receives RESULT_OK.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
}
