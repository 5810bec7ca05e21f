/*
 * Lets the user edit contractor search filters held in one JSONObject and returns it to the caller
 * as a string extra. The incoming "filters" extra seeds that object, and initFilters copies it
 * into the views and rebuilds the skill and rating checkbox maps. The slider, range and date
 * listeners write straight into filters, while checkboxes write into skillFilters and
 * ratingFilters. Apply merges those two maps into filters before finishing with RESULT_OK. The
 * location comes from a place picker whose result adds lat and lng.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete

import global.ibuild.R
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig

import kotlinx.android.synthetic.main.activity_contracor_filter.*

import org.json.JSONObject

class ContracorFilter : BaseActivity() {
    private var place: Place? = null

    private var filters: JSONObject = JSONObject()
    /**
     * Keys are skill ids as strings, and each value is the id itself; on Apply only the keys are
     * used, joined by commas.
     */
    var skillFilters = JSONObject()
    /**
     * Keys are star counts as strings; on Apply only the first key from keys() is sent, so
     * checking several boxes still sends one rating.
     */
    var ratingFilters = JSONObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contracor_filter)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        if (intent.hasExtra("filters")) filters = JSONObject(intent.getStringExtra("filters"))
        initFilters(false)

        location.setOnClickListener {
            AppConfig.openPlacePickerNew(this)
        }
        distance.setOnProgress {
            // The slider value is multiplied by 1000, so 5 is stored as "5000"; initFilters
            // divides by 1000 when restoring it.
            filters.put("search_radius", (it * 1000).toString())
        }
        projects_completed.setOnProgress { first, second ->
            filters.put("projects_completed_between", "$first,$second")
        }
        last_active.setOnDates {
            filters.put("created_at_between", it)
        }
        apply.setOnClickListener {
            if (skillFilters.length() > 0)
                // With skills 3 and 7 checked, "skills" becomes "3,7"; an empty map removes the
                // key so no stale value is sent.
                filters.put("skills", skillFilters.keys().asSequence().joinToString(","))
            else filters.remove("skills")
            if (ratingFilters.length() > 0)
                filters.put("business_rating", ratingFilters.keys().next())
            else filters.remove("business_rating")
            val data = Intent()
            data.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, data)
            finish()
        }
        clearAll.setOnClickListener {
            // Because filters is empty here, initFilters skips rebuilding skillFilters and
            // ratingFilters and re-checks the boxes from their current contents.
            filters = JSONObject()
            initFilters(true)
        }

    }

    private fun initFilters(clear: Boolean) {
        location.text = ""
        projects_completed.reset()
        last_active.reset()
        distance.reset()
        projects_completed.reset()

        Utils.getString(filters, "projects_completed_between")?.let {
            // A stored "2,10" restores the range to 2 and 10; a value with no comma gives the same
            // number for both ends.
            projects_completed.setProgress(
                it.split(",").firstOrNull()?.toInt(),
                it.split(",").lastOrNull()?.toInt()
            )
        }

        // A stored radius of "5000" puts the slider at 5; when no radius comes back, 0 is used.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)

        // The two maps are parsed from the stored strings only when filters has entries; otherwise
        // they keep whatever they already hold.
        if (filters.length() > 0) {
            skillFilters = FilterUtils.filterFromString(Utils.getString(filters, "skills"))
            ratingFilters = FilterUtils.filterFromString(Utils.getString(filters, "business_rating"))
        }
        // Skill checkboxes are built only when the session already holds skills data.
        if (session.skillsData != null)
            initSkills(session.skillsData)

        initRatings()

        if (clear)
            filters = JSONObject()
    }

    private fun initSkills(res: JSONObject) {
        skills.removeAllViews()
        val array = res.optJSONArray("data")
        val skillViews = (0 until array.length()).map {
            val skill = Skills_Model.fromJson(array.getJSONObject(it))
            CheckBox(this).apply {
                text = skill.name
                setTextColor(colorStateList(context, R.color.check_text))
                setBackgroundResource(R.drawable.check)
                buttonDrawable = null
                // The tag holds skillId, while the checked state and the map both use skill.id.
                tag = skill.skillId.`val`()
                isChecked = skillFilters.has(skill.id.toString())
                setOnCheckedChangeListener { _, b ->
                    if (b) skillFilters.put(skill.id.toString(), skill.id)
                    else skillFilters.remove(skill.id.toString())
                }
            }
        }
        skillViews.forEach { skills.addView(it) }
    }

    private fun initRatings() {
        ratings.removeAllViews()
        // Builds four boxes from 4 down to 1; for i = 3 the label is "★ ★ ★ & Up", and the tag
        // holds the star count.
        val ratingsArray =
            (4 downTo 1).map { i ->
                CheckBox(this).apply {
                    text = StringBuilder().apply { repeat(i) { this.append("★ ") } }
                        .append("& Up").toString()
                    setTextColor(colorStateList(context, R.color.check_text))
                    setBackgroundResource(R.drawable.check)
                    buttonDrawable = null
                    tag = i
                    isChecked = ratingFilters.has(i.toString())
                    setOnCheckedChangeListener { _, b ->
                        if (b) ratingFilters.put(i.toString(), i)
                        else ratingFilters.remove(i.toString())
                    }
                }
            }
        ratingsArray.forEach { ratings.addView(it) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // result of the place picker opened from the location field
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            place = Autocomplete.getPlaceFromIntent(data)
            // A null address on the picked place becomes the text "null" through toString.
            val text = place?.address.toString()
            location.text = text
            // Coordinates are stored as strings, and the distance slider is then set to
            // FilterButton.DISTANCE_DEFAULT.
            filters.put("lat", place?.latLng?.latitude.toString())
            filters.put("lng", place?.latLng?.longitude.toString())
            distance.setProgress(FilterButton.DISTANCE_DEFAULT)
        }
    }
}
