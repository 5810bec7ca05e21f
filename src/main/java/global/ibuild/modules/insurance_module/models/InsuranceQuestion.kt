/*
 * Models one insurance claim question read from a server JSON object, including the answer stored
 * under its nested "response" key. The private constructor leaves the companion's fromJson as the
 * only way to build an instance. fromJson fills each field from its own key and passes the nested
 * object to InsuranceQuestionResponse.fromJson.
 */
package global.ibuild.modules.insurance_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.libraries.enums.InsuranceClaimQuestionType
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import org.json.JSONObject

class InsuranceQuestion private constructor(): AbstractModel(), Serializable {

    /**
     * Gives the raw number inside the wrapped id, or null while id has not been set.
     */
    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    var id: ID.Insurance? = null
    var coverageId: ID.Insurance? = null
    var claimSection: String? = null
    var question: String? = null
    var questionType: InsuranceClaimQuestionType? = null
    var response: InsuranceQuestionResponse? = null

    companion object{

        fun fromJson(json: JSONObject): InsuranceQuestion{
            val model = InsuranceQuestion()
            model.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            model.coverageId = ID.Insurance.wrap(Utils.getLong(json, "insurance_coverage_id"))
            model.claimSection = Utils.getString(json, "claim_section")
            model.question = Utils.getString(json, "question")
            model.questionType = InsuranceClaimQuestionType.get(Utils.getString(json, "question_type"))
            // InsuranceQuestionResponse.fromJson takes a nullable object, so whatever
            // getJSONObject returns is passed on without a check here.
            model.response = InsuranceQuestionResponse.fromJson(Utils.getJSONObject(json, "response"))
            return model
        }
    }
}
