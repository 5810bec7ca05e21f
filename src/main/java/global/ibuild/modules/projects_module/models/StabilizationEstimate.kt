/*
 * Reads a stabilization estimate for a building from JSON, including its optional list of floor
 * plans, each parsed in turn through FloorPlan.fromJson.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

class StabilizationEstimate {

    var id: ID.StabilizationEstimate? = null
    var building_id: ID.Building? = null
    var description: String? = null
    var building_floor_plans: List<FloorPlan>? = null

    private constructor()

    companion object {
        fun fromJson(obj: JSONObject?): StabilizationEstimate {
            val result = StabilizationEstimate()
            result.id = ID.StabilizationEstimate.wrap(Utils.getLong(obj, "id"))
            result.building_id = ID.Building.wrap(Utils.getLong(obj, "building_id"))
            result.description = Utils.getString(obj, "description")
            // The key check separates absent from empty: without building_floor_plans the list
            // stays null, while an empty array yields an empty list. A null obj also leaves the
            // list null.
            if (obj != null && obj.has("building_floor_plans")) {
                result.building_floor_plans = Utils.getJSONArray(obj,
                        "building_floor_plans")
                        .asList()
                        .map { FloorPlan.fromJson(it) }
            }
            return result
        }
    }
}
