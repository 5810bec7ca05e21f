/*
 * Collects how a job pays. The user picks a payment scheme from a bottom sheet, which changes the
 * compensation prompt and, for piecework, shows a unit picker filled from a server fetch. The
 * choices live in this fragment's fields and the compensation and unit inputs call onData whenever
 * they receive data. When the fragment stops, onStop copies the scheme, compensation text,
 * piecework details and the user's currency into formListener. The unit picker gets its items only
 * after onPaymentSchemeSelected has run loadPieceWorkUnits.
 */
package global.ibuild.modules.main_files.forms.job_creation

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.POJOs.GridSelection
import global.ibuild.modules.main_files.custom_views.TextInput
import global.ibuild.modules.main_files.custom_views.prompt
import global.ibuild.modules.main_files.forms.BottomSpinner
import global.ibuild.modules.main_files.forms.FormFragment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.IbuildClickListener
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager
import global.ibuild.modules.timesheets_module.ui.models.Piecework

import org.json.JSONObject

class PaymentSchemeForm : FormFragment() {
    /**
     * Stays null until the user picks a scheme; onStop then writes null for both payment_scheme
     * and payment_interval.
     */
    private var selectedPaymentScheme: PaymentScheme? = null
    /**
     * Set only by the unit picker and not cleared when the scheme changes, but onStop reports it
     * only while the scheme is piecework.
     */
    private var selectedPieceworkUnitId: ID.PieceworkUnit? = null
    
