package global.ibuild.modules.main_files.forms.supplier_product_registration

/**
 * Redraws the attribute rows of the form that the handler filled, once the attributes list has
 * had time to lay out; a form whose view is gone by then is left alone.
 */
internal class AttributesRefreshTask(private val handler: ProductOptionsLoadedHandler) : Runnable {
    override fun run() {
        if (handler.form.view == null) return
        handler.form.skuAttributeOptionTypesAdapter?.notifyDataSetChanged()
    }
}
