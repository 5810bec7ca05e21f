/*
 * Reports a completed milestone approval by showing the localized success string as a toast.
 */
package global.ibuild.modules.projects_module.activities

import global.ibuild.R
import global.ibuild.modules.shared_files.Utils

internal class MilestoneDetailApproveSuccess(private val activity: MilestoneDetailActivity) : () -> Unit {
	override fun invoke() {
		Utils.toast(activity, activity.getString(R.string.success))
	}
}
