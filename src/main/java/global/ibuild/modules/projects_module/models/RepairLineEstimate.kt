/*
 * Maps one repair line estimate from JSON, including its nested line item, its money estimate and
 * its link to a stabilization estimate. Code outside the parser can create one only through the
 * public constructor, which starts from a known RepairLineItem and leaves every other field null.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.util.Date

import org.json.JSONObject

class RepairLineEstimate {

    var id: ID.RepairLineEstimate? = null
    var name: String? = null
    var estimate: CurrencyQuantity? = null
    var estimate_currency: Currency? = null
    var units: Double? = null
    var uom: String? = null
    var stabilization_estimate_id: ID.StabilizationEstimate? = null
    var line_item_id: ID.RepairLineItem? = null
    var line_item: RepairLineItem? = null
    var created_at: Date? = null

    constructor(line_item: RepairLineItem) {
        this.line_item = line_item
    }

    private constructor()

    companion object {
        fun fromJson(obj: JSONObject?): RepairLineEstimate {
            val result = RepairLineEstimate()
            result.id = ID.RepairLineEstimate.wrap(Utils.getLong(obj, "id"))
            // The nested line_item object is parsed in full by RepairLineItem.fromJson.
            // line_item_id is read from its own top-level key, not taken from that nested item.
            result.line_item = RepairLineItem.fromJson(Utils.getJSONObject(obj, "line_item"))
            result.line_item_id =
                    ID.RepairLineItem.wrap(Utils.getLong(obj, "line_item_id"))
            result.name = Utils.getString(obj, "name")
            // The amount under estimate is paired with the currency under estimate_currency, and
            // that currency is also kept on its own in estimate_currency.
            result.estimate = Utils.getCurrencyQuantity(obj, "estimate",
                    "estimate_currency", null)
            result.estimate_currency = Utils.getCurrency(obj, "estimate_currency")
            result.stabilization_estimate_id = ID.StabilizationEstimate.wrap(
                    Utils.getLong(obj, "stabilization_estimate_id"))
            result.uom = Utils.getString(obj, "uom")
            result.created_at = Utils.getDate(obj, "created_at")
            result.units = Utils.getDouble(obj, "units")
            return result
        }
    }
}
