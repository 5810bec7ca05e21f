package global.ibuild.modules.supplies_module.models;

import global.ibuild.modules.shared_files.ID;

/**
 * A product line of a milestone's bill of quantities, identified by its product option.
 */
public class GlobalProduct_Model2 extends AbstractGlobalProduct<ID.ProductOption> {
}
