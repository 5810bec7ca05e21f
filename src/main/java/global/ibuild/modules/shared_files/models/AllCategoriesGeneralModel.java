package global.ibuild.modules.shared_files.models;

import java.util.ArrayList;

/**
 * A titled category with its entries, one expandable row of the all-categories list.
 */
public class AllCategoriesGeneralModel implements DisplayableItem {

    private String title;
    private ArrayList<A_FAQs> categories = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<A_FAQs> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<A_FAQs> categories) {
        this.categories = categories;
    }
}
