/*
 * Models a product option that is built either from server JSON or from a ProductSku, and is
 * written back out with toJson. fromJson accepts two id keys, and a documents field that is either
 * an array or a single object. When no hash_link is given, it borrows the first document's link as
 * the image. The class also implements Searchable, so options can be listed and shown in search
 * results.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.libraries.enums.QuotingType
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils.getBoolean
import global.ibuild.modules.shared_files.Utils.getDouble
import global.ibuild.modules.shared_files.Utils.getInteger
import global.ibuild.modules.shared_files.Utils.getJSONArray
import global.ibuild.modules.shared_files.Utils.getJSONObject
import global.ibuild.modules.shared_files.Utils.getLong
import global.ibuild.modules.shared_files.Utils.getString
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every field is nullable or has a default, so the no-argument constructor used by both factories
 * is always available.
 */
data class ProductOption (

    var brick_id : Int? = null,
    var document_id : ID.Document? = null,
    var documents : MutableList<Document> = mutableListOf(),

    var id : ID.ProductOption? = null,
    var product_name : String? = null,
    var sku_attribute_option_types : List<SkuAttibuteOptionType>? = null,

    var listing_title : String? = null,
    var listing_description : String? = null,

    var hash_link : String? = null,
    var uom_id : Long? = null,
    var price : Double? = null,

    var quotingType: QuotingType? = null,
    var unique_variant_id: Long? = null,
    var listIndividually: Boolean = false,
    var quantity: Double? = null): BaseModel(), Serializable, Searchable {


    companion object{
        /**
         * The caller must pass a JSON that is a JSONObject, because the cast below throws
         * otherwise.
         */
        fun fromJson(_json: JSON): ProductOption{
            val json = _json as JSONObject
            val opt = ProductOption()

            opt.id = ID.ProductOption.wrap(getLong(json, "id"))
            // Falls back to the product_options_id key when the id key yields no identifier.
            if (opt.id == null) {
                opt.id = ID.ProductOption.wrap(getLong(json, "product_options_id"))
            }

            opt.document_id = ID.Document.wrap(getLong(json, "document_id"))
            opt.brick_id = getInteger(json, "brick_id")
            opt.product_name = getString(json, "product_name")
            opt.hash_link = getString(json, "hash_link")
            opt.listing_description = getString(json, "listing_description")
            opt.listing_title = getString(json, "listing_title")
            opt.price = getDouble(json, "price")
            opt.quantity = getDouble(json, "quantity")
            opt.uom_id = getLong(json, "uom_id")
            opt.unique_variant_id = getLong(json, "unique_variant_id")
            opt.hash_link = getString(json, "hash_link")
            opt.quotingType = QuotingType.get(getString(json, "quotingType"))
            opt.listIndividually = getBoolean(json, "listIndividually", false)

            // The field stays null when the key is absent; a present key that is not an array also
            // leaves it null.
            if (_json.has("sku_attribute_option_types")) {
                opt.sku_attribute_option_types = getJSONArray(json, "sku_attribute_option_types")?.asList()?.map{
                    SkuAttibuteOptionType.fromJson(json = JSON(it))
                }
            }


            // The documents field may be an array or a single object; any other value leaves the
            // list empty.
            if (_json.has("documents")) {
                val documents = _json.opt("documents")

                if (documents is JSONArray) {
                    // Array entries that Document.fromJson maps to null are dropped rather than
                    // kept.
                    opt.documents = getJSONArray(json, "documents")?.asList()?.mapNotNull { Document.fromJson(it) }?.toMutableList() ?: mutableListOf()
                }
                else if (documents is JSONObject) {
                    val document = getJSONObject(json, "documents")
                    if (document != null) {
                        opt.documents.add(Document.fromJson(document))
                    }
                }


                // The document link fallback applies only when a documents key is present;
                // otherwise hash_link keeps whatever the JSON gave.
                if (opt.hash_link == null) {
                    opt.hash_link = opt.documents.firstOrNull()?.link
                }
            }

            opt.initJson(_json)
            return opt
        }



        /**
         * The index becomes the unique_variant_id for child SKUs only, so a parent SKU's option
         * leaves that field null.
         */
        fun fromSku(sku: ProductSku, index: Int): ProductOption {
            val opt = ProductOption()

            opt.id = sku.product_options_id
            opt.uom_id = sku.uom_id?.`val`()
            opt.listing_title = sku.sku_name
            opt.product_name = sku.sku_name
            // Image priority is the first SKU document's link, then the featured image, then the
            // parent product option's hash_link.
            opt.hash_link = sku.documents?.firstOrNull()?.link ?: sku.featured_image_url ?: sku.product_options?.hash_link
            opt.listing_description = sku.sku_description
            opt.quotingType = sku.quoating_type
            opt.price = sku.price_per_unit
            opt.sku_attribute_option_types = sku.sku_attribute_option_types

            opt.documents = sku.documents?.toMutableList() ?: mutableListOf()

            if (!sku.isParent()) {
                opt.unique_variant_id = index.toLong()
            }

            return opt
        }
    }
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        // Passing a null value to JSONObject.put removes the key, so null fields are missing from
        // the output rather than written as null.
        return JSONObject().apply {
            put("brick_id", this@ProductOption.brick_id)
            put("document_id", this@ProductOption.document_id?.`val`())
            put("documents", JSONArray().apply{
                this@ProductOption.documents.forEach {
                    put(it.toSerialJSON())
                }
            })
            put("id", this@ProductOption.id?.`val`())
            put("product_name", this@ProductOption.product_name)
            // A null attribute list is written as an empty array, not omitted.
            put("sku_attribute_option_types", JSONArray().apply{
                this@ProductOption.sku_attribute_option_types?.forEach {
                    put(it.toUpdatedJson())
                }
            })
            put("listing_title", this@ProductOption.listing_title)
            put("listing_description", this@ProductOption.listing_description)
            put("uom_id", this@ProductOption.uom_id)
            put("price", this@ProductOption.price)
            // Quantity is only written when set.
            this@ProductOption.quantity?.let{
                put("quantity", it.toDouble())
            }
            put("quotingType", this@ProductOption.quotingType?.toKey())
            put("unique_variant_id", this@ProductOption.unique_variant_id)
            put("listIndividually", this@ProductOption.listIndividually)

        }
    }

    /**
     * A null id turns into the text "null" here.
     */
    override fun getSearchId(): String {
        return id.toString()
    }

    override fun getSearchName(): String {
        return product_name ?: ""
    }

    override fun getSearchDescription(): String {
        return listing_description ?: ""
    }

    /**
     * Uses the same image priority as fromJson, checking the stored link before the first
     * document.
     */
    override fun getIconUrl(): String? {
        return hash_link ?: documents.firstOrNull()?.link
    }

    override fun toString(): String {
        // A null name or attribute list prints as "null".
        return (product_name + " " + sku_attribute_option_types)
    }
}
