/*
 * Hides the activity's progress display for the milestone start call.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailStartDismissProgress(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		activity.dismissProgress()
	}
}
