/*
 * Turns one JSON object describing a project unit into a ProjectUnit: its ids, room and floor
 * counts, an optional area with its unit and an optional list of nested buildings. The private
 * constructor leaves fromJson as the only way to build one, so every field starts null and is
 * filled only from its matching key. The counts come from the number_of_* keys but are stored as
 * Doubles.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.PhysicalQuantity
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

class ProjectUnit {
    var id: Long? = null
    var bedrooms: Double? = null
    var rooms: Double? = null
    var floors: Double? = null
    var bathrooms: Double? = null
    var units_per_floor: Double? = null
    var description: String? = null
    var area: PhysicalQuantity? = null
    var building_id: ID.Building? = null
    var project_id: ID.Project? = null
    var name:String? = null
    var buildings: List<Building>? = null

    private constructor()

    companion object {
        // obj may be null; the has check that guards buildings tests for null first, so a null obj
        // leaves buildings null.
        fun fromJson(obj: JSONObject?): ProjectUnit {
            val result = ProjectUnit()
            result.id = Utils.getLong(obj, "id")
            result.building_id = ID.Building.wrap(Utils.getLong(obj, "building_id"))
            result.project_id = ID.Project.wrap(Utils.getLong(obj, "project_id"))
            result.description = Utils.getString(obj, "description")
            result.rooms = Utils.getDouble(obj, "number_of_rooms")
            result.bedrooms = Utils.getDouble(obj, "number_of_bedrooms")
            result.floors = Utils.getDouble(obj, "number_of_floors")
            result.bathrooms = Utils.getDouble(obj, "number_of_bathrooms")
            result.units_per_floor = Utils.getDouble(obj, "number_of_units_per_floor")
            val area = Utils.getBigDecimal(obj, "area")
            val uom = Utils.getString(obj, "area_uom")
            // An area is kept only when a number is present, and a missing area_uom then falls
            // back to MTK, so area 120 with no unit gives PhysicalQuantity(120, MTK).
            if (area != null) {
                result.area = PhysicalQuantity(area, uom ?: "MTK")
            }
            if (obj != null && obj.has("buildings")) {
                result.buildings = Utils.getJSONArray(obj, "buildings")
                        .asList()
                        .map { Building.fromJson(it) }
            }
            return result
        }
    }
}
