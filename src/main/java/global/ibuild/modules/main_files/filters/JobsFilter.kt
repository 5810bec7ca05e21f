/*
 * Lets the user edit job search filters held in one JSONObject and returns them as a string extra
 * named "filters" with RESULT_OK. A "filters" extra on the incoming intent seeds that object.
 * initFilters then resets the widgets and rebuilds four selection maps (skills, skill levels,
 * ratings, payment schemes) from their comma strings, and fills checkbox groups whose listeners
 * add or remove map keys. The range widgets and the place picker write into filters directly. The
 * apply button folds each map's keys into filters just before the activity returns.
 */
package global.ibuild.modules.main_files.filters

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.widget.Autocomplete

import global.ibuild.R
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.PaymentScheme
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.jobs_module.models.SkillLevel
import global.ibuild.modules.jobs_module.models.Skills_Model
import global.ibuild.modules.main_files.custom_views.FilterButton
import global.ibuild.modules.main_files.custom_views.colorStateList
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_jobs_filter.*

import org.json.JSONObject

class JobsFilter : BaseActivity() {
    /**
     * Last place chosen in the picker; only onActivityResult sets and reads it.
     */
    private var place: Place? = null
    /**
     * Output object. The widgets write search_radius, positions_open_between, start_date_between,
     * lat and lng here; the four list keys are written only on apply.
     */
    private var filters: JSONObject = JSONObject()

