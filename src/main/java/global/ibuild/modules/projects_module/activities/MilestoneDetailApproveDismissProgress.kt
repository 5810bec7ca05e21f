/*
 * Hides the activity's progress display for the milestone approval call.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailApproveDismissProgress(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		activity.dismissProgress()
	}
}
