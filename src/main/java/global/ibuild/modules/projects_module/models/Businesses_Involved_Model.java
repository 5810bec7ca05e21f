/*
 * A display model for one business taking part in a project. It holds the contractor's contact
 * details, rating values, skills, avatar and role in the project. It has no parsing of its own, so
 * callers fill it through the setters. It satisfies AbstractModel by using the contractor's
 * business id as its primary id.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

public class Businesses_Involved_Model extends AbstractModel implements DisplayableItem {
    private ID.Business contractorId;
    private String contractorName;
    private String contractorMobile;
    private String contractorEmail;
    /**
     * The rating and the number of raters are kept as strings exactly as set; nothing here parses
     * or validates them as numbers.
     */
    private String contractorRating;
    private String contractorRatersNumber;
    private String contractorSkills;
    private String contractorAvatar;
    private String roleInProject;

    @Override
    public Long getPrimaryId() {
        // Returns null while contractorId is unset. Because the key is the business id, the same
        // business listed under two roles yields the same primary id.
        return contractorId == null ? null : contractorId.val();
    }

    // Getters and Setters
    public ID.Business getContractorId() { return contractorId; }
    public void setContractorId(ID.Business contractorId) { this.contractorId = contractorId; }

    public String getContractorName() { return contractorName; }
    public void setContractorName(String contractorName) { this.contractorName = contractorName; }

    public String getContractorMobile() { return contractorMobile; }
    public void setContractorMobile(String contractorMobile) { this.contractorMobile = contractorMobile; }

    public String getContractorEmail() { return contractorEmail; }
    public void setContractorEmail(String contractorEmail) { this.contractorEmail = contractorEmail; }

    public String getContractorRating() { return contractorRating; }
    public void setContractorRating(String contractorRating) { this.contractorRating = contractorRating; }

    public String getContractorRatersNumber() { return contractorRatersNumber; }
    public void setContractorRatersNumber(String contractorRatersNumber) { this.contractorRatersNumber = contractorRatersNumber; }

    public String getContractorSkills() { return contractorSkills; }
    public void setContractorSkills(String contractorSkills) { this.contractorSkills = contractorSkills; }

    public String getContractorAvatar() { return contractorAvatar; }
    public void setContractorAvatar(String contractorAvatar) { this.contractorAvatar = contractorAvatar; }

    public String getRoleInProject() { return roleInProject; }
    public void setRoleInProject(String roleInProject) { this.roleInProject = roleInProject; }
}
