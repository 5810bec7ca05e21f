/*
 * Shows a business's availability for a quotation request as a step in a wallet sheet. newInstance
 * stores the two IDs on fields, and ViewCreated passes them to ProjectUtils.loadAvailability. The
 * result is copied into mutable collections for the AvailabilityWidget. The action button passes
 * this fragment's arguments to listener.goNext, and cancel calls listener.cancel.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import global.ibuild.R
import global.ibuild.modules.payments_module.fragments.steps.WalletSheetFragment
import global.ibuild.modules.projects_module.ProjectUtils
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener

class AvailabilityFragment  : WalletSheetFragment(){
    /**
     * Set only through newInstance and held as plain fields rather than in the arguments bundle.
     */
    var businessID: ID.Business? = null
    var quoteRequestId: ID.QuotationRequest? = null

    companion object {
        fun newInstance(businessID: ID.Business?, quoteRequestId: ID.QuotationRequest?): AvailabilityFragment {
            val fragment = AvailabilityFragment()
            fragment.businessID = businessID
            fragment.quoteRequestId = quoteRequestId
            return fragment
        }
    }

    override fun CreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_availability, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        // Only the first callback acts, replacing the widget's data with mutable copies of each
        // day's list; the other two callbacks do nothing.
        ProjectUtils.loadAvailability(requireActivity(), businessID, quoteRequestId, {responsDT->
            requireView().findViewById<global.ibuild.modules.main_files.custom_views.AvailabilityWidget>(R.id.availability).setAvailability(responsDT.mapValues { it.value.toMutableList() }.toMutableMap())
        }, {

        }, {

        });

        requireView().findViewById<TextView>(R.id.btn_action).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {
                (listener)?.goNext(arguments)
            }

        });

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener(object : IbuildClickListener(this) {
            override fun Click(v: View) {
                (listener)?.cancel()
            }
        });


        // The button is enabled right after the load is started, without waiting for its result.
        requireView().findViewById<TextView>(R.id.btn_action).isEnabled = true
    }


}
