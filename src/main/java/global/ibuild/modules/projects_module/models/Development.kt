/*
 * Models a development, the top of a Development, Cluster and DevelopmentBlock tree parsed in one
 * pass from JSON. fromJson is the only creator because the constructor is private. It fills scalar
 * fields and typed IDs and optionally parses a thumbnail Document. It then builds the nested
 * lists: attachments through Utils.getDocuments, clusters through Cluster.fromJson (which in turn
 * parses blocks), and assigned staff through UserModel.fromJson. A JSONException from any nested
 * element propagates out and aborts the whole parse.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Development private constructor() : AbstractModel(), Serializable {
    var id: ID.Development? = null
    var referenceId: ID.Development? = null
    var partitionId: ID.Partition? = null
    var projectId: ID.Project? = null
    var businessId: ID.Business? = null
    var countryId: ID.Country? = null
    var createdBy: ID.User? = null
    var updatedBy: ID.User? = null
    var name: String? = null
    var description: String? = null
    var subsidyProgram: String? = null
    var physicalAddress: String? = null
    var thumbnail: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    var isDevelopment: Boolean? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var locationGeom: String? = null
    var boundaryGeom: String? = null
    var units: Int? = null
    var openQuoteRequests: Int? = null
    var pendingDeliveries: Int? = null
    var percentageComplete: Int? = null
    /**
     * Kept apart from thumbnail: thumbnail is a plain string field, while this holds a full
     * Document when the JSON provides one.
     */
    var thumbnailDocument: Document? = null
    var clusters: List<Cluster> = listOf()
    var documents: List<Document> = listOf()
    var assignedStaff: List<UserModel> = listOf()
    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    @Throws(JSONException::class)
    private fun getClusters(array: JSONArray?): List<Cluster> {
        return if (array == null || array.length() == 0) emptyList() else (0 until array.length()).map { i ->
            Cluster.fromJson(
                array.getJSONObject(i)
            )
        }
    }

    @Throws(JSONException::class)
    private fun getAssignedStaff(array: JSONArray?): List<UserModel> {
        return if (array == null || array.length() == 0) emptyList() else (0 until array.length()).map { i ->
            UserModel.fromJson(
                array.getJSONObject(i),
                false
            )
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Development {
            val development = Development()
            development.id = ID.Development.wrap(Utils.getLong(json, "id"))
            development.referenceId = ID.Development.wrap(Utils.getLong(json, "reference_id"))
            development.partitionId = ID.Partition.wrap(Utils.getLong(json, "partition_id"))
            development.projectId = ID.Project.wrap(Utils.getLong(json, "project_id"))
            development.name = Utils.getString(json, "name")
            development.createdAt = Utils.getString(json, "created_at")
            development.createdBy = ID.User.wrap(Utils.getLong(json, "created_by"))
            development.updatedAt = Utils.getString(json, "updated_at")
            development.updatedBy = ID.User.wrap(Utils.getLong(json, "updated_by"))
            development.isDevelopment = Utils.getboolean(json, "is_development")
            development.description = Utils.getString(json, "description")
            development.subsidyProgram = Utils.getString(json, "subsidy_program")
            development.businessId = ID.Business.wrap(Utils.getLong(json, "business_id"))
            development.countryId = ID.Country.wrap(Utils.getLong(json, "country_id"))
            development.physicalAddress = Utils.getString(json, "physical_address")
            development.thumbnail = Utils.getString(json, "thumbnail")
            // Only a JSONObject value is parsed. A missing key, JSON null, a string or any other
            // type leaves thumbnailDocument null, so {"thumbnail_document": null} yields null
            // rather than throwing.
            development.thumbnailDocument =
                if (json.has("thumbnail_document") && json["thumbnail_document"] is JSONObject) Document.fromJson(
                    json.getJSONObject("thumbnail_document")
                ) else null
            // The coordinates come from the short keys lat and lng.
            development.latitude = Utils.getDouble(json, "lat")
            development.longitude = Utils.getDouble(json, "lng")
            development.locationGeom = Utils.getString(json, "location_geom")
            development.boundaryGeom = Utils.getString(json, "boundary_geom")
            // These counts come from keys that differ from the property names:
            // development_units_count, open_frqs and quotes_pending_delivery.
            development.units = Utils.getInteger(json, "development_units_count")
            development.openQuoteRequests = Utils.getInteger(json, "open_frqs")
            development.pendingDeliveries = Utils.getInteger(json, "quotes_pending_delivery")
            development.percentageComplete = Utils.getInteger(json, "percent_complete")
            val documentsArray = Utils.getJSONArray(json, "attachments")
            development.documents = Utils.getDocuments(documentsArray)
            // Each cluster parses its own attachments and blocks, so a malformed block deep in the
            // tree surfaces here as a JSONException.
            development.clusters = development.getClusters(Utils.getJSONArray(json, "clusters"))
            // Runs last; parsing the staff uses no other field of this development.
            development.assignedStaff = development.getAssignedStaff(Utils.getJSONArray(json, "assigned_staff"))
            return development
        }
    }
}
