/*
 * Builds a DevelopmentBlock from one JSON object through the companion factory, as the private
 * constructor allows no other way to create one. Typed ID fields are wrapped from longs, text and
 * counts are copied as read, attachments become Document objects, and nested units are parsed by
 * DevelopmentUnit.fromJson only when the caller asks for them. The cluster name is supplied by the
 * caller rather than read from the JSON. getPrimaryId exposes the block's own ID as a raw long for
 * AbstractModel.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.io.Serializable

import org.json.JSONObject

class DevelopmentBlock private constructor() : AbstractModel(), Serializable
{
    var id: ID.DevelopmentBlock? = null
    var referenceId: ID.DevelopmentBlock? = null
    var clusterName: String? = null
    var partitionId: ID.Partition? = null
    var name: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var block_type_id: ID.DevelopmentBlockType? = null
    var numberOfFloors: Int? = null
    var numberOfUnits: Int? = null
    var description: String? = null
    var percentageComplete: Int? = null
    var openCorrectiveActions: Int? = null
    var createdBy: ID.User? = null
    var updatedBy: ID.User? = null

    var documents:List<Document> = listOf()
    var units:List<DevelopmentUnit> = listOf()


    companion object {
        fun fromJson(json: JSONObject, clusterName: String? = null, includeUnits: Boolean = false): DevelopmentBlock
        {
            val item = DevelopmentBlock()
            item.id = ID.DevelopmentBlock.wrap(Utils.getLong(json, "id"))
            // Stays null when the caller omits the argument, because no JSON key feeds it.
            item.clusterName = clusterName
            item.referenceId = ID.DevelopmentBlock.wrap(Utils.getLong(json, "reference_id"))
            item.partitionId = ID.Partition.wrap(Utils.getLong(json, "partition_id"))
            item.name = Utils.getString(json, "name")
            item.createdAt = Utils.getString(json, "created_at")
            item.createdBy = ID.User.wrap(Utils.getLong(json, "created_by"))
            item.updatedAt = Utils.getString(json, "updated_at")
            item.block_type_id = ID.DevelopmentBlockType.wrap(Utils.getLong(json, "block_type_id"))
            item.updatedBy = ID.User.wrap(Utils.getLong(json, "updated_by"))
            // Reads the "percent_complete" key, whose name differs from the field's name.
            item.percentageComplete = Utils.getInteger(json, "percent_complete")
            item.openCorrectiveActions = Utils.getInteger(json, "open_corrective_actions")
            item.numberOfFloors = Utils.getInteger(json, "number_of_floors")
            item.numberOfUnits = Utils.getInteger(json, "number_of_units")
            // Attachments are read from the "attachments" array and converted by
            // Utils.getDocuments, so the JSON key does not match the field name.
            item.documents = Utils.getDocuments(Utils.getJSONArray(json, "attachments"))
            // With includeUnits false, units keeps its empty default list even when the JSON
            // carries a "units" array.
            if (includeUnits)
            {
                val rawToJsonArray = Utils.getJSONArray(json, "units")
                // Each element of the "units" array is parsed on its own by
                // DevelopmentUnit.fromJson, so the resulting list keeps the array's order.
                item.units = rawToJsonArray.asList().map { DevelopmentUnit.fromJson(it) }
            }
            return item
        }
    }

    // Returns null when id is null; otherwise it returns the long held by the wrapped ID.
    override fun getPrimaryId(): Long? = id?.`val`()
}
