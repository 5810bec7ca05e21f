/*
 * Matches option types whose id equals the given type's id; with a null type it compares against a
 * null id.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import global.ibuild.modules.fundimjanja.POJOs.SkuAttibuteOptionType

internal class SameOptionTypePredicate(private val type: SkuAttibuteOptionType?) : (SkuAttibuteOptionType) -> Boolean {
    override fun invoke(o: SkuAttibuteOptionType) = o.id == type?.id
}
