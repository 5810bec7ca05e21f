/*
 * Models the answer given to one claim question, linking it to its claim and its question by id.
 * It is built only through the companion's fromJson, which reads each field from its own JSON key.
 */
package global.ibuild.modules.insurance_module.models

import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable
import org.json.JSONObject

class InsuranceQuestionResponse private constructor(): AbstractModel(), Serializable {

    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    var id: ID.Insurance? = null
    var claimId: ID.Insurance? = null
    var claimQuestionId: ID.Insurance? = null
    var response: String? = null

    companion object{

        /**
         * The parameter is nullable, and each field is read through Utils with no guard at this
         * level.
         */
        fun fromJson(json: JSONObject?): InsuranceQuestionResponse{
            val model = InsuranceQuestionResponse()
            model.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            model.claimId = ID.Insurance.wrap(Utils.getLong(json, "claim_id"))
            model.claimQuestionId = ID.Insurance.wrap(Utils.getLong(json, "claim_question_id"))
            // The answer text is read from the "question_response" key, not from "response".
            model.response = Utils.getString(json, "question_response")
            return model
        }
    }
}
