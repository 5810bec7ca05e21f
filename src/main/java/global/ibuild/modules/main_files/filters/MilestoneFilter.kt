/*
 * Lets the user edit a set of milestone filters held as a JSONObject, which arrives as the string
 * extra "filters" and is returned the same way with RESULT_OK when Apply is pressed. The date and
 * amount widgets write into filters as soon as they change. Section and status choices are kept in
 * two separate JSONObjects used as sets and are merged into filters as comma-joined strings only
 * on Apply. initFilters must run after filters is loaded, because it rebuilds both sets and their
 * checkboxes from the "sections" and "status" entries.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import global.ibuild.R
import global.ibuild.libraries.enums.MilestoneStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.users_locations.models.SectionModel
import kotlinx.android.synthetic.main.activity_milestone_filter.*
import org.json.JSONObject

class MilestoneFilter : BaseActivity() {

    private var filters = JSONObject()
    /**
     * Used as a set: each checked status is stored with its toKey() value as both key and value.
     */
    var statusFilters = JSONObject()
    /**
     * Used as a set keyed by section id as a string, so checking a section twice keeps one entry.
     */
    var sectionsFilters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_milestone_filter)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        if (intent.hasExtra("filters"))
            // A passed-in filter string replaces the empty default, and initFilters then
            // pre-checks boxes from it.
            filters = JSONObject(intent.getStringExtra("filters")!!)

        initFilters(false)

        // Each date range goes straight into filters under its own key, overwriting any earlier
        // value.
        start_date.setOnDates { filters.put("milestones.expected_start_date_between", it) }
        posted_date.setOnDates { filters.put("milestones.created_at_between", it) }
        last_updated.setOnDates { filters.put("milestones.updated_at_between", it) }
        // The range is stored as "low,high", so 100 and 500 give "100,500".
        amount.setOnProgress { i, i1 ->
            filters.put("filter_amount", "$i,$i1")
        }

        apply.setOnClickListener {
            //adding sections filters
            if (sectionsFilters.length() > 0) {
                // Only the set's keys are kept, so checked sections 3 and 7 become a two-id comma
                // list such as "3,7".
                filters.put("sections", sectionsFilters.keys().asSequence().joinToString(","))
            } else
                filters.remove("sections")

            if (statusFilters.length() > 0)
                filters.put("status", statusFilters.keys().asSequence().joinToString(","))
            else
                filters.remove("status")

            val resultIntent = Intent()
            resultIntent.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        // All three objects are replaced before initFilters runs, so nothing is parsed back and
        // every checkbox is drawn unchecked.
        clearAll.setOnClickListener {
            filters = JSONObject()
            sectionsFilters = JSONObject()
            statusFilters = JSONObject()
            initFilters(true)
        }

    }

    private fun initFilters(clear: Boolean) {
        start_date.reset()
        posted_date.reset()
        last_updated.reset()
        amount.reset()
        // With empty filters the sets are not re-parsed and keep their current contents.
        if (filters.length() > 0) {
            sectionsFilters =
                    FilterUtils.filterFromString(Utils.getString(filters, "sections"))
            statusFilters =
                    FilterUtils.filterFromString(Utils.getString(filters, "status"))
        }
        initSections(session.projectSectionsData)
        initStatuses()
        if (clear)
            filters = JSONObject()
    }

    private fun initSections(res: JSONObject) {
        sections.removeAllViews()
        val sections = res.optJSONArray("data")
        // Each entry of the session's "data" array becomes a checkbox with no button drawable, so
        // its background shows the checked state.
        for (section in (0 until sections.length()).map { SectionModel.fromJson(sections.getJSONObject(it)) }
                .map { sec ->
                    CheckBox(this@MilestoneFilter).also {
                        it.text = sec.localized_name
                        it.setTextColor(colorStateList(this, R.color.check_text))
                        it.setBackgroundResource(R.drawable.check)
                        it.buttonDrawable = null
                        it.tag = sec.id
                        it.isChecked = sectionsFilters.has(sec.id.toString())
                        it.setOnCheckedChangeListener { _, isChecked ->
                            if (isChecked)
                                sectionsFilters.put(sec.id.toString(), sec.id)
                            else
                                sectionsFilters.remove(sec.id.toString())
                        }
                    }
                }) {
            this.sections.addView(section)

        }
    }

    private fun initStatuses() {
        status.removeAllViews()
        for (stat in MilestoneStatus.values().map { milestoneStatus ->
            CheckBox(this).also {
                it.text = milestoneStatus.localize(this)
                it.tag = milestoneStatus
                // The box starts checked when the set already holds this status's key.
                it.isChecked = statusFilters.has(milestoneStatus.toKey())
                it.setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked)
                        statusFilters.put(milestoneStatus.toKey(), milestoneStatus.toKey())
                    else
                        statusFilters.remove(milestoneStatus.toKey())
                }
            }
        }) {
            status.addView(stat)
        }
    }
}
