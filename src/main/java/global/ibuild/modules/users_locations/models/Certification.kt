package global.ibuild.modules.users_locations.models

import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.Utils

import java.io.Serializable

import org.json.JSONObject

/**
 * A certification held by a worker or a business, as AddCertificationActivity posts it and the
 * certifications list answers it. It travels whole as a Serializable intent extra.
 */
data class Certification(
    var certificationName: String? = null,
    var participantName: String? = null,
    var certifyingAuthority: String? = null,
    var description: String? = null,
    var featuredImage: String? = null,
    var documents: List<Document> = ArrayList()
) : Serializable {

    companion object {
        /**
         * The featured image is "featured_image_url", else "featured_image_link". Entries of
         * "documents" that are not objects (bare file ids) are left out.
         */
        @JvmStatic
        fun fromJson(json: JSONObject): Certification {
            val docs = ArrayList<Document>()
            Utils.getJSONArray(json, "documents")?.let { array ->
                for (i in 0 until array.length()) {
                    (array.opt(i) as? JSONObject)?.let { docs.add(Document.fromJson(it)) }
                }
            }
            return Certification(
                certificationName = Utils.getString(json, "certification_name"),
                participantName = Utils.getString(json, "participant_name"),
                certifyingAuthority = Utils.getString(json, "certifying_authority"),
                description = Utils.getString(json, "description"),
                featuredImage = Utils.getString(json, "featured_image_url", Utils.getString(json, "featured_image_link")),
                documents = docs
            )
        }
    }
}
