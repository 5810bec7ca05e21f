/*
 * Builds stabilization repair models from JSON API objects. The companion fromJson fills every
 * field from one JSONObject, and delegates the nested repair type, attributes and line estimates
 * to their own fromJson factories. It returns a blank repair when given null. totalCost then sums
 * the line estimates that were parsed.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.Currency
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.plans_module.models.Image
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.util.Date
import org.json.JSONObject

/**
 * Only tempIdentifier and id are constructor properties, so the generated equals, hashCode and
 * copy consider just those two; the body fields are ignored when comparing repairs.
 */
data class StabilizationRepair(
    var tempIdentifier: Long? = null,
    var id: ID.StabilizationRepair? = null
) {
    var created_at: Date? = null
    var drawing_x_coordinate: Float? = null
    var drawing_y_coordinate: Float? = null
    var estimated_cost: CurrencyQuantity? = null
    var estimated_cost_currency: Currency? = null
    var stabilization_estimate_id: ID.StabilizationEstimate? = null
    var floor_plan_id: ID.FloorPlan? = null
    var stabilization_repair_type: StabilizationRepairType? = null
    var stabilization_repair_type_id: ID.StabilizationRepairType? = null
    var estimates: List<RepairLineEstimate>? = null
    var documents: List<Image>? = null
    var attributes: MutableList<RepairAttribute>? = null

    /**
     * Holds the same JSONObject passed to fromJson, so later changes to that object show through
     * here.
     */
    var raw: JSONObject? = null


    /**
     * Adds the raw quantities of all line estimates as Doubles, ignoring currency; a missing list
     * gives 0.0 and a null estimate counts as zero, e.g. 12.5, null, 3 gives 15.5.
     */
    fun totalCost(): Double = estimates?.map { it.estimate?.quantity?.toDouble() ?: 0.0 }?.sum() ?: 0.0

    companion object {
        /**
         * With a null argument no field is set, so the result has every property null.
         */
        fun fromJson(obj: JSONObject?): StabilizationRepair {
            val repair = StabilizationRepair()

            if (obj != null) {
                repair.id = ID.StabilizationRepair.wrap(Utils.getLong(obj, "id"))
                repair.stabilization_estimate_id =
                    ID.StabilizationEstimate.wrap(Utils.getLong(obj, "stabilization_estimate_id"))
                repair.created_at = Utils.getDate(obj, "created_at")
                // The JSON value is read as a Double and narrowed to Float, so precision beyond
                // Float is lost.
                repair.drawing_x_coordinate =
                    Utils.getDouble(obj, "drawing_x_coordinate")?.toFloat()
                repair.drawing_y_coordinate =
                    Utils.getDouble(obj, "drawing_y_coordinate")?.toFloat()
                // The quantity is built from both the amount key and the currency key; the
                // currency is also stored on its own field below.
                repair.estimated_cost = Utils.getCurrencyQuantity(
                    obj,
                    "estimated_cost",
                    "estimated_cost_currency",
                    null
                )
                repair.estimated_cost_currency = Utils.getCurrency(obj, "estimated_cost_currency")
                repair.floor_plan_id = ID.FloorPlan.wrap(Utils.getLong(obj, "floor_plan_id"))
                repair.stabilization_repair_type_id = ID.StabilizationRepairType.wrap(
                    Utils.getLong(
                        obj,
                        "stabilization_repair_type_id"
                    )
                )
                repair.stabilization_repair_type =
                    StabilizationRepairType.fromJson(Utils.getJSONObject(obj, "stabilization_repair_type"))

                // Lists stay null when their key is absent, which tells them apart from an empty
                // array; each document's Image is built from its nested "file" object.
                if (obj.has("documents"))
                    repair.documents = Utils.getJSONArray(obj, "documents")
                        .asList().map { Image(Utils.getJSONObject(it, "file")) }

                if (obj.has("repair_type_attributes")) {
                    val attrs = Utils.getJSONArray(obj, "repair_type_attributes").asList()
                        .map(RepairAttribute::fromJson)
                    repair.attributes = mutableListOf()
                    // keep only the first attribute seen for each id
                    attrs.forEach { attr ->
                        if (!repair.attributes!!.map { it.id }.contains(attr.id))
                            repair.attributes!!.add(attr)
                    }
                }

                if (obj.has("repair_line_estimates"))
                    repair.estimates = Utils.getJSONArray(obj, "repair_line_estimates").asList()
                        .map(RepairLineEstimate::fromJson)

                repair.raw = obj
            }

            return repair
        }
    }
}
