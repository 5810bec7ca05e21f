/*
 * Collects a date range and three numeric ranges for development blocks in a JSON object and
 * returns it as a string result with RESULT_OK. A "filters" extra seeds the object, and each
 * widget's callback writes its range straight into it. Clear-all resets the four widgets and swaps
 * in an empty object.
 */
package global.ibuild.modules.main_files.filters

import android.content.Intent
import android.os.Bundle

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity

import kotlinx.android.synthetic.main.activity_blocks_filter.*

import org.json.JSONObject

class BlocksFilter : BaseActivity() {
    private var filters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blocks_filter)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        if (intent.hasExtra("filters"))
            filters = JSONObject(intent.getStringExtra("filters"))

        initFilters(false)

        last_updated.setOnDates {
            filters.put("development_block.created_at_between", it)
        }

        // Ranges are stored as "min,max"; for example, min 20 and max 80 give "20,80".
        percent_complete.setOnProgress {min, max ->
            filters.put("percent_completed_between", "$min,$max")
        }

        units.setOnProgress {min, max ->
            filters.put("number_of_units_between", "$min,$max")
        }

        corrective_actions.setOnProgress {min, max ->
            filters.put("open_corrective_actions_between", "$min,$max")
        }

        // The object is returned as it stands, since every widget has already written its value.
        apply.setOnClickListener {
            val data = Intent()
            data.putExtra("filters", filters.toString())
            setResult(RESULT_OK, data)
            finish()
        }

        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    /**
     * Resets every range widget; reset=true also empties the filter object.
     */
    private fun initFilters(reset: Boolean) {
        last_updated.reset()
        units.reset()
        percent_complete.reset()
        corrective_actions.reset()

        if (reset) {
            filters = JSONObject()
        }
    }
}
