/*
 * Presents a screen for editing development-search filters and returns them to the caller as a
 * JSON string. Incoming filters arrive as a "filters" intent extra and are loaded into one
 * JSONObject that every control's listener writes into. Distance, percent-complete and block
 * sliders, yes/no radio pairs and a place picker each put string values under fixed keys. Apply
 * sends the JSON back with RESULT_OK, and clear-all empties it.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import kotlinx.android.synthetic.main.activity_developments_filter.*
import org.json.JSONObject

class DevelopmentFilter : BaseActivity() {

    /**
     * Last place chosen in the autocomplete screen; it is set only in onActivityResult.
     */
    private var place: Place? = null

    private var filters: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_developments_filter)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)


        if (intent.hasExtra("filters")) {
            filters = JSONObject(intent.getStringExtra("filters"))
        }

        initFilters(false)

        location.setOnClickListener {
            AppConfig.openPlacePickerNew(this)
        }

        // Slider units are multiplied by 1000, so a progress of 5 stores "5000"; initFilters
        // divides by 1000 to restore the slider.
        distance.setOnProgress {
            filters.put("search_radius", (it * 1000).toString())
        }

        percent_complete.setOnProgress { s, e ->
            filters.put("percent_complete_between", "$s,$e")
        }

        blocks.setOnProgress { s, e ->
            filters.put("blocks_between", "$s,$e")
        }

        // Each radio writes only when it becomes checked, so unchecking one never removes the key
        // already stored.
        active_works_no.setOnCheckedChangeListener { _, b ->
            if (b)
                filters.put("has_active_works", "false")
        }

        active_works_yes.setOnCheckedChangeListener { _, b ->
            if (b)
                filters.put("has_active_works", "true")
        }

        orders_no.setOnCheckedChangeListener { _, b ->
            if (b)
                filters.put("has_orders", "false")
        }

        orders_yes.setOnCheckedChangeListener { _, b ->
            if (b)
                filters.put("has_orders", "true")
        }

        // The filters go back as a JSON string under the same "filters" key that onCreate reads,
        // so the caller can pass them in again.
        apply.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("filters", filters.toString())
            }); finish()
        }

        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }


    /**
     * Resets every control; only the distance slider is restored from the current filters, and the
     * JSON is replaced only when clear is true.
     */
    private fun initFilters(clear: Boolean) {
        location.text = ""

        // A missing radius falls back to 0, which puts the slider at zero.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)
        percent_complete.reset()
        blocks.reset()

        active_works_no.isChecked = false
        active_works_yes.isChecked = false

        orders_no.isChecked = false
        orders_yes.isChecked = false

        if (clear)
            filters = JSONObject()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful autocomplete result with data updates the location text and the
        // coordinates.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            place = Autocomplete.getPlaceFromIntent(data)
            val address = place?.address.toString()
            location.text = address

            val latLng = place?.latLng
            // Coordinates are stored as strings, as are all the other filter values.
            filters.put("lat", latLng?.latitude.toString())
            filters.put("lng", latLng?.longitude.toString())

        }
    }
}
