/*
 * Describes one coverage item of an insurance offering, built from JSON by fromJson, which is the
 * only way to create it given the private constructor. Besides the parsed fields, drawable maps
 * the coverage name to an icon resource for display.
 */
package global.ibuild.modules.insurance_module.models

import global.ibuild.R
import global.ibuild.libraries.AbstractModel
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import org.json.JSONObject
import java.io.Serializable
import java.util.Locale

class InsuranceCoverage private constructor() : AbstractModel(), Serializable{

    var id: ID.Insurance? = null
    var offeringId: ID.Insurance? = null
    var name: String? = null
    var maximumBenefit: Double? = null
    var currency: String? = null
    var icon: String? = null
    var iconColor: String? = null

    override fun getPrimaryId(): Long? {
        return id?.`val`()
    }

    companion object{
        fun fromJson(json: JSONObject): InsuranceCoverage {
            val coverage = InsuranceCoverage()
            coverage.id = ID.Insurance.wrap(Utils.getLong(json, "id"))
            coverage.offeringId = ID.Insurance.wrap(Utils.getLong(json, "insurance_offering_id"))
            coverage.name = Utils.getString(json, "insurance_coverage_name")
            coverage.maximumBenefit = Utils.getDouble(json, "maximum_benefit")
            coverage.currency = Utils.getString(json, "currency")
            coverage.icon = Utils.getString(json, "icon")
            coverage.iconColor = Utils.getString(json, "icon_color")
            return coverage
        }
    }

    /**
     * Lowercases name with the default locale before matching, so "Accidental Death" becomes
     * "accidental death" and gives ic_death; both death names share ic_death, and a null name or
     * any unlisted name falls to ic_medical.
     */
    val drawable: Int get() {
        return when(name?.lowercase(Locale.getDefault())){
            "accidental dental expenses" -> R.drawable.ic_dental
            "permanent total disability" -> R.drawable.ic_disability
            "death last expense" -> R.drawable.ic_death
            "accidental death" -> R.drawable.ic_death
            else -> R.drawable.ic_medical
        }
    }
}
