/*
 * Lets the user edit a JSON filter set for material-order quotations and send it back to the
 * caller as the "filters" string extra of a RESULT_OK result. onCreate reads any incoming filters,
 * builds the widgets through initFilters, and wires listeners that write straight into the filters
 * object. Quotation-state choices are kept apart in statusFilters and only merged into filters
 * when apply is pressed. A place chosen in the autocomplete screen adds lat and lng through
 * onActivityResult.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import global.ibuild.R
import global.ibuild.libraries.enums.QuotationState
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import kotlinx.android.synthetic.main.activity_order_materials_filter.*
import org.json.JSONObject

class OrderMaterialsFilter : BaseActivity() {

    private var place: Place? = null
    /**
     * Holds every filter key sent back on apply; keys from the caller that no widget touches are
     * returned unchanged.
     */
    private var filters = JSONObject()
    /**
     * Each checked QuotationState is stored with its toKey() value as both key and value, so
     * membership is a has() check.
     */
    var statusFilters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_materials_filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        if (intent.hasExtra("filters")) {
            filters = JSONObject(intent.getStringExtra("filters"))
        }

        initFilters(false)

        location.setOnClickListener { AppConfig.openPlacePickerNew(this) }

        // Progress is scaled by 1000 and stored as a string, e.g. progress 5 gives "5000".
        distance.setOnProgress { filters.put("search_radius", "${it * 1000}") }
        date.setOnDates {
            filters.put("supplier_module_quotation.date_between", it)
        }

        apply.setOnClickListener {
            // If no state is checked, any state filter received in the intent is removed.
            if (statusFilters.length() > 0) {
                // Checked keys are joined with commas, so two checked states give their two keys
                // separated by one comma.
                filters.put("supplier_module_quotation.state",
                    statusFilters.keys().asSequence().joinToString(","))
            } else {
                filters.remove("supplier_module_quotation.state")
            }
            val intent = Intent()
            intent.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    private fun initFilters(clear: Boolean) {
        location.text = ""
        // Reverses the ×1000 scale with integer division, e.g. 5000 gives 5; a missing radius
        // gives 0.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)
        date.reset()

        if (filters.length() > 0) {
            // statusFilters is replaced only when filters has content, so an empty filter set
            // leaves the current selections as they are.
            statusFilters = FilterUtils.filterFromString(Utils.getString(filters, "supplier_module_quotation.state"))
        }
        initStatus()

        if (clear) filters = JSONObject()
    }

    private fun initStatus() {
        // Clearing first keeps repeated calls from adding a second set of checkboxes.
        status.removeAllViews()
        QuotationState.values().map {
            CheckBox(this).also { chk ->
                chk.text = it.localize(this)
                chk.tag = it
                // The initial state is set before the listener is attached, so it does not write
                // back into statusFilters.
                chk.isChecked = statusFilters.has(it.toKey())
                chk.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) {
                        statusFilters.put(it.toKey(), it.toKey())
                    } else {
                        statusFilters.remove(it.toKey())
                    }
                }
            }
        }.forEach {
            status.addView(it)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are ignored unless they come from the place picker with RESULT_OK and non-null
        // data.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    place = Autocomplete.getPlaceFromIntent(data)
                    location.text = place?.address.toString()
                    filters.put("lat", place?.latLng?.latitude.toString())
                    filters.put("lng", place?.latLng?.longitude.toString())
                    // A new location resets the radius slider to FilterButton.DISTANCE_DEFAULT.
                    distance.setProgress(FilterButton.DISTANCE_DEFAULT)
                }
            }
        }
    }

}
