package global.ibuild.modules.support_modules.chats

import global.ibuild.modules.jobs_module.models.Jobs_Model
import global.ibuild.modules.projects_module.models.Projects_Model

/**
 * A screen that lists jobs or projects to pick one (to attach to a chat) rather than to open it.
 * The list adapters hand a tapped row to it when their context implements it.
 */
interface ItemPicker {
    fun onJobSelected(job: Jobs_Model)
    fun onProjectSelected(project: Projects_Model)
}
