package global.ibuild.modules.supplies_module.models;

import global.ibuild.modules.shared_files.ID;

/**
 * A supplier-module product as the product catalogue and a section's bill of quantities list it;
 * a custom line the user typed has no id and carries a description.
 */
public class GlobalProduct_Model extends AbstractGlobalProduct<ID.SupplierModuleProduct> {
    private String description;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
