/*
 * Mutable data holder for one priced line: a name, a description, a Number amount and a featured
 * image URL, plus four typed ids that tie it to a quotation request, to a section or service, and
 * to a project section or service. Each value is set and read through a plain accessor, and
 * nothing here parses or checks input. AbstractModel and DisplayableItem see the record through
 * getPrimaryId, which exposes the value of its own id.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

public class A_Detailed_BOQ_Sections_Model extends AbstractModel implements DisplayableItem {

    /**
     * The record's own key and request_id are both ID.QuotationRequest, so the compiler will not
     * catch one being passed where the other was meant.
     */
    private ID.QuotationRequest id;
    private ID.QuotationRequest request_id;
    private ID.SectionOrService section_or_service_id;
    private ID.ProjectSectionOrService project_section_or_service_id;
    /**
     * Kept as the general Number type, so callers must not assume any particular subtype such as
     * Integer or Double when reading it.
     */
    private Number amount;
    private String name;
    private String description;
    private String featured_image_url;

    public A_Detailed_BOQ_Sections_Model(){

    }

    public A_Detailed_BOQ_Sections_Model(String id,
                          String tv_title,
                          String tv_desc,
                          String topicName,
                          String topicLink,
                          String tagLocation,
                          String seminar_price,
                          String adminId,
                          String adminAvatar,
                          String adminUsername,
                          String adminDisplayName,
                          String seminar_type,
                          String sendMsg,
                          String membersCount,
                          String isRequesting,
                          String isAuthorized,
                          String followersCount,
                          String spinesCount,
                          String imageUrl,
                          String isFollowedByUser) {

    }

    // Getters and Setters

    @Override
    public Long getPrimaryId() {
        // When id is unset this returns null without throwing; otherwise it returns id.val(),
        // which becomes the key AbstractModel and DisplayableItem work with.
        return (id == null ? null : id.val());
    }

    public ID.QuotationRequest getId() {
        return id;
    }

    public void setId(ID.QuotationRequest id) {
        this.id = id;
    }

    /**
     * The accessors use camelCase names while the fields use snake_case; for example, request_id
     * is reached through getRequestId and setRequestId.
     */
    public ID.QuotationRequest getRequestId() {
        return request_id;
    }

    public void setRequestId(ID.QuotationRequest request_id) {
        this.request_id = request_id;
    }

    public ID.SectionOrService getSectionOrServiceId() {
        return section_or_service_id;
    }

    public void setSectionOrServiceId(ID.SectionOrService section_or_service_id) {
        this.section_or_service_id = section_or_service_id;
    }

    public ID.ProjectSectionOrService getProjectSectionOrServiceId() {
        return project_section_or_service_id;
    }

    public void setProjectSectionOrServiceId(ID.ProjectSectionOrService project_section_or_service_id) {
        this.project_section_or_service_id = project_section_or_service_id;
    }

    public Number getAmount() {
        return amount;
    }

    public void setAmount(Number amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFeatured_image_url() {
        return featured_image_url;
    }

    public void setFeatured_image_url(String featured_image_url) {
        this.featured_image_url = featured_image_url;
    }
}
