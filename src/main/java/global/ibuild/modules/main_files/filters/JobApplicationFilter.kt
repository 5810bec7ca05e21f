/*
 * Lets the user pick job application filters by skill, skill level, status and application date,
 * and hands them back to the caller as a JSON string. onCreate loads any incoming "filters" extra
 * into one combined object, and initFilters splits its comma-separated values into three per-group
 * objects whose keys say which checkboxes start checked. Checkbox listeners change those group
 * objects directly, while the date picker writes straight into the combined object. Skills and
 * skill levels come from the session cache when both are present, otherwise from one network
 * request. Apply joins each group's keys back into the combined object and finishes with
 * RESULT_OK.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.JobApplicationStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.models.SkillLevel
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_job_application_filter.*

import org.json.JSONObject

class JobApplicationFilter : BaseActivity() {
    /**
     * Combined object returned to the caller, keyed by "jobs.skill_id", "jobs.skill_level",
     * "status" and "jobs_applications.created_at_between".
     */
    private var filters: JSONObject = JSONObject()
    /**
     * These three objects act as sets: only their keys are read when pre-checking boxes and when
     * apply builds the comma-joined values.
     */
    var statusFilters: JSONObject =JSONObject()
    var skillFilters: JSONObject =JSONObject()
    var skillLevelFilters: JSONObject =JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_job_application_filter)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        if (intent.hasExtra("filters")) {
            // The empty default is replaced only when the caller passed filters, and the extra
            // must be valid JSON or the JSONObject constructor throws.
            filters = JSONObject(intent.getStringExtra("filters"))
        }

        // Passing false keeps the loaded filters, so the checkboxes open with the caller's earlier
        // selection.
        initFilters(false)

        // The date range goes into the combined object as soon as it is picked, unlike the
        // checkbox groups, which are merged only on apply.
        date_applied.setOnDates {
            filters.put("jobs_applications.created_at_between", it)
        }


        apply.setOnClickListener {
            // Example: skillFilters with keys "3" and "7" gives "jobs.skill_id" = "3,7". An empty
            // group removes its key, so a value passed in by the caller does not survive.
            if (skillFilters.length() > 0)
                filters.put("jobs.skill_id", skillFilters.keys().asSequence().joinToString(","))
            else filters.remove("jobs.skill_id")
            if (skillLevelFilters.length() > 0)
                filters.put("jobs.skill_level", skillLevelFilters.keys().asSequence().joinToString(","))
            else filters.remove("jobs.skill_level")
            if (statusFilters.length() > 0)
                filters.put("status", statusFilters.keys().asSequence().joinToString(","))
            else filters.remove("status")

            // The result is set only here, so leaving through the toolbar close button returns no
            // filters.
            setResult(Activity.RESULT_OK, Intent().putExtra("filters", filters.toString()))
            finish()
        }

        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    private fun initFilters(clear: Boolean) {
        date_applied.reset()
        // The group objects are re-parsed only when the combined object has entries; when it is
        // empty they keep their current contents.
        if (filters.length() > 0) {
            skillLevelFilters = FilterUtils.filterFromString(Utils.getString(filters, "jobs.skill_level"))
            skillFilters = FilterUtils.filterFromString(Utils.getString(filters, "jobs.skill_id"))
            statusFilters= FilterUtils.filterFromString(Utils.getString(filters, "status"))
        }

        // The cached lists are used only when both skills and skill levels are present; otherwise
        // getData rebuilds both rows once its response arrives.
        if (session.skillsData!=null){
            if (session.skillLevelsData!=null)
            {
                initSkills(session.skillsData)
                initSkillLevel(session.skillLevelsData)
            }
            else getData()
        }
        else getData()

        initStatuses()
        if (clear) filters = JSONObject()

    }

    private fun getData() {
        // This order matters: the response's "data" array is read with skills at index 0 and skill
        // levels at index 1.
        val list = arrayOf(AppConfig.SKILLS(), AppConfig.SKILL_LEVELS()).toList()
        val load_payload = Utils.makeSimpleListQueryBody(session, *list.toTypedArray())
        showProgress(getString(R.string.loading_data___))

        val request = Utils.makeSimpleListQuery(session, this, Response.Listener { jObj ->
            try {
                val res = jObj.optJSONArray("data")
                if (res != null) {
                    val skills = Utils.getJSONObject(res, 0)
                    val skillLevels = Utils.getJSONObject(res, 1)
                    initSkills(skills)
                    initSkillLevel(skillLevels)
                }
            } catch (e: Exception) {
                // Exceptions that Utils.unattached matches are dropped silently, and any other is
                // reported with the request payload and the response.
                if (!Utils.unattached(e))
                    ExceptionHandler.handleAndContinue(e, this, this, load_payload, jObj)
            }

            dismissProgress()
        }, load_payload)

        request.retryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(request)
    }

    private fun initSkills(res: JSONObject) {
        skills.removeAllViews()
        val data = res.optJSONArray("data")
        0.until(data.length()).map { data.getJSONObject(it) }.map { it ->

            Skills_Model.fromJson(it).let { model ->
                CheckBox(this).apply {
                    text = model.name
                    setTextColor(this@JobApplicationFilter.colorStateList(R.color.check_text))
                    setBackgroundResource(R.drawable.check)
                    buttonDrawable = null
                    tag = model.skillId.`val`()
                    // A box starts checked when the model id, as a string, is a key in
                    // skillFilters, and its listener keeps that key in step with the box.
                    isChecked = skillFilters.has(model.id.toString())
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) skillFilters.put(model.id.toString(), model.id)
                        else skillFilters.remove(model.id.toString())
                    }
                }
            }
        }.forEach {
            skills.addView(it)
        }
    }

    private fun initSkillLevel(res: JSONObject) {
        skillLevel.removeAllViews()
        val data = res.optJSONArray("data")
        0.until(data.length()).map { data.getJSONObject(it) }.map { it ->
            SkillLevel.fromJson(it).let { level ->
                CheckBox(this).apply {
                    text = level.localizedName
                    setTextColor(this@JobApplicationFilter.colorStateList(R.color.check_text))
                    setBackgroundResource(R.drawable.check)
                    buttonDrawable = null
                    tag = level.localizedName
                    // Skill levels are keyed by name, while the box shows the localized name.
                    isChecked = skillLevelFilters.has(level.name.toString())
                    setOnCheckedChangeListener { _, isChecked ->
                        if (isChecked) skillLevelFilters.put(level.name, level.name)
                        else skillLevelFilters.remove(level.name)
                    }
                }
            }
        }.forEach {
            skillLevel.addView(it)
        }
    }

    private fun initStatuses() {
        status.removeAllViews()

        JobApplicationStatus.values().map { status ->
            CheckBox(this).apply {
                text = status.localize(this@JobApplicationFilter)
                tag = status
                // Statuses come from the enum, so this row is built without any network call, and
                // each is keyed by toKey(), which becomes part of the "status" value.
                isChecked = statusFilters.has(status.toKey())
                setOnCheckedChangeListener { _, isChecked ->
                    if (isChecked) statusFilters.put(status.toKey(),status.toKey())
                    else statusFilters.remove(status.toKey())
                }
            }
        }.forEach { status.addView(it) }
    }
}
