/*
 * Holds one insurance claim parsed from a JSON object, together with its question list and
 * attached documents. Instances come only from fromJson, since the constructor is private.
 * fromJson reads each scalar key through Utils, then fills questions through getQuestions and
 * documents through Utils.getDocuments. getPrimaryId exposes the wrapped id as a Long for the
 * AbstractModel base type.
 */
package global.ibuild.modules.insurance_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.libraries.enums.InsuranceStatus
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.Date

class InsuranceClaim private constructor() : AbstractModel(), Serializable{

    var id: ID.Insurance? = null
    var coverageId: ID.Insurance? = null
    var purchaseId: ID.Insurance? = null
    var userId: ID.User? = null
    var amount: Double? = null
    var currency: String? = null
    var description: String? = null
    var insuranceNotes: String? = null
    var icon: String? = null
    var iconColor: String? = null
    var status: InsuranceStatus?=null
    var createdAt: Date? = null

    /**
     * Both lists start empty and are replaced only in fromJson, so code reading a claim never sees
     * them null.
     */
    var questions= listOf<InsuranceQuestion>()
    var documents= listOf<Document>()

    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    companion object{
        fun fromJson(json: JSONObject): InsuranceClaim {
            val claim = InsuranceClaim()
            claim.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            claim.coverageId = ID.Insurance.wrap(Utils.getLong(json, "insurance_coverage_id"))
            claim.purchaseId = ID.Insurance.wrap(Utils.getLong(json, "purchased_insurance_id"))
            claim.userId = ID.User.wrap(Utils.getLong(json, "user_id"))
            claim.amount = Utils.getDouble(json, "amount")
            claim.currency = Utils.getString(json, "currency")
            claim.description = Utils.getString(json, "description")
            claim.insuranceNotes = Utils.getString(json, "insurance_notes")
            claim.icon = Utils.getString(json, "icon")
            claim.iconColor = Utils.getString(json, "icon_color")
            claim.status = InsuranceStatus.get(Utils.getString(json, "status"))
            claim.createdAt = Utils.getDate(json, "created_at")
            // getQuestions is private but callable here because the companion object sits inside
            // the class.
            claim.questions = claim.getQuestions(Utils.getJSONArray(json, "questions"))
            claim.documents= Utils.getDocuments(Utils.getJSONArray(json, "documents"))
            return claim
        }
    }

    private fun getQuestions(array: JSONArray?): List<InsuranceQuestion>{
        // A missing or empty questions array yields an empty list instead of failing.
        if(array == null || array.length() == 0) return listOf()

        // Builds one InsuranceQuestion per element in array order; for three elements, indexes 0,
        // 1 and 2 each go through InsuranceQuestion.fromJson.
        return (0 until array.length()).mapIndexed { index, _ ->
            InsuranceQuestion.fromJson(Utils.getJSONObject(array, index))
        }
    }
}
