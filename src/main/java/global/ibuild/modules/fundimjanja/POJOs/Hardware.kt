/*
 * Models a hardware store record that is built from JSON and exposed to search through the
 * Searchable interface. fromJson starts from the default-valued constructor, keeps the source
 * object in rawJson, then copies each field from its JSON key through the Utils helpers. Fields it
 * never assigns, such as products, photo, distance and agent_id, keep their constructor defaults.
 * Contacts are read last, inside a try block, so a bad array leaves contacts null instead of
 * failing the whole parse.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.libraries.enums.HardwareStatus
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import java.util.Date
import org.json.JSONObject

data class Hardware(
    var id: ID.Hardware? = null,
    var uid: ID.User? = null,
    var name: String = "",
    var phone: String? = "",
    var email: String? = "",
    var location: String? = "",
    var latitude: Double? = -1.2834,
    var longitude: Double? = 36.8219,
    var rating: Float? = 0.0f,
    var share_url: String? = null,
    var photo: String? = null,
    var status: HardwareStatus? = HardwareStatus.PENDING,
    var contacts: List<String>? = null,
    var products: List<ProductSku>? = null,
    var last_paydate: Date? = null,
    var agent_id: String? = null,
    var active: Boolean? = true,
    var delete_date: Long? = null,
    var distance: Float? = null,
    var product_count: Int? = 0,
    var pending_quotes: Int? = 0,
    var active_quotes: Int? = 0,
    var image_url: String? = null,
    var thumbnail_url: String? = null,
    var rawJson: JSONObject? = null
) : Searchable {

    /**
     * A null id gives the string "null" here, since Kotlin's toString on a nullable receiver
     * returns that text.
     */
    override fun getSearchId(): String = id.toString()

    override fun getSearchName(): String = name

    override fun getSearchDescription(): String = location ?: ""

    /**
     * The extra value handed to search is the rating as a Float.
     */
    override fun getExtra(): Any? = rating

    override fun toString(): String {
        return name
    }

    companion object {
        fun fromJson(data: JSONObject): Hardware {
            return Hardware().apply {
                // The untouched source object is kept so that callers can read keys this parser
                // does not map.
                rawJson = data

                name = Utils.getString(data, "name")
                status = HardwareStatus.get(Utils.getString(data, "status"))
                email = Utils.getString(data, "email_address")
                phone = Utils.getString(data, "phone_no")

                uid = Utils.getUserID(data, "user_id")

                location = Utils.getString(data, "location")
                latitude = Utils.getDouble(data, "lat")
                longitude = Utils.getDouble(data, "lng")
                share_url = Utils.getString(data, "share_url")
                last_paydate = Utils.getDate(data, "last_paydate")
                // The JSON number is narrowed to Float, and a missing or null rating becomes 0.0f.
                rating = Utils.getDouble(data, "rating")?.toFloat() ?: 0.0f
                id = ID.Hardware.wrap(Utils.getLong(data, "id"))

                image_url = Utils.getString(data, "image_url")
                thumbnail_url = Utils.getString(data, "thumbnail_url")
                product_count = Utils.getInteger(data, "product_count")
                pending_quotes = Utils.getInteger(data, "pending_quote_count")
                active_quotes = Utils.getInteger(data, "active_quote_count")

                try {
                    // When the key is absent, contacts stays null rather than becoming an empty
                    // list.
                    if (data.has("contacts")) {
                        val jsonArray = Utils.getJSONArray(data, "contacts")
                        // Each element goes through toString, so numbers or nested objects in the
                        // array are stored as their text form.
                        contacts = (0 until jsonArray.length()).map { jsonArray.get(it).toString() }
                    }
                } catch (e: Exception) {
                    Utils.ignoreException(e)
                }
            }
        }
    }
}
