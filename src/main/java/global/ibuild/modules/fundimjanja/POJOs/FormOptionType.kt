/*
 * Turns a SKU attribute option type into a multi-check expandable group, titled by its
 * description.
 */
package global.ibuild.modules.fundimjanja.POJOs

import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup

class FormOptionType(attibuteOptionType: SkuAttibuteOptionType) :
		MultiCheckExpandableGroup(
				attibuteOptionType.attribute_option_type_description,
				attibuteOptionType.sku_attribute_options?.map { FormAttributeOption.fromJson(it.raw!!) }) {
	var attibuteOptionType: SkuAttibuteOptionType = attibuteOptionType
}
