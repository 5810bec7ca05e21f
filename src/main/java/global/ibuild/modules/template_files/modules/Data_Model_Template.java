package global.ibuild.modules.template_files.modules;

import global.ibuild.modules.shared_files.models.DisplayableItem;

/**
 * Row model of the list templates: the string resource its status text shows, or null for none.
 */
public class Data_Model_Template implements DisplayableItem {
    private Integer item;

    public Data_Model_Template(Integer item) {
        this.item = item;
    }

    public Integer getItem() {
        return item;
    }
}
