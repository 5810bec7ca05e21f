/*
 * Edits a JSON filter object for bid listings and returns it to the caller as a string result with
 * RESULT_OK. The incoming "filters" extra seeds three selection objects, one each for sections,
 * services and quotation statuses, whose keys record what is checked. Checkboxes are built from
 * session data and the status enum, and each one writes straight into its selection object. On
 * apply, each selection's keys are joined with commas into the filter object, or that entry is
 * removed when nothing is selected.
 */
package global.ibuild.modules.main_files.filters

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import global.ibuild.R
import global.ibuild.libraries.enums.QuotationStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.users_locations.models.SectionModel
import global.ibuild.modules.users_locations.models.ServiceModel

import kotlinx.android.synthetic.main.activity_bids_filter.*

import org.json.JSONArray
import org.json.JSONObject

class BidsFilter : BaseActivity() {
    /**
     * Working filter that apply returns; it holds the date range and the joined selection strings.
     */
    private var filters = JSONObject()

    /**
     * Selection sets: only the keys matter, one per checked item, and only the keys are read when
     * apply builds the result.
     */
    var statusFilters = JSONObject()
    var sectionsFilters = JSONObject()
    var servicesFilters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bids_filter)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        // Without the extra, an empty filter is used and no selections are restored.
        if (intent.hasExtra("filters"))
            filters = JSONObject(intent.getStringExtra("filters"))

        initFilters(false)

        // The date widget's value is stored as soon as it is picked, not on apply.
        posted_date.setOnDates {
            filters.put("projects_quotations.created_at_between", it)
        }

        apply.setOnClickListener {
            // Example: keys "3" and "7" in sectionsFilters become "sections" = "3,7" in the
            // object's key order; an empty selection removes the key, so the result carries no
            // empty entry.
            if (sectionsFilters.length() > 0)
                filters.put(
                    "sections",
                    sectionsFilters.keys().asSequence().joinToString(",")
                )
            else
                filters.remove("sections")

            if (servicesFilters.length() > 0)
                filters.put(
                    "services",
                    servicesFilters.keys().asSequence().joinToString(",")
                )
            else
                filters.remove("services")

            if (statusFilters.length() > 0)
                filters.put(
                    "status",
                    statusFilters.keys().asSequence().joinToString(",")
                )
            else
                filters.remove("status")

            val data = Intent()
            data.putExtra("filters", filters.toString())
            setResult(RESULT_OK, data)
            finish()
        }

        // Replaces the filter object, then resets the date widget and rebuilds the checkbox groups
        // through initFilters.
        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    /**
     * Rebuilds the date widget and all three checkbox groups. Selections are re-parsed from the
     * filter object only when it has entries, and reset=true empties the filter object afterwards.
     */
    private fun initFilters(reset: Boolean) {
        posted_date.reset()

        if (filters.length() > 0) {
            // Each comma-separated string stored by apply is turned back into a selection object,
            // so a reopened screen shows the same checks.
            sectionsFilters = FilterUtils.filterFromString(Utils.getString(filters, "sections"))
            servicesFilters = FilterUtils.filterFromString(Utils.getString(filters, "services"))
            statusFilters = FilterUtils.filterFromString(Utils.getString(filters, "status"))
        }

        initSections(session.projectSectionsData)
        initServices(session.projectServicesData)
        initStatuses()

        if (reset) {
            filters = JSONObject()
        }
    }

    private fun initSections(res: JSONObject) {
        // Clearing first keeps repeated calls from stacking duplicate checkboxes.
        sections.removeAllViews()

        val data: JSONArray = res.optJSONArray("data")

        (0 until data.length())
            .map { data.getJSONObject(it).let { object_ ->
                SectionModel.fromJson(object_) } }
            .map { el ->
                CheckBox(this).apply {
                    text = el.localized_name
                    setTextColor(colorStateList(R.color.check_text))
                    setBackgroundResource(R.drawable.check)
                    setButtonDrawable(null)
                    tag = el.id
                    // Checked state is set before the listener is attached, so restoring it does
                    // not write into the selection.
                    isChecked = sectionsFilters.has(el.id.toString())
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked)
                            // The id's string form is the key, which matches the has() check above
                            // and the keys joined on apply.
                            sectionsFilters.put(el.id.toString(), el.id)
                        else
                            sectionsFilters.remove(el.id.toString())
                    }
                }
            }.forEach { sections.addView(it) }
    }

    private fun initServices(res: JSONObject) {
        services.removeAllViews()

        val data: JSONArray = res.optJSONArray("data")

        (0 until data.length())
            .map { data.getJSONObject(it).let { object_ ->
                ServiceModel.fromJson(object_) } }
            .map { el ->
                CheckBox(this).apply {
                    text = el.localized_name
                    setTextColor(colorStateList(R.color.check_text))
                    setBackgroundResource(R.drawable.check)
                    setButtonDrawable(null)
                    tag = el.id
                    isChecked = servicesFilters.has(el.id.toString())
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked)
                            servicesFilters.put(el.id.toString(), el.id)
                        else
                            servicesFilters.remove(el.id.toString())
                    }
                }
            }.forEach { services.addView(it) }
    }

    private fun initStatuses() {
        status.removeAllViews()

        QuotationStatus.values()
            .map { el ->
                CheckBox(this).apply {
                    text = el.localize(this@BidsFilter)
                    tag = el
                    // Statuses use toKey() as both key and value, so the joined status filter
                    // lists those keys.
                    isChecked = statusFilters.has(el.toKey())
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked)
                            statusFilters.put(el.toKey(), el.toKey())
                        else
                            statusFilters.remove(el.toKey())
                    }
                }
            }.forEach { status.addView(it) }
    }
}
