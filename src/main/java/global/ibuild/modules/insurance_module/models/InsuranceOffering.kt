/*
 * Represents an insurance offering with its monthly cost and a list of pricing options, built only
 * through fromJson because the constructor is private. fromJson reads the scalar keys and hands
 * the pricing array to getPricing, which parses each entry with InsurancePricing.fromJson.
 */
package global.ibuild.modules.insurance_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class InsuranceOffering private constructor() : AbstractModel(), Serializable{

    var id: ID.Insurance? = null
    var businessId: ID.Business? = null
    var name: String? = null
    var monthlyCost: Double? = null
    var currency: String? = null

    var pricing= listOf<InsurancePricing>()
    var coverages= listOf<InsuranceCoverage>()

    /**
     * Returns null when id is null, through the safe call.
     */
    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    companion object{
        fun fromJson(json: JSONObject): InsuranceOffering {
            val offering = InsuranceOffering()
            offering.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            offering.businessId = ID.Business.wrap(Utils.getLong(json, "business_id"))
            offering.name = Utils.getString(json, "insurance_offering_name")
            offering.monthlyCost = Utils.getDouble(json, "monthly_cost")
            offering.currency = Utils.getString(json, "currency")
            offering.pricing= offering.getPricing(Utils.getJSONArray(json, "pricing"))
            return offering
        }
    }

    private fun getPricing(array: JSONArray?): List<InsurancePricing>{
        // A null or empty pricing array gives an empty list.
        if(array == null || array.length() == 0) return listOf()

        // Keeps array order, so pricing entry i comes from array element i.
        return (0 until array.length()).mapIndexed { index, _ ->
            InsurancePricing.fromJson(Utils.getJSONObject(array, index))
        }
    }
}
