/*
 * Holds one pricing option of an insurance offering: a duration with individual and group costs.
 * fromJson is the only builder, given the private constructor, and getName turns the duration into
 * a localized label using string resources.
 */
package global.ibuild.modules.insurance_module.models

import android.content.Context
import global.ibuild.R
import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject
import java.io.Serializable

class InsurancePricing private constructor() : AbstractModel(), Serializable{

    var id: ID.Insurance? = null
    var offeringId: ID.Insurance? = null
    /**
     * Defaults to 0 until fromJson overwrites it with the parsed value.
     */
    var duration: Int? = 0
    var individualCost: Double? = null
    var groupCost: Double? = null
    var currency: String? = null

    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    companion object{
        fun fromJson(json: JSONObject): InsurancePricing {
            val pricing = InsurancePricing()
            pricing.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            pricing.offeringId = ID.Insurance.wrap(Utils.getLong(json, "offering_id"))
            pricing.duration = Utils.getInteger(json, "duration")
            pricing.individualCost = Utils.getDouble(json, "individual_cost")
            pricing.groupCost = Utils.getDouble(json, "group_cost")
            pricing.currency = Utils.getString(json, "currency")
            return pricing
        }
    }

    fun getName(context: Context): String{
        // Duration 1 uses month_args and 2 through 11 use months_args, both formatted with the
        // duration, so 6 gives months_args with 6; 12, 0, null or any other value falls to the
        // annual label.
        return when(duration){
            1 -> context.getString(R.string.month_args, duration)
            in 2..11 -> context.getString(R.string.months_args, duration)
            else -> context.getString(R.string.annual)
        }
    }
}
