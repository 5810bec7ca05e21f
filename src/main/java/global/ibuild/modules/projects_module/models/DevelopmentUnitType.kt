/*
 * Parses a unit type from JSON, covering its owning development, its block type, its style, its
 * area in two forms, its unit count, its room counts and its creation time. A null JSON object
 * gives null. Unlike the block and unit models, which keep timestamps as text, this model reads
 * its creation time into a Date through Utils.getDate.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.util.Date

import org.json.JSONObject

class DevelopmentUnitType private constructor() {
    var id: ID.DevelopmentUnitType? = null
    var name: String? = null
    var description: String? = null

    var development_id: ID.Development? = null
    var blockTypeId: ID.DevelopmentBlockType? = null
    var unitStyle: String? = null
    /**
     * Read from "area_square_metres", separately from area, which is paired with the unit string
     * in areaUom.
     */
    var areaSqM: Double? = null
    var area: Double? = null
    /**
     * Unit-of-measure text for area, read from "area_uom".
     */
    var areaUom: String? = null
    var numberOfUnits : Int? = null
    var bathrooms : Int? = null
    var bedrooms : Int? = null
    var createdAt : Date? = null
    companion object {
        fun fromJson(json: JSONObject?): DevelopmentUnitType?
        {
            json ?: return null
            val unit = DevelopmentUnitType()
            unit.id = ID.DevelopmentUnitType.wrap(Utils.getLong(json, "id"))
            unit.development_id = ID.Development.wrap(Utils.getLong(json, "development_id"))
            unit.blockTypeId = ID.DevelopmentBlockType.wrap(Utils.getLong(json, "block_type_id"))
            unit.name = Utils.getString(json, "name")
            unit.description = Utils.getString(json, "description")
            unit.unitStyle = Utils.getString(json, "unit_style")
            unit.areaSqM = Utils.getDouble(json, "area_square_metres")
            unit.area = Utils.getDouble(json, "area")
            unit.areaUom = Utils.getString(json, "area_uom")
            unit.numberOfUnits = Utils.getInteger(json, "number_of_units")
            // Room counts come from the "number_of_bathrooms" and "number_of_bedrooms" keys.
            unit.bathrooms = Utils.getInteger(json, "number_of_bathrooms")
            unit.bedrooms = Utils.getInteger(json, "number_of_bedrooms")
            unit.createdAt = Utils.getDate(json, "created_at")
            return unit
        }
    }
}
