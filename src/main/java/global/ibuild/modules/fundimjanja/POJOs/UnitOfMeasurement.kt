/*
 * Holds a unit of measurement (id, name, short name) and builds one from a JSON object, reading
 * each field through Utils and then passing the wrapped source object to initJson.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

data class UnitOfMeasurement(
    var id: ID.UOM? = null,

    var name: String? = null,

    var short_name: String? = null

): BaseModel() {
    companion object {
        fun fromJson(json: JSONObject): UnitOfMeasurement {
            val uom = UnitOfMeasurement()
            // The numeric id is read as a long and wrapped in the ID.UOM type before it is stored.
            uom.id = ID.UOM.wrap(Utils.getLong(json,"id"))
            uom.name = Utils.getString(json, "name")
            uom.short_name = Utils.getString(json, "short_name")
            uom.initJson(JSON(json))
            return uom
        }
    }
}
