/*
 * Holds one SKU attribute option type (a described type with its list of SkuAttributeOption
 * values), parsed from JSON by fromJson and written back by toUpdatedJson. fromJson reads the
 * scalar fields, builds each option through SkuAttributeOption.fromJson, and moves an "other"
 * option to the end of the list. toUpdatedJson writes each option's raw JSON, so how an option
 * serializes depends on SkuAttributeOption.raw.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import org.json.JSONArray

/**
 * Sku Attribute Option Type
 */
data class SkuAttibuteOptionType (

    var attribute_option_type_description: String? = null,

    var core_attribute_type_id: Int? = null,

    var id: Long? = null,

    var product_options_id: ID.ProductOption? = null,

    var sku_attribute_options: MutableList<SkuAttributeOption>? = null,

): BaseModel(), Serializable{
    /**
     * Prints the description and then the list, whose items print through
     * SkuAttributeOption.toString.
     */
    override fun toString(): String {
        return "${attribute_option_type_description} - ${sku_attribute_options}"
    }

    companion object{
        fun fromJson(json: JSON): SkuAttibuteOptionType{
            val o = SkuAttibuteOptionType()
            o.id = Utils.getLong(json, "id")
            o.product_options_id = ID.ProductOption.wrap(Utils.getLong(json, "product_options_id"))
            // When a "pivot" object is present, its product_options_id replaces the top-level
            // value read on the line above.
            if(json.has("pivot")) {
                o.product_options_id = ID.ProductOption.wrap(Utils.getLong(json.getJSONObject("pivot"), "product_options_id"))
            }
            o.core_attribute_type_id = Utils.getInteger(json, "core_attribute_type_id")
            o.attribute_option_type_description = Utils.getString(json, "attribute_option_type_description")
            if(json.has("sku_attribute_options")) {
                val options_array = Utils.getJSONArray(json, "sku_attribute_options")
                // A missing array leaves the list null, so the reorder below does nothing.
                o.sku_attribute_options = options_array?.asList()?.map { SkuAttributeOption.fromJson(JSON(it)) }?.toMutableList()

                // move the "other" option to the end of the list
                var index = o.sku_attribute_options?.indexOfFirst {
                    "other".equals(it.core_attribute_description, true)
                }
                // The match is case-insensitive, and only the first match is moved; [Other, Red,
                // Blue] becomes [Red, Blue, Other]. The index is -1 when nothing matches and null
                // when the list is null, and both cases skip the move.
                if(index?:-1 > -1) {
                    o.sku_attribute_options?.add(o.sku_attribute_options?.removeAt(index!!)!!)
                }
            }
            // Runs after every field is set, so BaseModel gets the full source JSON.
            o.initJson(json)

            return o
        }

    }

    /**
     * The array is always written, even empty, when the option list is null.
     */
    fun toUpdatedJson(): JSON {
        val json = JSON()
        json.put("id", this.id)
        json.put("product_options_id", this.product_options_id?.`val`())
        json.put("core_attribute_type_id", this.core_attribute_type_id)
        json.put("attribute_option_type_description", this.attribute_option_type_description)

        val arr = JSONArray()
        sku_attribute_options?.forEach {
            // An option parsed from non-empty JSON gives back that JSON as it was parsed, not JSON
            // rebuilt from its current fields.
            arr.put(it.raw)
        }
        json.put("sku_attribute_options", arr)
        return json
    }

    /**
     * Compares the same five fields as the data class would, and compares the lists element by
     * element with SkuAttributeOption.equals.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is SkuAttibuteOptionType) return false

        return (this.attribute_option_type_description == other.attribute_option_type_description) &&
            (this.core_attribute_type_id == other.core_attribute_type_id) &&
            (this.id == other.id) &&
            (this.product_options_id == other.product_options_id) &&
            (this.sku_attribute_options == other.sku_attribute_options)

    }

    /**
     * Uses the same fields as equals, with 0 for nulls, so equal objects hash alike.
     */
    override fun hashCode(): Int {
        var result = attribute_option_type_description?.hashCode()?:0
        result = (result * 31) + (core_attribute_type_id?.hashCode()?:0)
        result = (result * 31) + (id?.hashCode()?:0)
        result = (result * 31) + (product_options_id?.hashCode()?:0)
        result = (result * 31) + (sku_attribute_options?.hashCode()?:0)

        return result
    }

}
