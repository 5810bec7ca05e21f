package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.math.BigDecimal

import org.json.JSONObject

/**
 * Default constructor.
 */
data class Product(

    /** Id of product in db table */
    var product_id: ID.SupplierModuleProduct? = null,

    /** Name/Title of the product */
    var name: String = "",

    /** Product category */
    var category: String? = null,

    /** Quantity unit */
    var unit: String? = "",

    /** An array list/map of units and their prices */
    var units: Map<String, String>? = linkedMapOf(),

    /** The quantity of the product */
    var quantity: Double? = 0.0,

    /** Unit price of the product */
    var unit_price: BigDecimal? = Utils.toBigDecimal(0.0),

    /** Raw json */
    var rawJson: JSONObject? = null

): Searchable {

    /**
     * Fast-init constructor for product. Product name/Title is to be supplied for this
     *
     * @param name Name/Title of product
     */
    constructor(name: String): this(null, name, null, null, null)

    /**
     * Fast-init constructor for product. Product name/Title and category is to be supplied for this
     *
     * @param name Name/Title of product
     * @param category Category of product
     */
    constructor(name: String, category: String): this(null, name, category, null, null)

    /**
     * Determines what item can be used to search for this item
     */
    override fun getSearchId(): String {
        // A null product_id yields the literal text "null", not an empty string.
        return "$product_id"
    }

    /**
     * Determines the user-friendly name that will be displayed when searching
     */
    override fun getSearchName(): String {
        return name
    }

    /**
     * Determines what description to be displayed
     */
    override fun getSearchDescription(): String {
        return category ?: ""
    }

    /**
     * To String
     */
    override fun toString(): String {
        return name
    }

    /**
     * Determine total price
     */
    fun total_price(): java.math.BigDecimal {
        // A missing unit price or quantity counts as zero, so the total is zero instead of
        // failing; unit price 250 and quantity 3 give 750.
        return (unit_price ?: Utils.toBigDecimal(0.0)).multiply(
            Utils.toBigDecimal(quantity ?: 0.0)
        )
    }

    /**
     * Converts the object into simple Json
     */
    fun toJson(): JSONObject {
        // The id is written twice: as its raw value under "id" and as the wrapper itself under
        // "product_id".
        return Utils.jo(
            "id", product_id?.`val`(),
            "name", name,
            "category", category,
            "unit", unit,
            "quantity", quantity,
            "unit_price", unit_price,
            "product_id", product_id
        )
    }

    /**
     * Converts the object into Json ready for POST as a quotation product
     */
    fun toQuoteJson(): JSONObject {
        // Carries only the fields a quotation line needs; name and category are left out.
        return Utils.jo(
            "unit", unit,
            "quantity", quantity,
            "unit_price", unit_price,
            "product_id", product_id
        )
    }

    companion object {

        /**
         * Used to create a new instance of this class from Json
         *
         * @return Product
         */
        fun fromJson(data: JSONObject): Product {
            val product = Product()
            // The source object is kept so fields not mapped here remain reachable.
            product.rawJson = data
            product.product_id = ID.SupplierModuleProduct.wrap(Utils.getLong(data, "id"))
            // name is non-null, so a missing name becomes an empty string; the other fields may
            // stay null.
            product.name = Utils.getString(data, "name") ?: ""
            product.category = Utils.getString(data, "category")
            product.unit = Utils.getString(data, "unit")
            product.quantity = Utils.getDouble(data, "quantity")
            product.unit_price = Utils.getBigDecimal(data, "unit_price")
            return product
        }
    }

}