    /**
     * Selection maps whose keys are the chosen values; apply reads only the keys, so the stored
     * values are never sent.
     */
    internal var paymentSchemeFilters = JSONObject()
    internal var skillFilters = JSONObject()
    internal var skillLevelFilters = JSONObject()
    internal var ratingFilters = JSONObject()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_jobs_filter)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)

        // The extra must be a valid JSON object string, or the JSONObject constructor throws
        // during onCreate.
        if (intent.hasExtra("filters")) {
            filters = JSONObject(intent.getStringExtra("filters"))
        }

        // Passing false keeps the incoming filters instead of wiping them after setup.
        initFilters(false)

        location.setOnClickListener {
            AppConfig.openPlacePickerNew(this)
        }

        // The slider value is multiplied by 1000 before storing: a value of 5 is stored as "5000".
        // initFilters divides by 1000 to undo this.
        distance.setOnProgress {
            filters.put("search_radius", (it * 1000).toString())
        }

        // A range of 2 to 10 is stored as "2,10", the form initFilters splits back apart.
        open_positions.setOnProgress { start, end ->
            filters.put("positions_open_between", "$start,$end")
        }
        start_date.setOnDates { time ->
            filters.put("start_date_between", time)
        }

        // Each selection map contributes only its keys, joined with commas. Skills 3 and 7 give
        // "3,7". A map left empty removes its key.
        apply.setOnClickListener {
            if (skillFilters.length() > 0) {
                filters.put("skill_id", skillFilters.keys().asSequence().joinToString(","))
            } else filters.remove("skill_id")
            if (skillLevelFilters.length() > 0) {
                filters.put("skill_level", skillLevelFilters.keys().asSequence().joinToString(","))
            } else filters.remove("skill_level")
            if (ratingFilters.length() > 0) {
                // Only the first key in iteration order is sent, so when several ratings are
                // checked just one reaches the result.
                filters.put("business_rating", ratingFilters.keys().next())
            } else filters.remove("business_rating")
            if (paymentSchemeFilters.length() > 0) {
                filters.put(
                    "payment_scheme",
                    paymentSchemeFilters.keys().asSequence().joinToString(",")
                )
            } else filters.remove("payment_scheme")
            val i = Intent()
            i.putExtra("filters", filters.toString())
            setResult(Activity.RESULT_OK, i)
            finish()
        }
        // Clearing replaces the output object and redraws every group with clearAll set.
        clearAll.setOnClickListener {
            filters = JSONObject()
            initFilters(true)
        }
    }

    /**
     * Resets the widgets and re-applies the values held in filters. The four maps are rebuilt only
     * when filters has entries; otherwise they keep their current contents. With clearAll true,
     * filters is emptied again at the end, dropping anything written during setup.
     */
    private fun initFilters(clearAll: Boolean) {
        location.text = ""
        open_positions.reset()
        Utils.getString(filters, "positions_open_between")?.apply {
            // "2,10" yields 2 and 10. A lone "5" yields 5 for both ends because first and last are
            // the same element. A non-numeric part makes toInt throw.
            open_positions.setProgress(this.split(",").firstOrNull()?.toInt(),
                this.split(",").lastOrNull()?.toInt())
        }
        // Integer division: 5000 gives 5 and 1500 gives 1. A missing key gives 0.
        distance.setProgress((Utils.getInteger(filters, "search_radius") ?: 0) / 1000)
        start_date.reset()

        if (filters.length() > 0) {
            skillLevelFilters = FilterUtils.filterFromString(Utils.getString(filters, "skill_level"))
            skillFilters = FilterUtils.filterFromString(Utils.getString(filters, "skill_id"))
            ratingFilters = FilterUtils.filterFromString(Utils.getString(filters,
                "business_rating"))
            paymentSchemeFilters =
                FilterUtils.filterFromString(Utils.getString(filters,
                    "payment_scheme"))
        }

        // use the cached skills and skill levels, otherwise load them
        if (session.skillsData != null && session.skillLevelsData != null) {
            // Cached session data skips the network query, so the lists appear immediately.
            this@JobsFilter.initSkills(session.skillsData)
            this@JobsFilter.initSkillLevel(session.skillLevelsData)
        } else {
            getData()
        }
        // Ratings and payment schemes come from local values, so they are rebuilt on every call
        // regardless of the cache.
        initRatings()
        initPaymentScheme()
        if (clearAll) {
            this@JobsFilter.filters = JSONObject()
        }
    }

    /**
     * Requests both lists in one query and shows a progress dialog until the response listener
     * finishes.
     */
    private fun getData() {
        val specs = Utils.makeSimpleListQueryBody(session, AppConfig.SKILLS(), AppConfig.SKILL_LEVELS())
        this@JobsFilter.showProgress(getString(R.string.loading_data___))
        val req = Utils.makeSimpleListQuery(session,
            this@JobsFilter,
            Response.Listener<JSONObject> { jObj ->
                try {
                    // Entries are read by position: index 0 feeds the skill boxes and index 1 the
                    // skill-level boxes. A missing "data" array leaves both groups untouched.
                    jObj.optJSONArray("data")?.apply {
                        this@JobsFilter.initSkills(Utils.getJSONObject(this, 0))
                        this@JobsFilter.initSkillLevel(Utils.getJSONObject(this, 1))
                    }
                } catch (e: Exception) {
                    // Parsing errors go to ExceptionHandler with the request body and the
                    // response, except those Utils.unattached flags.
                    if (!Utils.unattached(e)) {
                        ExceptionHandler.handleAndContinue(e,
                            this@JobsFilter,
                            this@JobsFilter,
                            specs,
                            jObj)
                    }
                }
                // Runs after the try/catch, so the dialog closes even when parsing fails.
                this@JobsFilter.dismissProgress()
            },
            specs)
        // Volley arguments: initial timeout 0 ms, at most 1 retry, backoff multiplier 1.
        req.setRetryPolicy(DefaultRetryPolicy(0, 1, 1f))
        AppController.getInstance().addToRequestQueue(req)
    }


    /**
     * Clears the container and adds one styled checkbox per entry in the "data" array.
     */
    private fun initSkills(res: JSONObject) {
        skills.removeAllViews()
        val data = res.optJSONArray("data")
        var res: CheckBox
        (0 until data.length()).map {
            val skill = Skills_Model.fromJson(data.getJSONObject(it))
            res = CheckBox(this@JobsFilter)
            res.text = skill.name
            res.setTextColor(this@JobsFilter.colorStateList(R.color.check_text))
            res.setBackgroundResource(R.drawable.check)
            res.buttonDrawable = null
            res.tag = skill.skillId.`val`()
            // The initial state is set before the listener is attached, so pre-checking a box does
            // not write back into skillFilters.
            res.isChecked = skillFilters.has(skill.id.toString())
            res.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    // Keyed by the id as a string: skill 3 is stored as "3", which apply joins
                    // with the other keys.
                    skillFilters.put(skill.id.toString(), skill.id)
                } else {
                    skillFilters.remove(skill.id.toString())
                }
            }
            res
        }.forEach {
            skills.addView(it)
        }
    }

    /**
     * Same construction as initSkills, but keyed by level name.
     */
    private fun initSkillLevel(res: JSONObject) {
        skillLevel.removeAllViews()
        val data = res.optJSONArray("data")
        var res: CheckBox
        (0 until data.length()).map {
            val level = SkillLevel.fromJson(data.getJSONObject(it))
            res = CheckBox(this@JobsFilter)
            res.text = level.localizedName
            res.setTextColor(this@JobsFilter.colorStateList(R.color.check_text))
            res.setBackgroundResource(R.drawable.check)
            res.buttonDrawable = null
            res.tag = level.localizedName
            // The check and the key both use level.name, while the label and tag use the localized
            // name, so the value sent does not depend on the display language.
            res.isChecked = skillLevelFilters.has(level.name.toString())
            res.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    skillLevelFilters.put(level.name, level.name)
                } else {
                    skillLevelFilters.remove(level.name)
                }

            }
            res
        }.forEach {
            skillLevel.addView(it)
        }
    }

    /**
     * Builds four boxes ordered from 4 stars down to 1. Rank 3 reads "★ ★ ★ & Up" and is keyed
     * "3".
     */
    private fun initRatings() {
        ratings.removeAllViews()
        var res: CheckBox
        (4 downTo 1).map { rank: Int ->
            res = CheckBox(this@JobsFilter)
            var stars = ""
            (0 until rank).forEach { _ ->
                stars += "\u2605 "
            }
            res.text = "$stars& Up"
            res.setTextColor(this@JobsFilter.colorStateList(R.color.check_text))
            res.setBackgroundResource(R.drawable.check)
            res.buttonDrawable = null
            // The tag holds the rank as an Int; the filter key is its string form.
            res.tag = rank
            res.isChecked = ratingFilters.has(rank.toString())
            res.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    ratingFilters.put(rank.toString(), rank)
                } else {
                    ratingFilters.remove(rank.toString())
                }
            }
            res
        }.forEach {
            ratings.addView(it)
        }
    }

    /**
     * One box per PaymentScheme value, keyed by toKey(). Unlike the other groups, these boxes get
     * no custom text color or background.
     */
    private fun initPaymentScheme() {
        paymentSchemes.removeAllViews()
        var res: CheckBox
        PaymentScheme.values().map { scheme: PaymentScheme ->
            res = CheckBox(this@JobsFilter)
            res.text = scheme.localize(this@JobsFilter)
            res.tag = scheme
            // The key from toKey() is what apply joins and sends. The localized text is only for
            // display.
            res.isChecked = paymentSchemeFilters.has(scheme.toKey())
            res.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    paymentSchemeFilters.put(scheme.toKey(), scheme.toKey())
                } else {
                    paymentSchemeFilters.remove(scheme.toKey())
                }
            }
            res
        }.forEach {
            paymentSchemes.addView(it)
        }
    }


    /**
     * Only handles results carrying the place-picker request code; other codes are passed to the
     * superclass alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // result of the place picker opened from the location field
        if (requestCode == AppConfig.PLACES_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                place = Autocomplete.getPlaceFromIntent(data)
                location.text = place?.address.toString()
                // Coordinates are stored as strings, alongside the radius from the distance
                // slider.
                filters.put("lat", place?.latLng?.latitude.toString())
                filters.put("lng", place?.latLng?.longitude.toString())
                // Choosing a new place resets the distance slider to
                // FilterButton.DISTANCE_DEFAULT.
                distance.setProgress(FilterButton.DISTANCE_DEFAULT)
            }
        }
    }

}
