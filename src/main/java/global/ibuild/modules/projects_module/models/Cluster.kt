/*
 * Models a cluster within a development, built only through fromJson because the constructor is
 * private. fromJson fills scalar fields and typed IDs from JSON and hands the attachments to
 * Utils.getDocuments. It then calls the instance method getBlocks, which needs the cluster's name
 * already set because each DevelopmentBlock is parsed with that name.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Cluster private constructor() : AbstractModel(), Serializable {
    var id: ID.Cluster? = null
    var referenceId: ID.Cluster? = null
    var partitionId: ID.Partition? = null
    var developmentId: ID.Development? = null
    var createdBy: ID.User? = null
    var updatedBy: ID.User? = null
    var name: String? = null
    var description: String? = null
    var createdAt: String? = null
    var updatedAt: String? = null
    /**
     * Starts true, but fromJson always overwrites it with the is_development_cluster value.
     */
    var isDevelopmentCluster = true
    var percentageComplete: Int? = null
    /**
     * Both lists default to empty, non-null values so readers can iterate them directly; fromJson
     * replaces both.
     */
    var documents: List<Document> = listOf()
    var blocks: List<DevelopmentBlock> = listOf()
    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    @Throws(JSONException::class)
    private fun getBlocks(array: JSONArray): List<DevelopmentBlock> {
        return if (array.length() == 0) emptyList() else (0 until array.length()).map { i ->
            DevelopmentBlock.fromJson(
                array.getJSONObject(i),
                name
            )
        }
    }

    companion object {
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): Cluster {
            val cluster = Cluster()
            cluster.id = ID.Cluster.wrap(Utils.getLong(json, "id"))
            cluster.referenceId = ID.Cluster.wrap(Utils.getLong(json, "reference_id"))
            cluster.partitionId = ID.Partition.wrap(Utils.getLong(json, "partition_id"))
            cluster.name = Utils.getString(json, "name")
            cluster.description = Utils.getString(json, "description")
            cluster.createdAt = Utils.getString(json, "created_at")
            cluster.createdBy = ID.User.wrap(Utils.getLong(json, "created_by"))
            cluster.updatedAt = Utils.getString(json, "updated_at")
            cluster.updatedBy = ID.User.wrap(Utils.getLong(json, "updated_by"))
            cluster.isDevelopmentCluster = Utils.getboolean(json, "is_development_cluster")
            cluster.developmentId = ID.Development.wrap(Utils.getLong(json, "development_id"))
            cluster.percentageComplete = Utils.getInteger(json, "percent_complete")
            val documentsArray = Utils.getJSONArray(json, "attachments")
            cluster.documents = Utils.getDocuments(documentsArray)
            // This must stay after name is assigned above; moving it earlier would give every
            // block a null cluster name.
            cluster.blocks = cluster.getBlocks(Utils.getJSONArray(json, "blocks"))
            return cluster
        }
    }
}
