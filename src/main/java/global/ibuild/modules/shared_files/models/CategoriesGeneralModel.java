package global.ibuild.modules.shared_files.models;

/**
 * The titled header of a group of product categories, as the BOQ product search builds it.
 */
public class CategoriesGeneralModel implements DisplayableItem {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
