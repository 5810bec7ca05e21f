/*
 * Runs a screen that edits timesheet filters held as one JSON object, received and returned as the
 * string extra "filters". Each control's listener writes its own key into filters, while skill
 * checkboxes collect ids in skillFilters, which are joined into skill_id only when apply is
 * pressed. Skills come from the session cache, or from a list query when the cache lacks skills or
 * skill levels. A place picked through the picker adds lat and lng and resets the distance.
 */
package global.ibuild.modules.main_files.filters

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_timesheet_filter.*

import org.json.JSONObject

class TimesheetFilter : BaseActivity() {
    /**
     * Keys written here are search_radius, is_approved, date_between, skill_id, lat and lng, all
     * stored as strings except date_between, which takes whatever setOnDates supplies.
     */
    private var filters = JSONObject()
    private var place: Place? = null
    /**
     * Maps each checked skill id, as a string key, to the id itself; only the keys are read back,
     * by the chips and by apply.
     */
    var skillFilters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_timesheet_filter)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        // Incoming filters must be loaded before initFilters, which reads them to set the
        // controls.
        if (intent.hasExtra("filters")) filters = JSONObject(intent.getStringExtra("filters"))
        initFilters(false)
        location.setOnClickListener { AppConfig.openPlacePickerNew(this) }
        // Progress is in kilometres and stored in metres, so progress 5 gives "5000".
        distance.setOnProgress { i -> filters.put("search_radius", (i * 1000).toString()) }
        // Only a button becoming checked writes a value; unchecking leaves is_approved as it was.
        validated_no.setOnCheckedChangeListener { _, b -> if (b) filters.put("is_approved", "0") }
        validated_yes.setOnCheckedChangeListener { _, b -> if (b) filters.put("is_approved", "1") }
        date.setOnDates { s -> filters.put("date_between", s) }
        apply.setOnClickListener {
            // Checked skill ids are joined in key order, so ids 3 and 7 give "3,7". With nothing
            // checked, any skill_id already in the filters is removed.
            if (skillFilters.length() > 0) filters.put("skill_id", skillFilters.keys().asSequence().joinToString(","))
            else filters.remove("skill_id")
            val intent = Intent()
            intent.putExtra("filters", filters.toString())
            setResult(RESULT_OK, intent)
            finish()
        }
        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    private fun initFilters(clear: Boolean) {
        location.text = ""
        // This inverts the metres conversion, so "5000" shows as 5, and a missing radius shows as
        // 0.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)
        date.reset()
        // skillFilters is rebuilt from skill_id only when filters has at least one key; otherwise
        // the current skillFilters is kept.
        if (filters.length() > 0) skillFilters = FilterUtils.filterFromString(Utils.getString(filters, "skill_id"))
        val res = session.skillsData
        // Both cached skills and skill levels must be present to skip the network query.
        if (res != null) {
            val res2 = session.skillLevelsData
            if (res2 != null) initSkills(res)
            else getData()
        } else getData()
        // When clearing, filters is emptied again after the controls have been reset.
        if (clear) filters = JSONObject()
    }

    private fun getData() {
        val skills = AppConfig.SKILLS()
        val specs = Utils.makeSimpleListQueryBody(session, skills, AppConfig.SKILL_LEVELS())
        showProgress(getString(R.string.loading_data___))
        val jsonListener: Response.Listener<JSONObject> = object : Response.Listener<JSONObject> {
            override fun onResponse(jObj: JSONObject) {
                try {
                    val jData = jObj.optJSONArray("data")
                    if (jData != null) {
                        // The first element of the response's data array holds the skills list
                        // that initSkills reads.
                        val res = Utils.getJSONObject(jData, 0)
                        val res2 = Utils.getJSONObject(jData, 1)
                        initSkills(res)
                    }
                } catch (e: Exception) {
                    // Errors for which Utils.unattached returns true are not passed to the
                    // exception handler.
                    if (!Utils.unattached(e)) ExceptionHandler.handleAndContinue(e, this, this, specs, jObj)
                }
                dismissProgress()
            }
        }
        val request = Utils.makeSimpleListQuery(session, this, jsonListener, specs)
        // The policy passes Volley an initial timeout of 0, one retry and a backoff multiplier of
        // 1.
        request.retryPolicy = DefaultRetryPolicy(0, 1, 1f)
        AppController.getInstance().addToRequestQueue(request)
    }


    /**
     * Replaces all chips with one checkbox per entry in res's data array.
     */
    private fun initSkills(res: JSONObject) {
        skills.removeAllViews()
        val length: Int
        val data = res.optJSONArray("data")
        length = data.length()
        for (i in 0 until length) {
            val res1 = data.getJSONObject(i)
            val skill = Skills_Model.fromJson(res1)
            val chip = CheckBox(this)
            chip.text = skill.name
            chip.setTextColor(colorStateList(this, R.color.check_text))
            chip.setBackgroundResource(R.drawable.check)

            // Clearing the button drawable leaves the background as the only visible sign of the
            // checked state.
            chip.buttonDrawable = null
            chip.tag = skill.skillId.`val`()
            // A chip starts checked when its id is already a key, so skill ids restored from
            // skill_id show as selected.
            chip.isChecked = skillFilters.has(skill.id.toString())
            chip.setOnCheckedChangeListener { _, b ->
                if (b) skillFilters.put(skill.id.toString(), skill.id)
                else skillFilters.remove(skill.id.toString())
            }
            skills.addView(chip)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick that returns data changes the location.
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            place = Autocomplete.getPlaceFromIntent(data)
            val address = place?.address.toString()
            location.text = address
            filters.put("lat", place?.latLng?.latitude.toString())
            filters.put("lng", place?.latLng?.longitude.toString())
            // Picking a place puts the distance control back to FilterButton.DISTANCE_DEFAULT.
            distance.setProgress(FilterButton.DISTANCE_DEFAULT)
        }
    }
}
