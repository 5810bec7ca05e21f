/*
 * Parses a repair line item, the costed unit of work that a RepairLineEstimate points to, from
 * JSON. fromJson fills the name, formula, localization tag, unit of measure, cost per unit and
 * repair type id. It does not assign type, product_id or service_id, so parsed items keep those
 * null.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

class RepairLineItem {
    var id: ID.RepairLineItem? = null
    var type: Any? = null
    var product_id: Any? = null
    var service_id: Any? = null
    var formula : String? = null
    var localization_tag: String? = null
    var name: String? = null
    var cost_per_uom : CurrencyQuantity? = null
    var cost_per_uom_currency : Currency? = null
    var stabilization_repair_type_id : ID.StabilizationRepairType? = null
    var uom : String? = null

    /**
     * Private, so instances come only from fromJson.
     */
    private constructor()

    companion object {

        fun fromJson(obj: JSONObject?): RepairLineItem {
            val result = RepairLineItem()
            result.id = ID.RepairLineItem.wrap(Utils.getLong(obj, "id"))
            result.formula = Utils.getString(obj, "formula")
            result.localization_tag = Utils.getString(obj, "localization_tag")
            result.name = Utils.getString(obj, "name")
            // As with the estimate amount, cost_per_uom takes its currency from the sibling
            // cost_per_uom_currency key, which is also stored separately.
            result.cost_per_uom = Utils.getCurrencyQuantity(obj, "cost_per_uom",
                    "cost_per_uom_currency", null)
            result.cost_per_uom_currency = Utils.getCurrency(obj, "cost_per_uom_currency")
            result.stabilization_repair_type_id = ID.StabilizationRepairType.wrap(Utils.getLong(obj,
                    "stabilization_repair_type_id"))
            result.uom = Utils.getString(obj, "uom")
            return result
        }
    }

}
