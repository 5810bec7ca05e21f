/*
 * Models one selectable value of an attribute option type. fromJson fills the fields from JSON.
 * The raw getter gives back the stored JSON or builds new JSON from the fields. equals and
 * hashCode compare only the five fields and ignore raw. SkuAttibuteOptionType.toUpdatedJson
 * serializes options through raw.
 */
package global.ibuild.modules.fundimjanja.POJOs

import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable

/**
 * Sku Attribute Option
 */
data class SkuAttributeOption (

    var attribute_id: Long? = null,

    var attribute_option_type_id: Long? = null,

    var core_attribute_description: String? = null,

    var core_attribute_id: Int? = null,

    var id: Long? = null,
): BaseModel(), Serializable{

    /**
     * The setter only passes the value to BaseModel. The getter is what decides which JSON is
     * used.
     */
    override var raw: JSON?
        set(value) { super.raw = value }
        get() {
        // Stored JSON is used only when it is non-null and has at least one key. Null or empty
        // JSON falls through to the rebuild below.
        if(super.raw != null && super.raw!!.keys().asSequence().toList().isNotEmpty()) return super.raw

        // A new object is built on every call, so changes made to it are not kept.
        val json = JSON()
        json.put("id", this.id)
        json.put("attribute_option_type_id", this.attribute_option_type_id)
        json.put("attribute_id", this.attribute_id)
        json.put("core_attribute_id", this.core_attribute_id)
        json.put("core_attribute_description", this.core_attribute_description)

        return json
    }

    /**
     * Prints "null" when the description is missing. SkuAttibuteOptionType matches this same
     * description against "other".
     */
    override fun toString(): String {
        return "${core_attribute_description}"
    }

    companion object{
        /**
         * core_attribute_id is read as an Int and the other ids as Longs.
         */
        fun fromJson(json: JSON): SkuAttributeOption{
            val obj = SkuAttributeOption()
            obj.id = Utils.getLong(json, "id")
            obj.attribute_option_type_id = Utils.getLong(json, "attribute_option_type_id")
            obj.attribute_id = Utils.getLong(json, "attribute_id")
            obj.core_attribute_id = Utils.getInteger(json, "core_attribute_id")
            obj.core_attribute_description = Utils.getString(json, "core_attribute_description")

            obj.initJson(json)

            return obj
        }

    }

    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other !is SkuAttributeOption) return false

        return (this.attribute_id == other.attribute_id) &&
            (this.attribute_option_type_id == other.attribute_option_type_id) &&
            (this.core_attribute_description == other.core_attribute_description) &&
            (this.core_attribute_id == other.core_attribute_id) &&
            (this.id == other.id)
    }

    override fun hashCode(): Int {
        var result = attribute_id?.hashCode()?:0
        result = (result * 31) + (attribute_option_type_id?.hashCode()?:0)
        result = (result * 31) + (core_attribute_description?.hashCode()?:0)
        result = (result * 31) + (core_attribute_id?.hashCode()?:0)
        result = (result * 31) + (id?.hashCode()?:0)

        return result
    }

}
