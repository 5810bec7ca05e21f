/*
 * Groups a list of current timesheet entries under a milestone ID and a title.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.libraries.AbstractModel;
import global.ibuild.modules.shared_files.ID;
import global.ibuild.modules.shared_files.models.DisplayableItem;

import java.util.ArrayList;

public class TimesheetsGeneralModel extends AbstractModel implements DisplayableItem {
    @Override
    public Long getPrimaryId() {
        // An unset ID gives a null primary id instead of an exception.
        if(id == null){return null;}
        return id.val();
    }

    private ID.Milestone id;
    private String title;
    private ArrayList<Current_Timesheet_Model> suggestions;

    public TimesheetsGeneralModel() {}

    public TimesheetsGeneralModel(String topMessage) {}


    public ID.Milestone getId() {
        return id;
    }

    public void setId(ID.Milestone id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }


    /**
     * getAds and setAds read and write the suggestions field, holding the caller's list by
     * reference.
     */
    public ArrayList<Current_Timesheet_Model> getAds() {
        return suggestions;
    }

    public void setAds(ArrayList<Current_Timesheet_Model> suggestions) {
        this.suggestions = suggestions;
    }

}
