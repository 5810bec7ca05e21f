/*
 * Parses a block type from JSON: its ID, name, description, floor count and the IDs of the unit
 * types it contains. A null JSON object gives null rather than an empty instance.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

class DevelopmentBlockType private constructor() {
    var id: ID.DevelopmentBlockType? = null
    var name: String? = null
    var description: String? = null
    /**
     * The 0 default is overwritten by the value fromJson reads.
     */
    var numberOfFloors : Int? = 0
    var unitTypeIds : MutableList<ID.DevelopmentUnitType>? = null
    companion object {
        fun fromJson(json: JSONObject?): DevelopmentBlockType?
        {
            json ?: return null
            val block = DevelopmentBlockType()
            block.id = ID.DevelopmentBlockType.wrap(Utils.getLong(json, "id"))
            block.name = Utils.getString(json, "name")
            block.description = Utils.getString(json, "description")
            block.numberOfFloors = Utils.getInteger(json, "number_of_floors")
            // Starts empty, so a type without "unit_type_ids" ends with an empty list rather than
            // null.
            block.unitTypeIds = ArrayList()
            val array: JSONArray? = Utils.getJSONArray(json, "unit_type_ids")
            if (array != null)
            {
                for (i in 0 until array.length())
                {
                    // org.json's getLong throws when an element cannot be read as a number, and
                    // that aborts the whole parse.
                    block.unitTypeIds?.add(ID.DevelopmentUnitType.wrap(array.getLong(i)))
                }
            }
            return block
        }
    }
}
