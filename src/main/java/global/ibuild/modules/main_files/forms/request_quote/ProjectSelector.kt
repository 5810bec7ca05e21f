/*
 * Declares the callbacks through which a form page reports the chosen project, or the chosen
 * development with its project id and name.
 */
package global.ibuild.modules.main_files.forms.request_quote

import global.ibuild.modules.projects_module.models.Projects_Model
import global.ibuild.modules.shared_files.ID

interface ProjectSelector {
    fun onProjectSelected(
        projectsModel: Projects_Model?, createNewProject: Boolean
    )
    fun onDevelopmentSelected(
        developmentId: ID.Development?,
        projectId: ID.Project?,
        projectName: String?
    )
}
