/*
 * Hides the activity's progress display for the milestone delete call.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailDeleteDismissProgress(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		activity.dismissProgress()
	}
}
