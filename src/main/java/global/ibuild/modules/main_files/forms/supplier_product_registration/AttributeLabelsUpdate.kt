/*
 * For a variant or an existing SKU, copies the first option description of each populated
 * attribute type into that type's input row in the attributes list.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.Adapters.SkuAttributeOptionTypesAdapter

internal class AttributeLabelsUpdate(private val form: ProductDetailsForm): Runnable {
    override fun run() {
        if (form.isVariant || form.sku != null) {
            form.productOption?.let { productOption ->
                productOption.sku_attribute_option_types?.filter { type -> type.sku_attribute_options?.isNotEmpty() == true }?.let {
                    for (type in it) {
                        // Types are matched to adapter rows by id; a type that is not found, or a
                        // null adapter, is skipped.
                        val index = form.skuAttributeOptionTypesAdapter?.optionTypes?.indexOfFirst { d -> d.id == type.id }
                        if (index != null && index > -1){
                            // Rows with no bound view holder, or with another holder type, are
                            // left unchanged; requireView throws if the form has no view.
                            val selectableVH = (form.requireView().findViewById<IbuildRecyclerView>(R.id.attributesRecycler)).findViewHolderForAdapterPosition(index) as? SkuAttributeOptionTypesAdapter.SelectableViewHolder
                            selectableVH?.apply {
                                inputField?.setText(type.sku_attribute_options?.first()?.core_attribute_description)
                            }
                        }
                    }
                }
            }

        }
    }
}
