/*
 * Acts as a callback that takes a loaded ProductOption and passes its SKU attribute option types
 * to the form's adapter list and to the form's optionTypes. It then refreshes the adapter and
 * schedules an AttributesRefreshTask on the attributes recycler 1500 ms later.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import global.ibuild.R
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.modules.fundimjanja.POJOs.ProductOption

class ProductOptionsLoadedHandler(internal val form : ProductDetailsForm) : (ProductOption) -> Unit {

    override fun invoke(product: ProductOption) {
        if (product.sku_attribute_option_types != null) {
            val list = product.sku_attribute_option_types!!.toMutableList()

            form.skuAttributeOptionTypesAdapter?.optionTypes?.addAll(list.toMutableList())
            form.optionTypes = list.toMutableList()
        }
        form.skuAttributeOptionTypesAdapter?.notifyDataSetChanged()

        // The form's view must exist when this runs, because the !! throws if it is null.
        val recycler = form.view!!.findViewById<IbuildRecyclerView>(R.id.attributesRecycler)
        recycler.postDelayed(AttributesRefreshTask(this), 1500)
    }

}
