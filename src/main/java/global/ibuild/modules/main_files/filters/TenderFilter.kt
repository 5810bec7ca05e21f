/*
 * Edits a set of tender search filters kept in one JSONObject and returns them to the caller as a
 * JSON string extra with RESULT_OK. Incoming filters are parsed in onCreate, then initFilters
 * resets the sliders and date pickers and rebuilds four checkbox groups from the stored values.
 * Slider, date and place callbacks write straight into the filters object. Each checkbox group
 * instead toggles keys in its own JSONObject, and those keys are folded into comma-joined strings
 * only when apply is pressed.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete

import global.ibuild.R
import global.ibuild.libraries.enums.ProjectContractType
import global.ibuild.libraries.enums.ProjectType
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.users_locations.models.ServiceModel

import kotlinx.android.synthetic.main.activity_tender_filter.*

import org.json.JSONObject

class TenderFilter : BaseActivity() {
    private var place: Place? = null
    /**
     * Request parameters keyed by the names the caller expects. The object is replaced by clearAll
     * and may be replaced by initFilters, so other code should not keep a reference to an old
     * instance.
     */
    private var filters: JSONObject = JSONObject()
    /**
     * Each group object is used as a set of selected ids: only its keys are read when building the
     * result, and the values are never used.
     */
    var serviceFilters = JSONObject()
    var contractTypeFilters = JSONObject()
    var projectTypeFilters = JSONObject()
    var ratingFilters = JSONObject()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tender_filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        if (intent.hasExtra("filters"))
            // JSONObject's string constructor throws JSONException on malformed text, so the extra
            // must be a valid JSON object string.
            filters = JSONObject(intent.getStringExtra("filters"))
        // Passing false keeps the filters just loaded, so the controls start from the caller's
        // previous choices.
        initFilters(false)
        if (session.userTypeCurrentlyLoggedIn == AppConfig.customer) {
            ratingTitle.text = getString(R.string.contractor_avg_rating)
        }
        location.setOnClickListener {
            AppConfig.openPlacePickerNew(this)
        }
        distance.setOnProgress {
            // The slider value is multiplied by 1000 before storing, for example 5 becomes "5000".
            // initFilters divides by 1000 to restore the slider.
            filters.put("search_radius", (it * 1000).toString())
        }
        bid_submitted.setOnProgress { min, max ->
            filters.put("bids_between", "$min,$max")
        }
        start_date.setOnDates {
            filters.put("projects_quotation_requests.expected_start_date_between", it)
        }
        posted_date.setOnDates {
            filters.put("projects_quotation_requests.created_at_between", it)
        }
        apply.setOnClickListener {
            // Only groups with at least one selection are written; an empty group removes its
            // key. Selected keys are joined with commas, for example "3,7".
            if (serviceFilters.length() > 0)
                filters.put("services_requested", serviceFilters.keys().asSequence().joinToString(","))
            else filters.remove("services_requested")
            if (contractTypeFilters.length() > 0)
                filters.put("projects.contract_type", contractTypeFilters.keys().asSequence().joinToString(","))
            else filters.remove("projects.contract_type")
            if (projectTypeFilters.length() > 0)
                filters.put("projects.type", projectTypeFilters.keys().asSequence().joinToString(","))
            else filters.remove("projects.type")

            // Rating is sent as a single value: only the first key from the iterator is used, even
            // when several rating boxes are checked. The parameter name depends on the logged-in
            // user type.
            if (ratingFilters.length() > 0) {
                if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor)
                    filters.put("user_rating", ratingFilters.keys().next())
                else filters.put("business_rating", ratingFilters.keys().next())
            } else if (session.userTypeCurrentlyLoggedIn == AppConfig.contractor)
                filters.remove("user_rating")
            else filters.remove("business_rating")

            val intent = Intent()
            intent.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
        clearAll.setOnClickListener {
            // The filters object is emptied before initFilters runs, so sliders and dates find
            // nothing to restore and stay at their reset state.
            filters = JSONObject()
            initFilters(true)
        }
    }

    private fun initFilters(clear: Boolean) {
        location.text = ""
        bid_submitted.reset()
        posted_date.reset()
        start_date.reset()
        distance.reset()

        // The stored range is split on the comma, so "2,10" restores the slider to 2 and 10. A
        // part that is not an integer makes toInt throw.
        if (Utils.getString(filters, "bids_between") != null) {
            val split = Utils.getString(filters, "bids_between")!!.split(",")
            bid_submitted.setProgress(split.firstOrNull()?.toInt(), split.lastOrNull()?.toInt())
        }
        // A missing radius counts as 0, so the slider goes to 0 after the division.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)

        // Group sets are rebuilt only when filters has entries. With an empty object they keep
        // their current contents.
        if (filters.length() > 0) {
            serviceFilters = FilterUtils.filterFromString(Utils.getString(filters, "services_requested"))
            ratingFilters = if (session.userTypeCurrentlyLoggedIn == AppConfig.customer) {
                FilterUtils.filterFromString(Utils.getString(filters, "business_rating"))
            } else
                FilterUtils.filterFromString(Utils.getString(filters, "user_rating"))
            contractTypeFilters = FilterUtils.filterFromString(Utils.getString(filters, "projects.contract_type"))
            projectTypeFilters = FilterUtils.filterFromString(Utils.getString(filters, "projects.type"))
        }
        // The group builders read the sets to decide which boxes start checked, so they must run
        // after the sets are assigned above.
        initServices(session.projectServicesData)
        initContractType()
        initProjectType()
        initRatings()
        // Once the controls are rebuilt, the clear path replaces filters with a new empty object.
        if (clear) {
            filters = JSONObject()
        }
    }


    /**
     * Builds one checkbox per entry in the "data" array of the session's service list, keyed by
     * the service id as a string. The container is emptied first, so a rebuild from clearAll does
     * not add duplicate boxes.
     */
    private fun initServices(res: JSONObject) {
        services.removeAllViews()
        val data = res.optJSONArray("data")
        val cbs = arrayListOf<CheckBox>()
        (0 until data.length()).forEach {
            val model = ServiceModel.fromJson(data.getJSONObject(it))
            val cb = CheckBox(this)
            cb.text = model.localized_name
            cb.setTextColor(colorStateList(this, R.color.check_text))
            cb.setBackgroundResource(R.drawable.check)
            cb.setButtonDrawable(null)
            cb.tag = model.id
            // The checked state is set before the listener is attached, so this initial state does
            // not write into serviceFilters.
            cb.isChecked = serviceFilters.has(model.id.toString())

            cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) serviceFilters.put(model.id.toString(), model.id)
                else serviceFilters.remove(model.id.toString())
            }
            cbs.add(cb)
        }
        cbs.forEach {
            services.addView(it)
        }
    }


    /**
     * Builds a checkbox for each contract type value. Both the set key and the stored value come
     * from toKey(), and that key is what apply joins into the result.
     */
    private fun initContractType() {
        contract_type.removeAllViews()
        val data = ProjectContractType.values()
        val cbs = arrayListOf<CheckBox>()
        data.forEach {
            val cb = CheckBox(this)
            cb.text = it.localize(this)
            cb.setTextColor(colorStateList(this, R.color.check_text))
            cb.setBackgroundResource(R.drawable.check)
            cb.setButtonDrawable(null)
            cb.tag = it
            cb.isChecked = contractTypeFilters.has(it.toKey())

            cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) contractTypeFilters.put(it.toKey(), it.toKey())
                else contractTypeFilters.remove(it.toKey())
            }
            cbs.add(cb)
        }
        cbs.forEach {
            contract_type.addView(it)
        }
    }


    /**
     * Same pattern as initContractType, driven by the project type values and projectTypeFilters.
     */
    private fun initProjectType() {
        project_type.removeAllViews()
        val data = ProjectType.values()
        val cbs = arrayListOf<CheckBox>()
        data.forEach {
            val cb = CheckBox(this)
            cb.text = it.localize(this)
            cb.setTextColor(colorStateList(this, R.color.check_text))
            cb.setBackgroundResource(R.drawable.check)
            cb.setButtonDrawable(null)
            cb.tag = it
            cb.isChecked = projectTypeFilters.has(it.toKey())

            cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) projectTypeFilters.put(it.toKey(), it.toKey())
                else projectTypeFilters.remove(it.toKey())
            }
            cbs.add(cb)
        }
        cbs.forEach {
            project_type.addView(it)
        }
    }


    /**
     * Builds four rating boxes from 4 down to 1 stars. For 3, the label is "★ ★ ★ & Up" and the
     * set key is "3".
     */
    private fun initRatings() {
        ratings.removeAllViews()
        val cbs = arrayListOf<CheckBox>()
        (4 downTo 1).forEach {
            val cb = CheckBox(this)

            var star = ""
            (0 until it).forEach {
                star += "★ "
            }
            cb.text = "$star& Up"
            cb.setTextColor(colorStateList(this, R.color.check_text))
            cb.setBackgroundResource(R.drawable.check)
            cb.setButtonDrawable(null)
            cb.tag = it
            cb.isChecked = ratingFilters.has(it.toString())

            cb.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) ratingFilters.put(it.toString(), it)
                else ratingFilters.remove(it.toString())
            }
            cbs.add(cb)
        }
        cbs.forEach {
            ratings.addView(it)
        }
    }


    /**
     * Only a successful autocomplete result is handled. The chosen place is kept, its address is
     * shown, and its coordinates are stored as strings under "lat" and "lng".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 5050: place picker request
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            data?.let {
                val place = Autocomplete.getPlaceFromIntent(it)
                this.place = place
                val address = place?.address.toString()
                location.text = address
                filters.put("lat", place?.latLng?.latitude.toString())
                filters.put("lng", place?.latLng?.longitude.toString())
                // The distance slider is moved to FilterButton's default once a location is
                // chosen.
                distance.setProgress(FilterButton.DISTANCE_DEFAULT)
            }
        }
    }
}
