/*
 * Asks ProjectUtils to start the activity's milestone, passing progress callbacks and a reload
 * callback.
 */
package global.ibuild.modules.projects_module.activities

import global.ibuild.modules.projects_module.ProjectUtils

internal class MilestoneDetailStartAction(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		// The !! throws when no milestone is loaded.
		ProjectUtils.startMilestone(
			activity.milestone!!,
			activity,
			MilestoneDetailStartShowProgress(activity),
			MilestoneDetailStartDismissProgress(activity),
			MilestoneDetailStartReload(activity),
		)
	}
}
