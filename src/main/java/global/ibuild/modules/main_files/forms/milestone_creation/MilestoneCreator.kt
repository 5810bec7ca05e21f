/*
 * Lets a form host receive new and changed milestone drafts and the quotation request they belong
 * to.
 */
package global.ibuild.modules.main_files.forms.milestone_creation

import global.ibuild.modules.projects_module.models.ProjectQuotationRequestModel

interface MilestoneCreator {
    fun addPojo(pojo: MilestoneCreationPojo)
    fun updatePojo(pojo: MilestoneCreationPojo)
    fun setQuotationRequest(quotationRequest: ProjectQuotationRequestModel)
}
