/*
 * Minimal DisplayableItem holding one title string, set and read through its accessors; unlike the
 * other models here, it does not extend AbstractModel.
 */
package global.ibuild.modules.projects_module.models;

import global.ibuild.modules.shared_files.models.DisplayableItem;

public class A_Menu_typeTwo_tag_Model implements DisplayableItem{

    private String titleName;

    public A_Menu_typeTwo_tag_Model() {
    }

    public A_Menu_typeTwo_tag_Model(String name, String age, String group_avatar_url, String group_name) {
    }

    public String getTitleName() {
        return titleName;
    }

    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }
}
