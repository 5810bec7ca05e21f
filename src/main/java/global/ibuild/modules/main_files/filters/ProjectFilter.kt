/*
 * Lets the user edit a JSON filter set for projects and return it to the caller as the "filters"
 * string extra of a RESULT_OK result. Incoming filters are parsed in onCreate, each widget
 * listener writes its key into the same filters object, and apply sends that object back. A place
 * chosen in the autocomplete screen adds lat and lng through onActivityResult.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete
import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import kotlinx.android.synthetic.main.activity_project_filter.*
import org.json.JSONObject

class ProjectFilter : BaseActivity() {

    private var place: Place? = null
    private var filters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_project_filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        if (intent.hasExtra("filters")) {
            filters = JSONObject(intent.getStringExtra("filters"))
        }

        initFilters(false)

        location.setOnClickListener { AppConfig.openPlacePickerNew(this) }

        distance.setOnProgress { filters.put("search_radius", "${it * 1000}") }
        // Range widgets store both ends as one "start,end" string, e.g. 2 and 4 bedrooms give
        // "2,4".
        bedrooms.setOnProgress { start, end ->
            filters.put("bedrooms_between", "$start,$end")
        }
        percent_complete.setOnProgress { start, end ->
            filters.put("percent_completed_between", "$start,$end")
        }
        bathrooms.setOnProgress { start, end ->
            filters.put("bathrooms_between", "$start,$end")
        }
        last_updated.setOnDates {
            filters.put("projects.updated_at_between", it)
        }
        posted_date.setOnDates {
            filters.put("projects.created_at_between", it)
        }

        // Unlike the order filter, no extra merge step is needed here because every listener has
        // already written into filters.
        apply.setOnClickListener {
            val intent = Intent()
            intent.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        clearAll.setOnClickListener {
            // Replacing filters before initFilters makes the radius read back as 0, so the slider
            // is set to zero.
            filters = JSONObject()
            initFilters(true)
        }
    }

    /**
     * Every widget is reset, but only the distance slider is restored from filters. Other incoming
     * keys stay in filters and are returned on apply unless a widget overwrites them.
     */
    private fun initFilters(clear: Boolean) {
        location.text = ""
        percent_complete.reset()
        posted_date.reset()
        last_updated.reset()
        distance.reset()
        bathrooms.reset()
        bedrooms.reset()
        // Integer division undoes the ×1000 scale, e.g. "search_radius" 3000 gives progress 3; a
        // missing key gives 0.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)

        if (clear) filters = JSONObject()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    place = Autocomplete.getPlaceFromIntent(data)
                    location.text = place?.address.toString()
                    filters.put("lat", place?.latLng?.latitude.toString())
                    filters.put("lng", place?.latLng?.longitude.toString())
                    // Picking a location resets the radius slider to
                    // FilterButton.DISTANCE_DEFAULT.
                    distance.setProgress(FilterButton.DISTANCE_DEFAULT)
                }
            }
        }
    }

}
