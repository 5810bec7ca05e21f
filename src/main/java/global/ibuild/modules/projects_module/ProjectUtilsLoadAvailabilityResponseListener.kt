/*
 * Turns an availability response into a map from a cozy-formatted date string to the availability
 * times on that date, then hands the map to onResult. Progress is dismissed before anything else.
 * On a rejected response, the server message is toasted and an empty map is still delivered, so
 * callers get a result in both branches.
 */
package global.ibuild.modules.projects_module

import android.app.Activity
import com.android.volley.Response
import global.ibuild.libraries.enums.AvailabilityTime
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.projects_module.models.QRAvailability
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import org.json.JSONObject

internal class ProjectUtilsLoadAvailabilityResponseListener(
    private val dismissProgress: () -> Unit,
    private val context: Activity,
    private val onResult: (Map<String, List<AvailabilityTime>>) -> Unit
) : Response.Listener<JSONObject> {
    override fun onResponse(response: JSONObject) {
        dismissProgress()
        Utils.LogI("RESPONSE", "Response: ", response)

        // mutableMapOf keeps insertion order, so dates appear in the order the response lists
        // them.
        val availabilityMap = mutableMapOf<String, MutableList<AvailabilityTime>>()

        if (AppConfig.isResponseGoodToProceed_Without_Message(response, context)) {
            // Only the first element of the data array is read, and its bid_request_availability
            // array is parsed into QRAvailability items; a missing or empty data array leaves
            // qrList null and the map empty.
            val qrList = Utils.getJSONArray(response, "data")
                ?.takeIf { it.length() > 0 }
                ?.let { Utils.getJSONArray(Utils.getJSONObject(it, 0), "bid_request_availability").asList() }
                ?.map(QRAvailability::fromJson)

            qrList?.forEach { item ->
                val dateString = Utils.prettyPrintDateTime(item.date, Utils.PrettyDateType.COZY)
                // Items that format to the same date share one key, so two items on one day give
                // one entry holding both times.
                val times = availabilityMap.getOrPut(dateString) { mutableListOf() }
                // A null time still leaves its date in the map with an empty list, because
                // getOrPut has already created the entry.
                item.time?.let(times::add)
            }
        } else {
            Utils.toast(context, Utils.getMessage(response))
        }

        onResult(availabilityMap)
    }
}
