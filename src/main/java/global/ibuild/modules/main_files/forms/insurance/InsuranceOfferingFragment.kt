/*
 * Form step in which the user picks a group insurance offering. loadOfferings fetches offerings
 * and coverages in one list request, attaches coverages to offerings by offering id and fills the
 * adapter, switching between the loading, list and empty views. Tapping an offering enables Next
 * and opens InsuranceOfferingBottomSheet with its details. onResume restores a selection stored
 * earlier in the form payload. isGoodToGo writes the adapter's current selection back into the
 * form data and queues the pricing step for it.
 */
package global.ibuild.modules.main_files.forms.insurance

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy

import global.ibuild.R
import global.ibuild.modules.insurance_module.adapters.InsuranceOfferingsAdapter
import global.ibuild.modules.insurance_module.interfaces.InsuranceOfferingListener
import global.ibuild.modules.insurance_module.models.InsuranceCoverage
import global.ibuild.modules.insurance_module.models.InsuranceOffering
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

class InsuranceOfferingFragment : FormFragment(), InsuranceOfferingListener {

    private val session = SessionManager.session()
    /**
     * Used as the log tag and as the tag of the details bottom sheet.
     */
    private val TAG = javaClass.simpleName

    private lateinit var offeringsAdapter: InsuranceOfferingsAdapter
    private lateinit var selectedOffering: InsuranceOffering

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_insurance_offering, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // The button reads Next on a fresh step; onResume switches it to Update when the form
        // already holds an offering.
        getFormListener()?.updateNextText(getString(R.string.next))

        offeringsAdapter = InsuranceOfferingsAdapter(session, InsuranceType.GROUP, this)

        requireView().findViewById<RecyclerView>(R.id.recycler).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(myActivity())
            adapter = offeringsAdapter
        }

        loadOfferings()
    }

    private fun loadOfferings() {
        // Clearing first keeps a repeated load from appending a second copy of the offerings.
        offeringsAdapter.clear()
        hideViews(
            requireView().findViewById(R.id.emptyLayout),
            requireView().findViewById(R.id.recycler)
        )
        showViews(requireView().findViewById(R.id.loading))

        val url = AppConfig.INSURANCE_URL()
        // Both URIs go into one list query. The response's data array is read by position, index 0
        // for offerings and index 1 for coverages, so their order here has to match.
        val uris = Utils.makeSimpleListQueryBody(session, "${url}offerings", "${url}coverage")

        val request = Utils.makeSimpleListQuery(session, this, { response ->
            try {
                Utils.LogI(TAG, "Response: ", response)
                val organized = Utils.getJSONArray(response, "data")

                // A missing or empty data array shows the same empty state as an exception thrown
                // during parsing.
                if (organized != null && organized.length() > 0) {
                    val offerings = Utils.getJSONArray(Utils.getJSONObject(organized, 0), "data")
                    val coverages = Utils.getJSONArray(Utils.getJSONObject(organized, 1), "data")

                    val offeringsList = (0 until offerings.length()).map {
                        InsuranceOffering.fromJson(Utils.getJSONObject(offerings, it))
                    }

                    val coveragesList = (0 until coverages.length()).map {
                        InsuranceCoverage.fromJson(Utils.getJSONObject(coverages, it))
                    }

                    // Attach to each offering the coverages that reference its id
                    offeringsList.forEach { offering ->
                        offering.coverages = coveragesList.filter { coverage ->
                            coverage.offeringId?.`val`() == offering.id?.`val`()
                        };
                    }

                    // Reached only when parsing did not throw, so the list is shown only with
                    // offerings whose coverages are already joined.
                    hideViews(
                        requireView().findViewById(R.id.loading),
                        requireView().findViewById(R.id.emptyLayout)
                    )

                    showViews(
                        requireView().findViewById(R.id.recycler)
                    )

                    offeringsAdapter.addOfferings(offeringsList)
                } else {
                    Utils.LogE(TAG, "No data")
                    showEmptyState()
                }
            } catch (e: Exception) {
                showEmptyState()
                Utils.LogE(TAG, "Error loading insurance offerings: $e")
            }
        }, uris)

        // Volley policy with a 0 ms initial timeout, one retry and a backoff multiplier of 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }

    override fun onResume() {
        super.onResume()

        (getFormListener()?.getPayloadValue("insurance_offering") as? Long)?.run {
            // The stored id is a raw Long; wrapping it as an insurance ID lets the adapter mark
            // the matching row. Next is enabled because a choice already exists.
            offeringsAdapter.setSelected(ID.Insurance.wrap(this))
            getFormListener()?.enableNext()
            getFormListener()?.updateNextText(getString(R.string.update))
        }
    }

    override fun onOfferingSelected(offering: InsuranceOffering) {
        getFormListener()?.enableNext()
        // Next is enabled by the tap itself, whether or not the details sheet is closed
        // afterwards.
        selectedOffering = offering

        InsuranceOfferingBottomSheet.newInstance(offering).show(childFragmentManager, TAG)
    }

    /**
     * Used both for an empty response and for an exception, so either case shows the fetch-error
     * message and icon.
     */
    private fun showEmptyState() {
        requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.error_fetching_insurance)
        requireView().findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_browse_insurance_products)

        hideViews(
            requireView().findViewById(R.id.loading),
            requireView().findViewById(R.id.recycler)
        )
        showViews(
            requireView().findViewById(R.id.emptyLayout)
        )
    }

    override fun isGoodToGo(): Boolean {
        // A different offering than the stored one invalidates the chosen pricing
        (getFormListener()?.getPayloadValue("insurance_offering") as? Long)?.run {
            // Example: the payload holds 7 and the adapter now has offering 9 selected, so the
            // stored pricing is removed. With 7 still selected, the pricing is kept.
            if (offeringsAdapter.getSelected().id?.`val`() != this) {
                getFormListener()?.removeValue("insurance_pricing")
            }
        }

        // The offering is read from the adapter, so a restored selection works as well as a tapped
        // one.
        getFormListener()?.addFormNext("pricing", InsurancePricingFragment.newInstance(offeringsAdapter.getSelected()))

        // The id written here is what onResume reads back as a Long to restore the selection; the
        // name is stored alongside it.
        getFormListener()?.updateFormData("insurance_offering", offeringsAdapter.getSelected().id?.`val`())
        getFormListener()?.updateFormData("insurance_offering_name", offeringsAdapter.getSelected().name)

        // The step's result comes from FormFragment, after the form data has been updated.
        return super.isGoodToGo()
    }

}
