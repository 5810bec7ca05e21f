/*
 * Asks ProjectUtils to reject the activity's milestone, passing progress callbacks and a reload
 * callback.
 */
package global.ibuild.modules.projects_module.activities

import global.ibuild.modules.projects_module.ProjectUtils

internal class MilestoneDetailRejectAction(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		// The !! throws when no milestone is loaded.
		ProjectUtils.rejectMilestone(
			activity.milestone!!,
			activity,
			MilestoneDetailRejectShowProgress(activity),
			MilestoneDetailRejectDismissProgress(activity),
			MilestoneDetailRejectReload(activity),
		)
	}
}
