/*
 * Holds one section attached to a project, built from a JSON object by fromJson and exposed
 * through the ProjectSectionOrService interface so it can be handled the same way as
 * ProjectService. Only fromJson can fill localized_name, section_id and featured_image_link_color,
 * because their setters are private. The interface methods read those fields back: getDisplayName
 * uses the localized name, and the two ID getters return the section id and this entry's own id.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.main_files.forms.milestone_creation.ProjectSectionOrService;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;

import java.io.Serializable;

import org.json.JSONObject;

public class ProjectSection implements Serializable, ProjectSectionOrService {

    private String name;

    private String localized_name ;

    /**
     * The section this row refers to, as opposed to id, which identifies this project's own entry
     * for it.
     */
    private ID.Section section_id;

    private ID.Project project_id;

    private ID.ProjectSection id;

    private String featured_image_link;
    private String featured_image_link_color;

    /**
     * Returns section_id rather than id, so callers working through the interface get the section
     * itself and not this project's entry for it.
     */
    @Override
    public ID.SectionOrService getSectionOrServiceId() {
        return section_id;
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

    public ID.Section getSection_id() {
        return section_id;
    }

    private void setSection_id(ID.Section section_id) {
        this.section_id = section_id;
    }

    public ID.Project getProject_id() {
        return project_id;
    }

    public void setProject_id(ID.Project project_id) {
        this.project_id = project_id;
    }

    public ID.ProjectSection getId() {
        return id;
    }

    public void setId(ID.ProjectSection id) {
        this.id = id;
    }

    /**
     * Reads each field by its JSON key through the Utils helpers. Whatever a helper returns for an
     * absent key is stored as is; no field is checked or defaulted here.
     */
    public static ProjectSection fromJson(JSONObject json) {
        ProjectSection section = new ProjectSection();
        section.setId(Utils.getProjectSectionID(json, "id"));
        section.setProject_id(Utils.getProjectID(json, "project_id"));
        section.setName(Utils.getString(json, "name"));
        section.setLocalized_name(Utils.getString(json, "localized_name"));
        section.setSection_id(Utils.getSectionID(json, "section_id"));
        section.setFeatured_image_link(Utils.getString(json, "featured_image_link"));
        section.setFeatured_image_link_color(Utils.getString(json, "featured_image_link_color"));
        return section;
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
