/*
 * Holds one bill-of-quotation entry parsed from JSON. The private constructor leaves fromJson as
 * the only way to create one. fromJson copies each JSON key into a mutable property and wraps raw
 * long values in typed ID wrappers, and getPrimaryId hands the unwrapped id to the AbstractModel
 * base.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject

class BillOfQuotation private constructor() : AbstractModel() {
    var id: ID.BillOfQuotation? = null
    var quotationId: ID.Quotation? = null
    var isSection = false
    var isService = false
    var projectSectionName: String? = null
    var projectServiceName: String? = null
    var amount: String? = null
    var imageAsset: String? = null
    var imageAssetColor: String? = null
    /**
     * Yields null when id was never set, otherwise the raw value held by the wrapper.
     */
    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    companion object {
        fun fromJson(json: JSONObject?): BillOfQuotation {
            val details = BillOfQuotation()
            details.id = ID.BillOfQuotation.wrap(Utils.getLong(json, "id"))
            details.quotationId = ID.Quotation.wrap(Utils.getLong(json, "quotation_id"))
            details.isSection = Utils.getboolean(json, "is_section")
            details.isService = Utils.getboolean(json, "is_service")
            details.projectSectionName = Utils.getString(json, "project_section_name")
            details.projectServiceName = Utils.getString(json, "project_service_name")
            // Both image properties read the featured_image_link keys, not keys that match their
            // own names.
            details.imageAsset = Utils.getString(json, "featured_image_link")
            details.imageAssetColor = Utils.getString(json, "featured_image_link_color")
            details.amount = Utils.getString(json, "amount")
            return details
        }

    }
}
