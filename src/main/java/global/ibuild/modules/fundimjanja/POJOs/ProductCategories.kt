/*
 * Builds a category record from a JSON object: fromJson copies the name, type, icon and id fields,
 * turns each entry of an optional product_options array into a ProductOption, and passes the
 * source object to BaseModel's initJson.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

/**
 * Categories
 */
data class ProductCategories(

    // category_name
    var category_name: String? = null,

    // child_category_id
    var child_category_id: Long? = null,

    // child_category_name
    var child_category_name: String? = null,

    // child_category_type
    var child_category_type: String? = null,

    // selected_icon
    var selected_icon: String? = null,

    // not_selected_icon
    var not_selected_icon: String? = null,

    // id
    var id: Long? = null,

    // product_options
    var product_options: List<ProductOption>? = null

): BaseModel() {

    /**
     * fromJson starts from the default constructor, where every field is null, and fills each one
     * in place through apply.
     */
    companion object {

        /**
         * Creates a new instance of this class from json
         */
        fun fromJson(json: JSONObject): ProductCategories {

            // Instantiate the class
            val categories = ProductCategories()

            // Set the parameters
            categories.apply {
                category_name = Utils.getString(json, "category_name")
                child_category_name = Utils.getString(json, "child_category_name")
                child_category_type = Utils.getString(json, "child_category_type")
                selected_icon = Utils.getString(json, "selected_icon")
                not_selected_icon = Utils.getString(json, "not_selected_icon")
                child_category_id = Utils.getLong(json, "child_category_id")
                id = Utils.getLong(json, "id")

                // When the key is absent, or the array lookup yields null, product_options stays
                // null rather than becoming an empty list, so callers must tell the two cases
                // apart.
                product_options = (if(json.has("product_options")) {
                    Utils.getJSONArray(json, "product_options")?.asList()
                } else null)?.map { ProductOption.fromJson(JSON(it)) }

                // Set raw json
                initJson(JSON(json))
            }

            // Return the categories
            return categories
        }
    }
}
