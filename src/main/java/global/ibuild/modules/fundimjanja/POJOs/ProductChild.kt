package global.ibuild.modules.fundimjanja.POJOs

import android.os.Parcel
import android.os.Parcelable

import global.ibuild.modules.shared_files.ID

/**
 * Custom Product Category to be used to show categories
 */
class ProductChild(

    /** Id of product in db table */
    var product_id: ID.SupplierModuleProduct? = null,

    /** Name/Title of the product */
    var name: String = "",

    /** Product category */
    var category: String? = null,

    /** Quantity unit */
    var unit: String? = ""

): Parcelable {

    /**
     * These constructors pass unit as null, unlike the primary default of an empty string.
     */
    constructor(name: String): this(null, name, null, null)

    constructor(name: String, category: String): this(null, name, category, null)

    /**
     * Only name is restored from a Parcel; product_id, category and unit come back as their
     * defaults, matching writeToParcel.
     */
    constructor(inn: Parcel): this() {
        name = inn.readString() ?: ""
    }

    /**
     * Write to Parcel
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(this.name)
    }

    /**
     * Describe contents. Unnecessary so returns 0
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns a product
     */
    fun toProduct(): Product {
        // units, quantity, unit_price and rawJson are not carried, so the Product gets its
        // defaults: an empty map, 0.0, a zero price and null.
        return Product(
            product_id,
            name,
            category,
            unit
        )
    }

    companion object {

        /**
         * Creator for this object
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ProductChild> = object: Parcelable.Creator<ProductChild> {
            override fun createFromParcel(source: Parcel): ProductChild {
                return ProductChild(source)
            }

            override fun newArray(size: Int): Array<ProductChild?> {
                return Array<ProductChild?>(size, fun(_): ProductChild? {
                    return null
                })
            }
        }

        /**
         * Converts product to product child
         */
        fun fromProduct(product: Product): ProductChild {
            // Quantity, price, units and raw json are dropped.
            return ProductChild(
                product.product_id,
                product.name,
                product.category,
                product.unit
            )
        }
    }
}
