/*
 * Holds one milestone draft tied to a creation stage and to a single project section or service.
 * payload() turns it into the JSON body for submission. That body combines fields inherited from
 * Milestones_Model (name, sort key, cost quantities, project and request IDs) with the optional
 * BOQ JSON.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.projects_module.models.Milestones_Model
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import java.util.Calendar

import org.json.JSONObject

class MilestoneCreationPojo(
    var creationStage: CreationStage,
    var projectSectionOrService: ProjectSectionOrService,
    var tempID: String?,
    var boqJson: JSONObject? = null
) : Milestones_Model() {
    enum class CreationStage {
        MaterialCost, LaborCost, Review
    }

    /**
     * Fields are filled inside a try block. Any exception goes to ExceptionHandler, and the object
     * is still returned with whatever fields were set before the failure.
     */
    fun payload(): JSONObject {
        return JSONObject().apply {
            try {
                put("name", milestoneName)
                put("description", "")
                put("sort_key", sortKey)
                put("material_cost", materialCostQuantity.quantity)
                put("labor_cost", laborCostQuantity.quantity)
                // True exactly when boqJson is present, and boq_data is added below only in that
                // case.
                put("materials_needed", boqJson != null)
                put("project_id", projectId.`val`())
                put("project_quotation_request_id", request_id.`val`())
                // Sends the ID as project_section_id if ID.ProjectSection recognises it as a
                // section ID. Any other ID is sent as project_service_id.
                if (ID.ProjectSection.isSectionId(projectSectionOrService.primaryID.`val`())) {
                    put("project_section_id", projectSectionOrService.primaryID.`val`())
                } else {
                    put("project_service_id", projectSectionOrService.primaryID.`val`())
                }
                boqJson?.let { put("boq_data",it) }
                // The start and end dates both take the current time in AppConfig's locale,
                // formatted by Utils.toMySqlDateString.
                val instance = Calendar.getInstance(AppConfig.locale())
                val now = Utils.toMySqlDateString(instance.time)
                put("expected_end_date", now)
                put("expected_start_date", now)
            } catch (e: Exception) {
                ExceptionHandler.handleAndContinue(e,
                    AppController.getAppContext(),
                    this@MilestoneCreationPojo,
                    this)
            }
        }
    }
}
