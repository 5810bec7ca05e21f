/*
 * Handles a tap on a variant row by offering to remove the variant or open it for editing. The
 * tapped item must be a ProductOption, or the cast throws.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.fundimjanja.POJOs.ProductOption
import global.ibuild.modules.main_files.forms.MultiBottomSpinner
import global.ibuild.modules.projects_module.activities.FragmentHolderActivity

internal class VariantClickAction(private val form: ProductDetailsForm): (Any, Int) -> Unit {

    override fun invoke(v: Any, i: Int) {
        val mOption = v as ProductOption
        MultiBottomSpinner.newInstance(mutableListOf(
                GridSelection(title = form.getString(R.string.remove_variant), value = 0),
                GridSelection(title = form.getString(R.string.edit_variant), value = 1)),
                message = form.getString(R.string.what_do_you_want_to_do_)
        ) {


            // Only a first selection with value 0 removes the variant; any other result, including
            // an empty selection, goes to editing.
            if (it.isNotEmpty() && it.first().value == 0){
                // Removal uses the position captured when the row was tapped.
                form.variantAdapter?.items?.removeAt(i)
                form.variantAdapter?.notifyItemRemoved(i)

            }else{
                val extras = mapOf(
                        ExtrasTag.loadType.name to R.id.edit_variant,
                        ExtrasTag.product_options.name to v)
                // The variant is passed under the product_options extra, and the result comes back
                // with REQUEST_CODE_EDIT_VARIANTS.
                form.goTo(FragmentHolderActivity::class.java, true, extras, form.REQUEST_CODE_EDIT_VARIANTS)
            }


        }.show(form.childFragmentManager, "ops")
    }
}
