/*
 * Reloads the milestone so the screen shows its state after starting.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailStartReload(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		activity.loadMilestone()
	}
}
