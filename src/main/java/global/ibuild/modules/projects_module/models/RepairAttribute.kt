/*
 * Builds a RepairAttribute from JSON. It reads the attribute's own fields and, when a pivot object
 * is present, the per-repair value stored on that pivot.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.enums.RepairInputType
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

class RepairAttribute {

    var id : ID.RepairAttribute? = null
    var input_type : RepairInputType? = null
    var fixed_amount : Double? = null
    var name : String? = null
    var stabilization_repair_type_id : ID.StabilizationRepairType? = null
    var uom : String? = null
    var description : String? = null
    /**
     * Starts at 0.0, so a parsed attribute without a pivot reports zero rather than null.
     */
    var value : Double? = 0.0

    private constructor()

    companion object {

        fun fromJson(obj: JSONObject?): RepairAttribute {
            val result = RepairAttribute()
            result.id = ID.RepairAttribute.wrap(Utils.getLong(obj, "id"))
            result.input_type = RepairInputType.get(Utils.getString(obj, "input_type"))
            result.fixed_amount = Utils.getDouble(obj, "fixed_amount")
            result.name = Utils.getString(obj, "name")
            result.stabilization_repair_type_id = ID.StabilizationRepairType.wrap(Utils.getLong(obj,
                    "stabilization_repair_type_id"))
            result.uom = Utils.getString(obj, "uom")
            // There are three outcomes for value: with no pivot key it keeps 0.0, a pivot whose
            // repair_type_attribute_value throws NumberFormatException gives null, and otherwise
            // whatever getDouble reads is stored.
            if (obj != null && obj.has("pivot")) {
                val pivot = Utils.getJSONObject(obj, "pivot")
                result.value = try {
                    Utils.getDouble(pivot, "repair_type_attribute_value")
                } catch (ex: NumberFormatException) {
                    null
                }
            }
            return result
        }
    }

}
