/*
 * A screen that edits assessment search filters held as a JSONObject and returns them as a string
 * in the result intent. Incoming filters arrive as a JSON string extra. The two date seekbars
 * write their ranges into it when they report dates. Ticked status boxes collect in statusFilters
 * and are merged into filters only when apply is pressed, and clear all empties filters and
 * rebuilds the controls.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.google.android.libraries.places.api.model.Place
import com.nex3z.flowlayout.FlowLayout

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.main_files.custom_views.FilterRangeSeekbar
import global.ibuild.modules.shared_files.Utils

import org.json.JSONObject

class AssessmentFilter:BaseActivity(){
    private var place:Place? = null
    private var filters:JSONObject = JSONObject()
    /**
     * Used as a set: each ticked status is stored with itself as key and value, e.g.
     * restricted_use → restricted_use.
     */
    private var statusFilters: JSONObject = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assessment_filter)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_close_black_24dp)
        if(intent.hasExtra("filters")){
            filters = JSONObject(intent.getStringExtra("filters"))
        }
        initFilters(false)
        findViewById<FilterRangeSeekbar>(R.id.posted_date).setOnDates {dates->
            filters.put("assessments.created_at_between",dates)
        }
        findViewById<FilterRangeSeekbar>(R.id.last_updated).setOnDates {dates->
            filters.put("assessments.updated_at_between",dates)
        }
        findViewById<TextView>(R.id.apply).setOnClickListener {

            // Statuses are stored comma-joined, such as "inspected,restricted_use". With no box
            // ticked, the status is removed from filters.
            if(statusFilters.length() > 0){
                filters.put(
                        "assessments.status",
                        statusFilters.keys().asSequence().joinToString(",")
                )
            } else filters.remove("assessments.status")

            // The caller gets the whole filter object back as a JSON string under the same key it
            // was sent with.
            val vIntent = Intent()
            vIntent.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, vIntent)
            finish()
        }
        findViewById<TextView>(R.id.clearAll).setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    /**
     * Resets the date seekbars and empties both text fields, then redraws the status boxes from
     * statusFilters.
     */
    private fun initFilters(clear: Boolean) {

        findViewById<FilterRangeSeekbar>(R.id.posted_date).reset()
        findViewById<FilterRangeSeekbar>(R.id.last_updated).reset()
        findViewById<EditText>(R.id.assessment_id).text.clear()
        findViewById<EditText>(R.id.affiliation).text.clear()
        // statusFilters is rebuilt from the status string only when filters has entries; with an
        // empty object it keeps its earlier selection.
        if ( filters.length() > 0) {
            statusFilters =
                    FilterUtils.filterFromString(Utils.getString(filters, "assessments.status"))
        }

        initStatus()

        if(clear)filters = JSONObject()

    }

    private fun initStatus() {
        // Old boxes are removed first so repeated calls do not add duplicates.
        findViewById<FlowLayout>(R.id.status).removeAllViews()

        listOf("Inspected","Restricted use").map {
            CheckBox(this).apply {
                text = it
                tag = it
                // The label is turned into the stored value, "Restricted use" becoming
                // "restricted_use".
                val parse = it.toLowerCase().replace(" ", "_")
                isChecked = statusFilters.has(parse)
                // The listener is attached after isChecked is set, so restoring a saved tick does
                // not write into statusFilters.
                setOnCheckedChangeListener { _, b ->
                    if (b) {
                        statusFilters.put(parse, parse)
                    } else statusFilters.remove(parse)
                }
            }
        }.forEach {
            findViewById<FlowLayout>(R.id.status).addView(it)
        }
    }


}
