/*
 * Asks ProjectUtils to delete the activity's milestone, passing progress callbacks and a callback
 * that finishes the activity.
 */
package global.ibuild.modules.projects_module.activities

import global.ibuild.modules.projects_module.ProjectUtils

internal class MilestoneDetailDeleteAction(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		// The !! throws when no milestone is loaded.
		ProjectUtils.deleteMilestone(
			activity.milestone!!,
			activity,
			MilestoneDetailDeleteShowProgress(activity),
			MilestoneDetailDeleteDismissProgress(activity),
			MilestoneDetailDeleteFinish(activity),
		)
	}
}
