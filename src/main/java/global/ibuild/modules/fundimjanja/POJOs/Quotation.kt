/*
 * Maps a supplier quotation between the server's JSON and a mutable Kotlin object. fromJson builds
 * a Quotation from a server record, pulling in customer and supplier details, a hardware thumbnail
 * and the product list. toUploadJson writes a smaller set of fields back under the server's
 * snake_case keys. The two are not symmetric: id, username, the phone numbers, hardware_uid and
 * hardware_thumbnail are read but never uploaded, while distance, checkout_id, fundi_rate,
 * supplierId and rawJson are never set by fromJson and keep their constructor defaults.
 */
package global.ibuild.modules.fundimjanja.POJOs

import android.content.Context

import global.ibuild.R
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.Utils.getBigDecimal
import global.ibuild.modules.shared_files.Utils.getDate
import global.ibuild.modules.shared_files.Utils.getDouble
import global.ibuild.modules.shared_files.Utils.getInteger
import global.ibuild.modules.shared_files.Utils.getJSONArray
import global.ibuild.modules.shared_files.Utils.getJSONObject
import global.ibuild.modules.shared_files.Utils.getLong
import global.ibuild.modules.shared_files.Utils.getString
import global.ibuild.modules.shared_files.Utils.getUserID
import global.ibuild.modules.shared_files.Utils.getWalletID

import java.math.BigDecimal
import java.util.Date

import org.json.JSONObject

/**
 * Every property is a nullable var with a default, so fromJson can start from an empty instance
 * and fill fields one at a time.
 */
data class Quotation(
    var id: ID.SupplierQuotation? = null,
    var developmentId: ID.Development? = null,
    var uid: ID.User? = null,
    var username: String? = null,
    var customer_phone: String? = null,
    var hardware_id: ID.Hardware? = null,
    var hardware: String? = null,
    var hardware_phone: String? = null,
    var location: String? = null,
    var drop_location_lat: Double? = null,
    var drop_location_lng: Double? = null,
    var products: MutableList<ProductSku> = ArrayList(),
    var transport: BigDecimal? = Utils.BD_ZERO,
    var date: Date? = null,
    var type: Int? = 0,
    var state: QuotationState? = QuotationState.STATUS_ACTIVE,
    var distance: Float? = 0.0f,
    var sessionState: Int? = 1,
    var hardware_uid: ID.User? = null,
    var checkout_id: String? = null,
    var fundi_rate: Double? = 0.0,
    var amount_released: BigDecimal? = Utils.BD_ZERO,
    var disputes: Int? = 0,
    var wallet_id: ID.Wallet? = null,
    var target_wallet_id: ID.Wallet? = null,
    var currency: String? = null,
    var supplierId: String? = null,
    var hardware_thumbnail: String? = null,
    /** The escrow payment that paid this quote, and the amount paid into it. */
    var payment_id: String? = null,
    var amount_paid: BigDecimal? = null,
    var rawJson: JSONObject? = null

) {

    /**
     * IDs are unwrapped with `val`() behind a safe call, so an unset ID reaches Utils.jo as null
     * instead of throwing, and the date is sent as a MySQL date string.
     */
    fun toUploadJson(): JSONObject {
        // Some keys differ from the property names, for example sessionState goes out as
        // session_state and uid as user_id; each product is serialised through its own toQuoteJson
        // and the results are spread as varargs into one JSON array.
        return Utils.jo(
            "amount_released", amount_released,
            "currency", currency,
            "date", Utils.toMySqlDateString(date),
            "disputes", disputes,
            "drop_location_lat", drop_location_lat,
            "drop_location_lng", drop_location_lng,
            "hardware_id", hardware_id?.`val`(),
            "location", location,
            "session_state", sessionState,
            "distance", distance,
            "state", state?.toConstant(),
            "transport", transport,
            "type", type,
            "user_id", uid?.`val`(),
            "development_id", developmentId?.`val`(),
            "wallet_id", wallet_id?.`val`(),
            "target_wallet_id", target_wallet_id?.`val`(),
            "payment_id", payment_id,
            "amount_paid", amount_paid,
            "products", Utils.ja(*products.map { sku -> sku?.toQuoteJson() }.toTypedArray())
        )
    }

    companion object {
        /**
         * The context is used only to format the customer's full name from a string resource.
         */
        fun fromJson(context: Context, data: JSONObject): Quotation {
            val quotation: Quotation = Quotation()
            quotation.id = ID.SupplierQuotation.wrap(getLong(data, "id"))
            quotation.amount_released = getBigDecimal(data, "amount_released")
            quotation.currency = getString(data, "currency")
            quotation.date = getDate(data, "date")
            quotation.disputes = getInteger(data, "disputes")
            quotation.drop_location_lat = getDouble(data, "drop_location_lat")
            quotation.drop_location_lng = getDouble(data, "drop_location_lng")
            quotation.hardware_id = ID.Hardware.wrap(getLong(data, "hardware_id"))
            quotation.location = getString(data, "location")
            quotation.sessionState = getInteger(data, "session_state")
            // State arrives as a string and is mapped through QuotationState.get, while
            // toUploadJson sends state?.toConstant() instead.
            quotation.state = QuotationState.get(getString(data, "state"))
            quotation.transport = getBigDecimal(data, "transport")
            quotation.type = getInteger(data, "type")
            quotation.uid = getUserID(data, "user_id")
            quotation.hardware_uid =
                getUserID(data, "hardware_uid")
            quotation.customer_phone = getString(data, "customer_phone")
            // The server key supplier_phone fills hardware_phone, and hardware_name fills
            // hardware, so the property names do not match the incoming keys.
            quotation.hardware_phone = getString(data, "supplier_phone")
            quotation.hardware = getString(data, "hardware_name")
            // Customer first and last names are combined through the full_name_args resource
            // pattern rather than stored separately.
            quotation.username = context.getString(
                R.string.full_name_args,
                getString(data, "customer_first_name"),
                getString(data, "customer_last_name")
            )
            quotation.wallet_id = getWalletID(data, "wallet_id")
            quotation.target_wallet_id = getWalletID(data, "target_wallet_id")
            quotation.payment_id = getString(data, "payment_id")
            quotation.amount_paid = getBigDecimal(data, "amount_paid")
            quotation.developmentId = ID.Development.wrap(getLong(data, "development_id"))
            // Only an image is kept from the nested hardware object: thumbnail_url is preferred
            // and image_url is the fallback, so hardware with neither leaves hardware_thumbnail
            // null.
            if (data.has("hardware")) {
                val jsonb = getJSONObject(data, "hardware")
                jsonb?.let {
                    val hw: Hardware = Hardware.fromJson(it)
                    quotation.hardware_thumbnail = hw.thumbnail_url ?: hw.image_url
                }

            }

            //now parse the products
            if (data.has("products")) {
                // The list is built separately and assigned only once the array has been read, so
                // a missing or unreadable products entry leaves the default empty list in place.
                val skus: MutableList<ProductSku> = ArrayList()
                val ja = getJSONArray(data, "products")
                ja?.let {
                    for (x in 0 until it.length()) {
                        skus.add(ProductSku.fromJson(getJSONObject(it, x)))
                    }
                    quotation.products = skus
                }

            }
            return quotation
        }
    }
}
