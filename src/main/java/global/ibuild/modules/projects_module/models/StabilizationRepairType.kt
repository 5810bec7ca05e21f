/*
 * Builds a repair type's id, name and icon strings from a JSON object. Because the constructor is
 * private, the companion fromJson is the only way to create an instance.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject

class StabilizationRepairType private constructor() {
    var id: ID.StabilizationRepairType? = null
    var name: String? = null
    var icon: String? = null
    var detailed_schematic_icon: String? = null

    var raw: JSONObject? = null

    companion object {
        /**
         * Unlike StabilizationRepair.fromJson there is no null check here; obj, even when null, is
         * passed straight to the Utils getters and stored as raw.
         */
        fun fromJson(obj: JSONObject?): StabilizationRepairType {
            val type = StabilizationRepairType()
            type.id = ID.StabilizationRepairType.wrap(Utils.getLong(obj, "id"))
            type.name = Utils.getString(obj, "name")
            type.icon = Utils.getString(obj, "icon")
            type.detailed_schematic_icon = Utils.getString(obj, "detailed_schematic_icon")

            type.raw = obj

            return type
        }
    }
}
