/*
 * Hides the activity's progress display for the milestone reject call.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailRejectDismissProgress(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		activity.dismissProgress()
	}
}