    private var loading = false
    /**
     * Read once when the fragment is created; its currency feeds both the compensation hint and
     * the currency key written in onStop.
     */
    val session = SessionManager.session()
    
    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_payment_scheme_form, container, false)
    
    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        
        // Set the inputs parent for FormFragment
        setInputsParent(requireView().findViewById(R.id.inputs))
        
        // Use an example amount in the user's currency as the compensation hint
        session.currentUserCurrency?.also {
            requireView().findViewById<TextInput>(R.id.compensation)
                .setHint(it.exampleQuantity.prettyString())
        }
        
        // Set the OCL for the payment scheme field
        requireView().findViewById<TextInput>(R.id.paymentScheme).setOnClickListener(object  : IbuildClickListener(this@PaymentSchemeForm) {
            override fun Click(view: View?) {
                
                // Each entry carries the enum itself as its value, so the item listener can turn
                // the picked row back into a PaymentScheme.
                val entries = PaymentScheme.menuValues()
                    .map {
                        GridSelection(null, it.localize(this@PaymentSchemeForm.myActivity() as Context), null, false, it)
                    }
                    .toMutableList()
                
                // The current scheme is passed in as the selection. If a picked value is not a
                // PaymentScheme, the safe cast leaves the field null, and the prompt falls back to
                // the daily one.
                BottomSpinner.newInstance(entries, selectedPaymentScheme, itemListener = { item ->
                    selectedPaymentScheme = item.value as? PaymentScheme
                    requireView().findViewById<TextInput>(R.id.paymentScheme).text = item.title
                    
                    // Update the visible fields depending on the payment scheme selected
                    onPaymentSchemeSelected()
                }).show(childFragmentManager, "payment_scheme")
            }
        })
        
        // Notify the form whenever the compensation fields receive data
        requireView().findViewById<TextInput>(R.id.compensation).setOnData {
            onData()
        }
        requireView().findViewById<TextInput>(R.id.unitName).setOnData {
            onData()
        }
    }
    
    /**
     * Fetches the piecework units, turns them into picker entries and attaches a fresh click
     * listener to unitName that opens them. Each call replaces the previous listener, so picking
     * piecework again sends a new request and rebuilds the list.
     */
    private fun loadPieceWorkUnits() {
        val url = AppConfig.PIECE_WORKS_URL()
        
        // Show loading state in the unit name field
        requireView().findViewById<TextInput>(R.id.unitName).showProgress()
        
        val request = object : IbuildJsonObjectRequest(Request.Method.GET, url, JSONObject(), Response.Listener<JSONObject> { response ->
            if (view != null && AppConfig.isResponseGoodToProceed_Without_Message_JSON(response, activity)) {
                // Hide the loading indicator
                requireView().findViewById<TextInput>(R.id.unitName).hideProgress()
                
                // The response must hold a "data" array; org.json's getJSONArray throws if the key
                // is missing or is not an array.
                val jsonArray = response.getJSONArray("data")
                
                // Entries for which Piecework.fromJson returns null are dropped. For example,
                // three objects with one unparseable give two picker rows.
                val succeededPieceWorks = (0 until jsonArray.length()).map { i ->
                    jsonArray.getJSONObject(i)
                }.mapNotNull { i ->
                    Piecework.fromJson(i)
                }
                
                // Map the piecework units to GridSelection items
                val entries = succeededPieceWorks.map { piecework ->
                    GridSelection(
                        title = piecework.name,
                        value = piecework.id
                    )
                }.toMutableList()
                
                // Set OCL on unit name to show piecework units picker
                requireView().findViewById<TextInput>(R.id.unitName).setOnClickListener(object : IbuildClickListener(this@PaymentSchemeForm) {
                    override fun Click(view: View?) {
                        // The previously chosen unit id is passed as the selection, so the sheet
                        // can mark it when reopened.
                        BottomSpinner.newInstance(
                            items = entries,
                            selected = selectedPieceworkUnitId,
                            itemListener = { item ->
                                selectedPieceworkUnitId = item.value as ID.PieceworkUnit
                                requireView().findViewById<TextInput>(R.id.unitName).text = item.title
                            }
                        ).show(childFragmentManager, "piecework_units")
                    }
                })
            }
        }, Response.ErrorListener { error ->
            Utils.toastException(activity, error)
        }) {
            // The request headers come from the shared AppConfig helper.
            override fun getHeaders(): Map<String, String> {
                return AppConfig.getHeadersForJson_LESS()
            }
        }
        
        // Volley's arguments here are an initial timeout of 0 ms, one retry and a backoff
        // multiplier of 1.
        request.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        // The tag names this request in the app-wide queue.
        AppController.getInstance().addToRequestQueue(request, "fetch piecework units")
    }
    
    /**
     * Runs while the view still exists, so requireView is usable here. The same compensation text
     * is written under several keys: with piecework and "500", payment_interval_amount,
     * price_per_piecework_lot and rate_per_hour all get "500".
     */
    override fun onStop() {
        super.onStop()
        
        // Payment scheme
        formListener?.updateFormData("payment_scheme", selectedPaymentScheme?.toKey())
        
        // Common payment interval fields
        formListener?.updateFormData("payment_interval_amount", requireView().findViewById<TextInput>(R.id.compensation).text)
        
        // lumpsum_amount is written only for the lump-sum scheme.
        if(selectedPaymentScheme == PaymentScheme.lumpsum)
            formListener?.updateFormData("lumpsum_amount", requireView().findViewById<TextInput>(R.id.compensation).text)
        
        // Fill the pieceworks related fields if applicable
        if(selectedPaymentScheme == PaymentScheme.piecework) {
            formListener?.updateFormData("price_per_piecework_lot", requireView().findViewById<TextInput>(R.id.compensation).text)
            
            // Can be null if the user chose piecework but never picked a unit.
            formListener?.updateFormData("piecework_unit_id", selectedPieceworkUnitId)
            // The lot size is always the default from string resources, since no input sets it.
            formListener?.updateFormData("lot_size", getString(R.string.default_piecework_lots_size))
        }
        
        // Hourly rate
        formListener?.updateFormData("rate_per_hour", requireView().findViewById<TextInput>(R.id.compensation).text)
        
        // Payment interval
        formListener?.updateFormData("payment_interval", selectedPaymentScheme?.toKey())
        
        // currency
        formListener?.updateFormData("currency", session.currentUserCurrency.id)
    }
    
    /**
     * Resets visibility first, so switching away from piecework hides the unit field again, then
     * sets the compensation prompt for the chosen scheme.
     */
    fun onPaymentSchemeSelected(){
        // Default compensation prompt is for daily compensations
        
        /**
         * Adjust the prompts depending on the selected payment scheme
         */
        // Unitname hidden by default
        requireView().findViewById<TextInput>(R.id.unitName).visibility = View.GONE
        // Compensation is shown for every scheme once one is picked.
        requireView().findViewById<TextInput>(R.id.compensation).visibility = View.VISIBLE
        
        // A null scheme and any value not listed here get the daily prompt.
        when(selectedPaymentScheme) {
            PaymentScheme.monthly -> requireView().findViewById<TextInput>(R.id.compensation).prompt = getString(R.string.how_much_compensation_month)
            PaymentScheme.daily -> requireView().findViewById<TextInput>(R.id.compensation).prompt = getString(R.string.how_much_compensation_day)
            PaymentScheme.hourly -> requireView().findViewById<TextInput>(R.id.compensation).prompt = getString(R.string.how_much_compensation_hour)
            PaymentScheme.piecework -> {
                // Enabling unit input field only for pieceworks since it depends on the piecework units
                requireView().findViewById<TextInput>(R.id.unitName).visibility = View.VISIBLE
                // Starts the fetch before the prompt is set; the unit field shows progress until
                // the response arrives.
                loadPieceWorkUnits()
                requireView().findViewById<TextInput>(R.id.compensation).prompt = getString(R.string.how_much_compensation_unit)
            }
            PaymentScheme.lumpsum -> requireView().findViewById<TextInput>(R.id.compensation).prompt = getString(R.string.how_much_compensation_lumpsum)
            else -> requireView().findViewById<TextInput>(R.id.compensation).prompt = getString(R.string.how_much_compensation_day)
        }
    }
}
