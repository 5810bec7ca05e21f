/*
 * Single-method callback that receives the RepairCategoryModel chosen by an item click.
 */
package global.ibuild.modules.projects_module.interfaces;

import global.ibuild.modules.projects_module.models.RepairCategoryModel;

public interface OnChooseListener {

    void onItemClick(RepairCategoryModel repairCategoryModel);

}
