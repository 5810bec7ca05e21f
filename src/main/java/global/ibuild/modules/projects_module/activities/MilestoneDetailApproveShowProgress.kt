/*
 * Passes the approval call's progress message on to the activity's progress display.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailApproveShowProgress(private val activity: MilestoneDetailActivity) : (String) -> Unit {
	override fun invoke(message: String) {
		activity.showProgress(message)
	}
}
