/*
 * Parses one availability entry of a quotation request, a date plus a time of day, from JSON into
 * a QRAvailability.
 */
package global.ibuild.modules.projects_module.models

import global.ibuild.libraries.enums.AvailabilityTime
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.util.Date

import org.json.JSONObject

class QRAvailability(
    var id: Long? = null,
    var date: Date? = null,
    var time: AvailabilityTime? = null,
    var quoteRequestId: ID.QuotationRequest? = null
) {

    companion object {

        fun fromJson(json: JSONObject): QRAvailability {
            val res = QRAvailability()
            res.id = Utils.getLong(json, "id")
            res.quoteRequestId = Utils.getQuotationRequestID(json, "quote_request_id")
            // Enum valueOf needs the exact constant name, so any other time_of_day string throws
            // IllegalArgumentException and fails the whole parse.
            res.time = AvailabilityTime.valueOf(Utils.getString(json, "time_of_day"))
            res.date = Utils.getDate(json, "date")
            return res
        }
    }
}
