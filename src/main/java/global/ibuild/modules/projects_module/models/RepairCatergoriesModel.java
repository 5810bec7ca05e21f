/*
 * Wraps a single RepairCategoryModel in a package-private field with a getter and setter.
 */
package global.ibuild.modules.projects_module.models;

public class RepairCatergoriesModel {

    RepairCategoryModel categories;

    public RepairCategoryModel getCategories() {
        return categories;
    }

    public void setCategories(RepairCategoryModel categories) {
        this.categories = categories;
    }

}
