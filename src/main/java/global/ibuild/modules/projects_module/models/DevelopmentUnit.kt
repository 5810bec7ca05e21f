/*
 * Parses one development unit from JSON, reading its ID, block and unit-type IDs, dates as plain
 * strings, completion percentage and status. Every read sits inside one try block, so a failing
 * field is logged and a partly filled unit is still returned instead of an exception reaching the
 * caller.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.io.Serializable

import org.json.JSONObject

class DevelopmentUnit private constructor() : Serializable
{
    var id: ID.DevelopmentUnit? = null
    var name: String? = null
    var created_at: String? = null
    var updated_at: String? = null
    var blockId: ID.DevelopmentBlock? = null
    var unit_type_id: ID.DevelopmentUnitType? = null

    var description: String? = null
    // Non-null with a 0.0 default, so it keeps 0.0 whenever parsing stops before the
    // "percent_complete" read.
    var percentComplete: Double = 0.0
    var status: String? = null
    var targetCompletionDate : String? = null


    var assignedStaff: List<Any>? = null

    companion object {
        fun fromJson(json: JSONObject): DevelopmentUnit
        {
            val unit = DevelopmentUnit()
            // Fields are set in order. If, for example, the "block_id" read throws, the ID, name,
            // dates and unit type are already set, while percentComplete and status keep their
            // defaults.
            try {
                unit.id = ID.DevelopmentUnit.wrap(Utils.getLong(json, "id"))
                unit.name = Utils.getString(json, "name")
                unit.created_at = Utils.getString(json, "created_at")
                unit.updated_at = Utils.getString(json, "updated_at")
                unit.targetCompletionDate = Utils.getString(json, "target_completion_date")
                unit.unit_type_id = ID.DevelopmentUnitType.wrap(Utils.getLong(json, "unit_type_id"))
                unit.blockId = ID.DevelopmentBlock.wrap(Utils.getLong(json, "block_id"))
                unit.percentComplete = Utils.getDouble(json, "percent_complete")
                unit.status = Utils.getString(json, "status")
            } catch (e: Exception) {
                // Logs under the "DevelopmentUnit" tag and does not rethrow, so callers cannot
                // tell a partial unit from a complete one.
                Utils.LogE("DevelopmentUnit", e.localizedMessage)
            }
            return unit
        }
    }
}
