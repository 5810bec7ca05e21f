/*
 * Holds one service attached to a project, built from a JSON object by fromJson and exposed
 * through the ProjectSectionOrService interface so it can be handled the same way as
 * ProjectSection. Only fromJson can fill localized_name, service_id and featured_image_link_color,
 * because their setters are private. The interface methods read those fields back: getDisplayName
 * uses the localized name, and the two ID getters return the service id and this entry's own id.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.main_files.forms.milestone_creation.ProjectSectionOrService;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class ProjectService implements Serializable, ProjectSectionOrService {

    private String name;

    private String localized_name ;

    /**
     * The service this row refers to, as opposed to id, which identifies this project's own entry
     * for it.
     */
    private ID.Service service_id;

    private ID.Project project_id;

    private ID.ProjectService id;

    private String featured_image_link;
    private String featured_image_link_color;

    /**
     * Returns service_id rather than id, so callers working through the interface get the service
     * itself and not this project's entry for it.
     */
    @Override
    public ID.SectionOrService getSectionOrServiceId() {
        return service_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalized_name() {
        return localized_name;
    }

    @Override
    public String getFeatured_image_link() {
        return featured_image_link;
    }

    public void setFeatured_image_link(String featured_image_link) {
        this.featured_image_link = featured_image_link;
    }

    public String getFeatured_image_link_color() {
        return featured_image_link_color;
    }

    private void setFeatured_image_link_color(String featured_image_link_color) {
        this.featured_image_link_color = featured_image_link_color;
    }

    private void setLocalized_name(String localized_name) {
        this.localized_name = localized_name;
    }

    public ID.Service getService_id() {
        return service_id;
    }

    private void setService_id(ID.Service service_id) {
        this.service_id = service_id;
    }

    public ID.Project getProject_id() {
        return project_id;
    }

    public void setProject_id(ID.Project project_id) {
        this.project_id = project_id;
    }

    public ID.ProjectService getId() {
        return id;
    }

    public void setId(ID.ProjectService id) {
        this.id = id;
    }

    /**
     * Reads each field by its JSON key through the Utils helpers. Whatever a helper returns for an
     * absent key is stored as is; no field is checked or defaulted here.
     */
    public static ProjectService fromJson(JSONObject json) {
        ProjectService service = new ProjectService();
        service.setId(Utils.getProjectServiceID(json, "id"));
        service.setProject_id(Utils.getProjectID(json, "project_id"));
        service.setName(Utils.getString(json, "name"));
        service.setLocalized_name(Utils.getString(json, "localized_name"));
        service.setService_id(Utils.getServiceID(json, "service_id"));
        service.setFeatured_image_link(Utils.getString(json, "featured_image_link"));
        service.setFeatured_image_link_color(Utils.getString(json, "featured_image_link_color"));
        return service;
    }

    /**
     * Uses localized_name only, so name is never a fallback even when the localized value is
     * missing.
     */
    @Override
    public String getDisplayName() {
        return getLocalized_name();
    }

    @Override
    public ID.ProjectSectionOrService getPrimaryID() {
        return getId();
    }
}
