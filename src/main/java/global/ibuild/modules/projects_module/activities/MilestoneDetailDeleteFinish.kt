/*
 * Closes the milestone screen once the delete call reports completion.
 */
package global.ibuild.modules.projects_module.activities

internal class MilestoneDetailDeleteFinish(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		activity.finish()
	}
}
