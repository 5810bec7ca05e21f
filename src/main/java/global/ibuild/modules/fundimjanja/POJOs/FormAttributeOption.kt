/*
 * Models one selectable attribute option that fromJson builds from JSON, that raw turns back into
 * JSON, and that moves between Android components as a Parcelable. Only id and description travel
 * through a parcel, so the other typed fields come back null after a round trip.
 */
package global.ibuild.modules.fundimjanja.POJOs

import android.os.Parcel
import android.os.Parcelable
import global.ibuild.modules.main_files.custom_views.JSON
import global.ibuild.modules.shared_files.Utils
import java.io.Serializable

class FormAttributeOption (
        var attribute_id: Long? = null,
        var attribute_option_type_id: Long? = null,
        /**
         * Core Attribute Option Description
         */
        var core_attribute_description: String? = null,
        /**
         * Core Attribute Option ID
         */
        var core_attribute_id: Int? = null,

        var id: Long? = null): BaseModel(), Parcelable, Serializable {

	/**
	 * Selection state for the UI; it is not written to the parcel or to the JSON that raw builds.
	 */
	var selected = false

	constructor(inn: Parcel) : this() {
		// Reads in the order writeToParcel writes, id first and then description. Changing one
		// side without the other misreads the parcel.
		this.id = inn.readValue(Long::class.java.classLoader) as Long?
		this.core_attribute_description = inn.readString()
	}

	// Reads the base model's JSON; writes only this class's own field
	override var raw: JSON? = null
		get() {
			// Returns the base model's stored JSON when it has at least one key. If it is absent
			// or empty, a new JSON is built from the five typed fields.
			if (super.raw != null) {
				val keys = super.raw?.keys()?.asSequence()?.toList()
				if (!(keys?.isEmpty()!!)) {
					return super.raw
				}
			}

			val json = JSON()
			json.put("id", id)
			json.put("attribute_option_type_id", attribute_option_type_id)
			json.put("attribute_id", attribute_id)
			json.put("core_attribute_id", core_attribute_id)
			json.put("core_attribute_description", core_attribute_description)

			return json
		}
		set(raw) {
			field = raw
		}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(id)
		parcel.writeString(core_attribute_description)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object {

		@JvmField
		val CREATOR: Parcelable.Creator<FormAttributeOption> = object : Parcelable.Creator<FormAttributeOption> {
			override fun createFromParcel(`in`: Parcel): FormAttributeOption {
				return FormAttributeOption(`in`)
			}

			override fun newArray(size: Int) : Array<FormAttributeOption?>  {
				return arrayOfNulls(size)
			}
		}

		fun fromJson(json: JSON): FormAttributeOption {
			val formAttributeOption = FormAttributeOption()
			formAttributeOption.id = Utils.getLong(json, "id")
			formAttributeOption.attribute_option_type_id = Utils.getLong(json, "attribute_option_type_id")
			formAttributeOption.attribute_id = Utils.getLong(json, "attribute_id")
			formAttributeOption.core_attribute_id = Utils.getInteger(json, "core_attribute_id")
			formAttributeOption.core_attribute_description = Utils.getString(json, "core_attribute_description")
			formAttributeOption.initJson(json)
			return formAttributeOption
		}
	}
}
