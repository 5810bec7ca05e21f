/*
 * Holds one product SKU read from a server JSON object, and turns it back into JSON for saving and
 * quoting. fromJson fills the fields, including nested child SKUs, documents, categories, options
 * and attributes, and then passes the whole object to initJson. toPayload rebuilds a request body
 * from the stored raw JSON rather than from the fields, and then corrects a few keys. The
 * Searchable methods and getIconUrl let a SKU be listed and shown with a picture, falling back to
 * its product option when the SKU lacks its own data.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.libraries.enums.QuotingType
import global.ibuild.modules.fundimjanja.Commoners.asList
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.main_files.forms.supplier_product_registration.SupplierUtils
import global.ibuild.modules.main_files.models.Document
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONObject

data class ProductSku (
    var child_skus: List<ProductSku>? = null,
    var currency: String? = null,
    var documents: List<Document>? = null,
    var featured_image_id: Long? = null,
    var id: ID.ProductSku? = null,
    var parent_sku_id: ID.ProductSku? = null,
    var hardware_id : ID.Hardware? = null,
    var price_per_unit: Double? = null,
    var product_categories: ProductCategories? = null,
    var product_options: ProductOption? = null,
    var product_options_id: ID.ProductOption? = null,
    var quoating_type: QuotingType?   = null,
    var sku_attribute_option_types:  List<SkuAttibuteOptionType>? = null,
    var sku_attributes: List<SkuAttribute>? = null,
    var sku_description: String? = null,
    var sku_name: String? = null,
    var sku_type: String? = null,
    var featured_image_url: String? = null,
    var supplier_module_hardware_product:  List<Any>? = null,
    var supplier_product_id: ID.SupplierModuleProduct? = null,
    var units_of_measurements: UnitOfMeasurement? = null,
    var uom_id:  ID.UOM?  = null,
    var featured: Boolean = false,
    var quantity: Double? = null,
    var unit_price: BigDecimal? = null,
    var attributes_json: List<JSONObject>? = null

): BaseModel(), Searchable {

    companion object {
        fun fromJson(json: JSONObject): ProductSku{
            val sku = ProductSku()
            sku.apply {

                // The key "sku_id" wins over "id" when both are present.
                id = ID.ProductSku.wrap(if (json.has("sku_id")) Utils.getLong(json, "sku_id") else Utils.getLong(json, "id"))
                uom_id = ID.UOM.wrap(Utils.getLong(json, "uom_id"))
                hardware_id = ID.Hardware.wrap(Utils.getLong(json, "hardware_id"))
                val is_featured = Utils.getInteger(json, "featured")
                // Only an integer 1 marks the SKU as featured; 0, any other value or a missing key
                // leave it false.
                featured = (is_featured == 1)
                product_options_id = ID.ProductOption.wrap(Utils.getLong(json, "product_options_id"))

                if (json.has("child_skus"))
                    // Child SKUs are parsed recursively with this same method, so nested children
                    // of children are built too.
                    child_skus = Utils.getJSONArray(json, "child_skus")?.asList()?.map(ProductSku::fromJson)
                if (json.has("documents"))
                     documents = Utils.getJSONArray(json, "documents")?.asList()?.map(Document::fromJson)
                parent_sku_id = ID.ProductSku.wrap(Utils.getLong(json, "parent_sku_id"))
                price_per_unit  = Utils.getDouble(json, "price_per_unit")
               val jo_cat = Utils.getJSONObject(json, "product_categories")
                if (jo_cat != null)
                    product_categories = ProductCategories.fromJson(jo_cat)
                val obj = Utils.getJSONObject(json, "product_options")
                if (obj != null) {
                    product_options = ProductOption.fromJson(JSON(obj))
                }
                // When the SKU has no documents of its own, null or empty, it borrows a new
                // mutable copy of its product option's document list.
                if ((documents.isNullOrEmpty()) && (product_options != null) && (product_options?.documents != null)) {
                    documents = this.product_options?.documents?.toMutableList()
                }
                val uom = Utils.getJSONObject(json, "units_of_measurements")
                if (uom != null)
                    units_of_measurements = UnitOfMeasurement.fromJson(uom)
                quoating_type    = QuotingType.get(Utils.getString(json, "quoating_type"))
                sku_description   = Utils.getString(json, "sku_description")
                currency         = Utils.getString(json, "currency")
                sku_name          = Utils.getString(json, "sku_name")
                sku_type          = Utils.getString(json, "sku_type")
                featured_image_url  = Utils.getString(json, "featured_image_url")
                supplier_product_id = ID.SupplierModuleProduct.wrap(Utils.getLong(json, "supplier_product_id"))


                if (json.has("sku_attribute_option_types"))
                    // Each array element is wrapped in JSON first, because the attribute parsers
                    // take that type rather than a raw JSONObject.
                    sku_attribute_option_types = Utils.getJSONArray(json, "sku_attribute_option_types")?.asList()?.map { JSON(it) }?.map(SkuAttibuteOptionType.Companion::fromJson)

               if (json.has("sku_attributes"))
                      sku_attributes = Utils.getJSONArray(json, "sku_attributes")?.asList()?.map { jo -> JSON(jo) }?.map(SkuAttribute.Companion::fromJson)

               // The first supplier hardware entry overrides hardware_id and featured
               val smhp = Utils.getJSONArray(json, "supplier_module_hardware_product")
                if (smhp != null && smhp.length() > 0) {
                    hardware_id = ID.Hardware.wrap(Utils.getLong(smhp.getJSONObject(0), "hardware_id"))
                    val fe = Utils.getInteger(smhp.getJSONObject(0), "featured")
                    featured = (fe == 1)
                }

                if (json.has("attributes_json"))
                    attributes_json = Utils.getJSONArray(json, "attributes_json")?.asList()

                // "qty" is read when present, otherwise "quantity".
                quantity = Utils.getDouble(json, (if (json.has("qty")) "qty" else "quantity"))
                unit_price = Utils.getBigDecimal(json, "unit_price")


                // This runs after every field is assigned, handing initJson the complete source
                // object.
                initJson(JSON(json))

            }

            return sku
        }
    }

    /**
     * Builds a minimal ProductOption from the SKU's own id, name, description and icon, mapped
     * onto the option's key names, for places that expect an option rather than a SKU.
     */
    fun asStubProductOption(): ProductOption{
     val stub = JSON()
        stub.put("id", product_options_id?.`val`())
        stub.put("product_name", this.sku_name)
        stub.put("listing_description", this.sku_description)
        stub.put("hash_link", this.getIconUrl())

        return ProductOption.fromJson(stub)
    }

    /**
     * The match is exact and case-sensitive, so "parent" or a null type is not a parent.
     */
    fun isParent(): Boolean = sku_type == "Parent"

    override fun getSearchId(): String {
        // A null id gives the text "null" here.
        return "$id"
    }

    override fun getSearchName(): String = (sku_name ?: "")

    /**
     * Attribute-based text is preferred; the plain description is used only when describeByAttr
     * returns null, and the empty string when both are missing.
     */
    override fun getSearchDescription(): String =  (SupplierUtils.describeByAttr(sku_attributes) ?: (sku_description ?: ""))


    /**
     * The fallback order is the featured image URL, then the link of the SKU's last document, then
     * the option's hash_link, then the link of the option's first document; the result is null if
     * none exist.
     */
    override fun getIconUrl(): String? {
        return this.featured_image_url ?: documents?.lastOrNull()?.getLink()
        ?: product_options?.hash_link
        ?: product_options?.documents?.firstOrNull()?.getLink()
    }

    fun toPayload(hid: ID.Hardware?): JSONObject {
        // Reparsing the string form yields a separate JSONObject, so the removals below leave raw
        // unchanged.
        val jo = JSONObject(raw.toString())
        jo.remove("hardware_id")
        jo.put("hardwares", JSONArray().put(hid?.`val`()))
        jo.put("documents", JSONArray().apply {
            // Only documents without a hash_link send their ids; for example, documents with ids 5
            // (no hash_link) and 6 (with one) produce [5].
            documents?.filter { it.hash_link == null }?.forEach{
                put(it.id.`val`())
            }
        })

        // A featured_image_id from raw is sent only when the field on this object is set.
        if (this.featured_image_id == null && jo.has("featured_image_id")) {
            jo.remove("featured_image_id")
        }

        // attributes_json is copied under the key "attributes" before the original key and other
        // client-side keys are dropped.
        if (jo.has("attributes_json"))
            jo.put("attributes", jo.get("attributes_json"))
        jo.remove("document_ids")
        jo.remove("attributes_json")
        jo.remove("sku_attribute_option_types")
        jo.remove("child_skus")
        if (jo.has("variant_id")) jo.remove("variant_id")
        if (this.parent_sku_id != null) {
            // The field value replaces whatever parent_sku_id raw held.
            jo.put("parent_sku_id", this.parent_sku_id!!.`val`())
        }
        return jo

    }

    fun toQuoteJson(): JSONObject {
       // The unit is sent by its UnitOfMeasurement name, not its id.
       return  Utils.jo("unit",this.units_of_measurements?.name, "quantity",  this.quantity, "unit_price", this.unit_price, "sku_id",  this.id?.`val`())
    }

     /**
      * A missing price or quantity counts as zero; for example, unit_price 2.50 with quantity 4.0
      * gives 10.
      */
     fun total_price(): BigDecimal = (unit_price ?: Utils.toBigDecimal(0.0)).multiply(Utils.toBigDecimal(quantity ?: 0.0))
}
