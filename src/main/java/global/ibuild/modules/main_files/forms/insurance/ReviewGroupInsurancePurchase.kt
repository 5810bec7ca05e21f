/*
 * Shows a read-only summary of a group insurance purchase form, taken from the shared form
 * payload: the number of workers, the start date, the offering name and the per-worker and total
 * cost. Tapping any summary field asks the form listener to navigate to a form page by index. The
 * values are re-read in onResume, so returning from an edited page shows current data. Next is
 * enabled as soon as the view is created, without checking the payload.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import global.ibuild.R
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.insurance_module.models.InsurancePricing
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.SessionManager

import kotlinx.android.synthetic.main.fragment_review_group_insurance_purchase.view.*

import org.json.JSONArray

class ReviewGroupInsurancePurchase : FormFragment() {

    private val session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_review_group_insurance_purchase, container, false
        )
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Page indexes per field: workers 0, type 1, length 2, start date 3.
        Utils.setOnClickListener(this.view!!.workers.getEditView(), View.OnClickListener {
            formListener?.navigateTo(0)
        })

        Utils.setOnClickListener(this.view!!.type.getEditView(), View.OnClickListener {
            formListener?.navigateTo(1)
        })

        Utils.setOnClickListener(this.view!!.startDate.getEditView(), View.OnClickListener {
            formListener?.navigateTo(3)
        })

        Utils.setOnClickListener(this.view!!.length.getEditView(), View.OnClickListener {
            formListener?.navigateTo(2)
        })

        formListener?.enableNext()
    }

    override fun onResume() {
        super.onResume()
        // A missing or non-array "workers" value counts as zero workers.
        val workers = formListener?.getPayloadValue("workers") as? JSONArray
        val count = workers?.length() ?: 0
        // Exactly one worker uses the singular string; zero or several use the plural.
        this.view!!.workers.setText(
            if (count == 1) getString(R.string.worker_args, count)
            else getString(R.string.workers_args, count)
        )

        (formListener?.getPayloadValue("dates") as? JSONArray)?.let { array ->
            val date = Utils.toDate(array.get(0) as String)
            // Only the first entry of "dates" is shown, and it must be a date string; if "dates"
            // is not a JSONArray the field is left unchanged.
            this.view!!.startDate.setText(Utils.prettyPrintDateTime(date, Utils.PrettyDateType.COMPACT))
        }

        // Requires the payload to hold an InsurancePricing under this key; a null groupCost is
        // priced as 0.0.
        val pricing = formListener?.getPayloadValue("insurance_pricing") as InsurancePricing
        val costValue = pricing.groupCost ?: 0.0
        // The total is the per-worker cost times the worker count, e.g. 12.5 for 4 workers gives
        // 50.0. Both pass through toString before becoming BigDecimal.
        val costString = getString(
            R.string.group_insurance_pricing_args,
            pricing.getName(this.myActivity()),
            CurrencyQuantity(
                costValue.toString().toBigDecimal(),
                session.getCurrentUserCurrency()
            ).prettyString(),
            CurrencyQuantity(
                (costValue * count).toString().toBigDecimal(),
                session.getCurrentUserCurrency()
            ).prettyString()
        )
        this.view!!.type.setText(formListener?.getPayloadValue("insurance_offering_name"))
        // The length field displays the pricing text, not a duration.
        this.view!!.length.setText(costString)
    }
}
