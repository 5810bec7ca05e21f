package global.ibuild.modules.insurance_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

/**
 * Records one purchased insurance plan: its offering, purchase and expiration dates, months bought
 * and the coverages it includes. fromJson, the only builder given the private constructor, reads
 * the scalar keys and passes the coverage array to getCoverageDetails, which turns each entry into
 * an InsuranceCoverage.
 */
class InsurancePurchase private constructor() : AbstractModel(), Serializable{

    var id: ID.Insurance? = null
    var insuranceOfferingId: ID.Insurance? = null
    var purchaseDate: Date? = null
    var expirationDate: Date? = null
    var insuranceOfferingName: String? = null
    var monthsPurchased: Int? = null

    /**
     * Starts empty and is replaced in fromJson by the parsed coverage list.
     */
    var coverage= listOf<InsuranceCoverage>()

    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    companion object{
        fun fromJson(json: JSONObject): InsurancePurchase {
            val purchase = InsurancePurchase()
            purchase.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            purchase.insuranceOfferingId = ID.Insurance.wrap(Utils.getLong(json, "insurance_offering_id"))
            purchase.purchaseDate = Utils.getDate(json, "purchase_date")
            purchase.expirationDate = Utils.getDate(json, "expiration_date")
            purchase.insuranceOfferingName = Utils.getString(json, "insurance_offering_name")
            purchase.monthsPurchased = Utils.getInteger(json, "months_purchased")
            purchase.coverage = purchase.getCoverageDetails(Utils.getJSONArray(json, "coverage"))
            return purchase
        }
    }

    private fun getCoverageDetails(array: JSONArray?): List<InsuranceCoverage>{
        // A null or empty coverage array yields an empty list.
        if(array == null || array.length() == 0) return listOf()

        // Parses entries in array order through InsuranceCoverage.fromJson, one coverage per
        // element.
        return (0 until array.length()).mapIndexed { index, _ ->
            InsuranceCoverage.fromJson(Utils.getJSONObject(array, index))
        }
    }
}
