/*
 * Turns the attribute options in the Intent's "options" extra into product variants and appends
 * them to the form's variant list. Options are grouped by type, and each option is combined with
 * options of the other types. Each new combination becomes a variant through the form, and the
 * batch is then posted to the UI thread, which refreshes the adapter and hides progress.
 */
package global.ibuild.modules.main_files.forms.supplier_product_registration

import android.content.Intent
import android.util.Log
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.fundimjanja.POJOs.SkuAttributeOption
import global.ibuild.modules.main_files.custom_views.JSON
import org.json.JSONArray

internal class AddVariantsTask(private val form: ProductDetailsForm, private val resultData: Intent): Runnable {
    override fun run() {
        val listOfId = mutableListOf<String>()
        val data = JSONArray(resultData.getStringExtra("options"))
        val options = data.asList().map { SkuAttributeOption.fromJson(JSON(it)) }

        val optionTypes = options.groupBy { it.attribute_option_type_id }
        val all = mutableListOf<Any>()

        // Combines each option with options of the other attribute types; combinations are deduplicated by their joined ids
        options.forEachIndexed { index, option ->

            Log.e("ORIGINALS $index", form.productOption?.toString())
            // For a1 with types A{a1,a2} and B{b1}, this holds [b1]. Removing from it visits each
            // other type's options in list order, one per inner iteration.
            val current = options.filter { it.attribute_option_type_id != option.attribute_option_type_id }.toMutableList()
            optionTypes.filterKeys { it != option.attribute_option_type_id }.forEach { (k, u) ->
                u.forEach {
                    val selectedIndex = current.indexOfFirst { l -> l.attribute_option_type_id == k }

                    if (selectedIndex > -1){
                        val selected = current.removeAt(selectedIndex)
                        // Types other than this option's and the selected one's add only their
                        // first option, so with three or more types not every combination is
                        // produced.
                        val sample = options.filter { it.attribute_option_type_id != option.attribute_option_type_id && it.attribute_option_type_id != selected.attribute_option_type_id }.groupBy { it.attribute_option_type_id }.map { it.value.first() }.toMutableList()
                        sample.add(selected)
                        sample.add(option)
                        // Sorting by id makes a1+b1 and b1+a1 join to the same key, so the second
                        // is skipped as a duplicate.
                        sample.sortBy { o -> o.id }
                        val id = sample.joinToString { m -> m.id.toString() }
                        if (!listOfId.contains(id)) {
                            listOfId.add(id)
                            all.add(form.createVariant(index, sample))
                        }
                    }
                }

            }

            // With a single type the loop above adds nothing, so each option becomes a variant on
            // its own.
            if (optionTypes.size == 1){
                all.add(form.createVariant(index, listOf(option)))
            }

        }

        form.activity?.runOnUiThread {
            form.variantAdapter?.items?.addAll(all)
            form.variantAdapter?.notifyDataSetChanged()
            form.hideProgress()
        }
    }
}
