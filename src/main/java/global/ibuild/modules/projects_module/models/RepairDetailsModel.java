/*
 * Records the choices made for a repair: category, sub-categories, question answers and notes,
 * tied to a project and a wizard option. Instances come either from a full JSON record via
 * fromJson, or from a ProjectService via fromProjectService, which fills only the category.
 * getIcon turns the chosen category name into a drawable resource. That is why the category is the
 * one field that both builders set.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.R;
import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.Utils;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairDetailsModel extends AbstractModel implements DisplayableItem {
    @Override
    public Long getPrimaryId() {
        // The primary key is the repair-details ID, which fromJson takes from the "wizard_id" key.
        return id.val();
    }


    private ID.RepairDetails id;
    private ID.Project projectId;
    private ID.Wizard wizardId;

    /**
     * Selections are stored as the chosen text, not as IDs, so getIcon has to match on words.
     */
    private String firstQuestionSelected, categorySelection, subCategorySelection,
            secondQuestionSelection, secondSubCategorySelection, notes;

    public ID.RepairDetails getId() {
        return id;
    }

    public void setId(ID.RepairDetails id) {
        this.id = id;
    }

    public ID.Project getProjectId() {
        return projectId;
    }

    public void setProjectId(ID.Project projectId) {
        this.projectId = projectId;
    }

    public ID.Wizard getWizardId() {
        return wizardId;
    }

    public void setWizardId(ID.Wizard wizardId) {
        this.wizardId = wizardId;
    }

    public String getFirstQuestionSelected() {
        return firstQuestionSelected;
    }

    public void setFirstQuestionSelected(String firstQuestionSelected) {
        this.firstQuestionSelected = firstQuestionSelected;
    }

    public String getCategorySelection() {
        return categorySelection;
    }

    public void setCategorySelection(String categorySelection) {
        this.categorySelection = categorySelection;
    }

    public String getSubCategorySelection() {
        return subCategorySelection;
    }

    public void setSubCategorySelection(String subCategorySelection) {
        this.subCategorySelection = subCategorySelection;
    }

    public String getSecondQuestionSelection() {
        return secondQuestionSelection;
    }

    public void setSecondQuestionSelection(String secondQuestionSelection) {
        this.secondQuestionSelection = secondQuestionSelection;
    }

    public String getSecondSubCategorySelection() {
        return secondSubCategorySelection;
    }

    public void setSecondSubCategorySelection(String secondSubCategorySelection) {
        this.secondSubCategorySelection = secondSubCategorySelection;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }


    /**
     * Maps the category text to an icon. The switch works on the lowercased value, so matching
     * ignores case: "Tile Work" becomes "tile work" and returns R.drawable.tile.
     */
    public int getIcon() {
        switch (categorySelection.toLowerCase()) {
            case "solar":
                return R.drawable.solar_panel;

            case "bio-digester":
                return R.drawable.biogas_icon;

            case "tile work":
                return R.drawable.tile;

            case "demolition":
                return R.drawable.demolition;

            case "steel works":
                return R.drawable.steel_works;

            case "plumbing":
                return R.drawable.water_tap;

            case "masonry":
                return R.drawable.trowel;


            case "glass fixing":
                return R.drawable.window;

            case "security":
                return R.drawable.security_installations;

            case "carpentry":
                return R.drawable.saw;

            // Landscaping and gardening fall through to the same shovels icon.
            case "landscaping":
            case "gardening":
                return R.drawable.shovels;

            // Casual laborer and foreman share the laborers icon.
            case "casual laborer":
            case "foreman":
                return R.drawable.laborers;

            case "electrical":
                return R.drawable.electricals;

            case "painting":
                return R.drawable.paint_brushes;

            case "welding":
                return R.drawable.welding;


        }

        // Reached for any category not listed above, e.g. "roofing" returns this default project
        // icon.
        return R.drawable.ic_projects_normal;
    }

    public static RepairDetailsModel fromJson(JSONObject in) throws JSONException {

        RepairDetailsModel repair = new RepairDetailsModel();
        // The model's own id is read from "wizard_id", while the wizard id comes from
        // "wizard_option_id"; the two lookups must not be swapped.
        repair.setId(ID.RepairDetails.wrap(Utils.getLong(in, "wizard_id")));
        repair.setProjectId(ID.Project.wrap(Utils.getLong(in, "project_id")));
        repair.setWizardId(ID.Wizard.wrap(Utils.getLong(in, "wizard_option_id")));
        repair.setFirstQuestionSelected(Utils.getString(in, "first_question_selection"));
        repair.setCategorySelection(Utils.getString(in, "category_selection"));
        repair.setSubCategorySelection(Utils.getString(in, "sub_category_selection"));
        repair.setSecondQuestionSelection(Utils.getString(in, "second_question_selection"));
        repair.setSecondSubCategorySelection(Utils.getString(in, "second_sub_category_selection"));
        repair.setNotes(Utils.getString(in, "notes"));
        return repair;
    }

    /**
     * Copies only the service's localized name into the category, so getIcon works, but the id,
     * project, wizard and other selections stay null.
     */
    public static RepairDetailsModel fromProjectService(ProjectService in) {
        RepairDetailsModel repair = new RepairDetailsModel();
        repair.setCategorySelection(in.getLocalized_name());
        return repair;
    }
}
