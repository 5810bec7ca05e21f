/*
 * Holds one attribute chosen for a SKU, read from server JSON by fromJson and sent back through
 * toUploadJson. The class is open, so it can be subclassed.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import org.json.JSONObject

/**
 * Sku Attribute
 */
open class SkuAttribute (

    var sku_id: Long? = null,

    var attribute_option_type_id: Long? = null,

    var attribute_description: String? = null,

    var attribute_option_id: Long? = null,

    var id: Long? = null,

): BaseModel(), Serializable{

    companion object{

        /**
         * Every field is read by key, and the JSON is then passed to initJson.
         */
        fun fromJson(json: JSON): SkuAttribute{
            val obj = SkuAttribute()
            obj.id = Utils.getLong(json, "id")
            obj.attribute_option_type_id = Utils.getLong(json, "attribute_option_type_id")
            obj.sku_id = Utils.getLong(json, "sku_id")
            obj.attribute_option_id = Utils.getLong(json, "attribute_option_id")
            obj.attribute_description = Utils.getString(json, "attribute_description")

            obj.initJson(json)

            return obj
        }

    }

    /**
     * Leaves out id and sku_id. A null field puts no key, because org.json's put with a null value
     * removes the key.
     */
    fun toUploadJson(): JSONObject {
        val json = JSONObject()
        json.put("attribute_option_type_id", attribute_option_type_id)
        json.put("attribute_option_id", attribute_option_id)
        json.put("attribute_description", attribute_description)
        return json
    }

}
