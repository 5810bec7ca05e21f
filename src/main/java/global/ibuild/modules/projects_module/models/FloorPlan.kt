/*
 * Parses a floor plan from JSON, keeping the full source text in raw, the plan's own IDs, its
 * creation time, an optional image and a list of stabilization repairs. A null JSON object gives
 * an empty FloorPlan rather than null, with repairs left as an empty list.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.fundimjanja.Commoners.forEach
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.io.Serializable
import java.util.Date

import org.json.JSONObject

class FloorPlan private constructor() : Serializable
{
    var id: ID.FloorPlan? = null
    var image_id: ID.Document? = null
    var building_id: ID.Building? = null
    var snapshot: String? = null
    var image: Image? = null


    var created_at: Date? = null
    // Starts empty and is only appended to, so a plan without "repairs" keeps an empty list.
    var repairs= mutableListOf<StabilizationRepair>()
    var raw: String? = null
    companion object {
        fun fromJson(obj: JSONObject?): FloorPlan {
            val plan = FloorPlan()
            obj ?: return plan
            // Stores the whole JSON text before any field is read.
            plan.raw = obj.toString()
            plan.id = ID.FloorPlan.wrap(Utils.getLong(obj, "id"))
            plan.created_at = Utils.getDate(obj, "created_at")
            plan.building_id = ID.Building.wrap(Utils.getLong(obj, "building_id"))
            plan.image_id = Utils.getDocumentID(obj, "image_id")
            val image = Utils.getJSONObject(obj, "image")
            // An Image is built only when an "image" object is present; otherwise image stays
            // null.
            if (image != null) {
                plan.image = Image(image)
            }
            if (obj.has("repairs")) {
                val array = Utils.getJSONArray(obj, "repairs")
                // Each entry is converted by StabilizationRepair.fromJson and added in array
                // order.
                array.forEach { plan.repairs.add(StabilizationRepair.fromJson(it)) }
            }
            return plan
        }
    }
}
