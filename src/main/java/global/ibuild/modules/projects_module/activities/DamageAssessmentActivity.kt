/*
 * Shows one damage assessment in three tabs, taking it from the launching intent or, when the
 * intent has none, fetching it by id from the server. Once an assessment is set, init builds the
 * toolbar, pager and demolition button. It then calls loadData, which sets the toolbar title to
 * the building name and sends a second request for the creator's user record to fill the subtitle
 * and avatar. An optional tab extra picks the starting page. The assessment field is the shared
 * state, and both view setup steps check it and do nothing while it is null.
 */
package global.ibuild.modules.projects_module.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import com.google.android.material.tabs.TabLayout

import de.hdodenhof.circleimageview.CircleImageView

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.main_files.forms.demolition.DemolitionCreateActivity
import global.ibuild.modules.projects_module.fragments.DamageAssessmentDetailsFragment
import global.ibuild.modules.projects_module.fragments.DamageAssessmentInfoFragment
import global.ibuild.modules.projects_module.fragments.DamageAssessmentRepairsFragment
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.shared_files.models.UserModel
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import org.json.JSONObject

class DamageAssessmentActivity : BaseActivity() {
    private val TAG = this.javaClass.simpleName

    /**
     * Null until read from the intent or loaded from the server; the three fragments and the
     * demolition button all receive this instance.
     */
    private var assessment: DamageAssessment? = null
    /**
     * Assigned only in initViews, so it stays uninitialised if no assessment is ever found.
     */
    private lateinit var pagerAdapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_damage_assessment)

        // A value of any other type becomes null through the safe cast, which routes control to
        // loadAssessment instead of init.
        assessment = Utils.getIntentSerializable(intent, ExtrasTag.assessment) as? DamageAssessment

        if (assessment != null) {
            init()
        } else {
            loadAssessment()
        }
    }

    /**
     * initViews must run before the tab is selected, because setCurrentItem needs the pager
     * adapter already attached.
     */
    private fun init() {
        initViews()
        loadData()

        // For example, a tab extra of 2 opens the repairs page, the third fragment added in
        // initViews; true makes the switch animated.
        val tab = Utils.getIntentInt(intent, ExtrasTag.tab)
        if (tab != null) {
            findViewById<ViewPager>(R.id.viewpager).setCurrentItem(tab.toInt(), true)
        }
    }

    private fun loadAssessment() {
        // The id extra is force-cast to ID.DamageAssessment, so an extra of another type makes the
        // cast fail before any request is sent.
        val Url = "${AppConfig.GET_DAMAGE_ASSESSMENTS()}?id=${Utils.getIntentId(intent, ExtrasTag.id) as ID.DamageAssessment}"
        ApiUtils.Builder(this)
            .url(Url)
            .get()
            .showProgress(::showProgress)
            .hideProgress(::hideProgress)
            .build { response, responseData ->
                if (AppConfig.isResponseGoodToProceed_Without_Message(response, this)) {
                    // Only the first assessment in the returned array is used; an empty array
                    // leaves the field null and shows a not-found toast instead of building the
                    // screen.
                    val assessments = DamageAssessment.fromJsonArray(Utils.getJSONArray(responseData, "assessments"))
                    assessment = assessments.firstOrNull()

                    if (assessment != null) {
                        init()
                    } else {
                        Utils.toast(this, this.getString(R.string.assessment_does_not_exist))
                    }
                } else {
                    // A rejected response shows the server's message, and in both failure branches
                    // the screen is left without toolbar or tabs.
                    Utils.toast(this, Utils.getMessage(response))
                }
            }
    }

    /**
     * Sets up the toolbar, the tabs and the demolition button
     */
    private fun initViews() {
        if (assessment != null) {
            setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
            if (getSupportActionBar() != null) getSupportActionBar()!!.setDisplayHomeAsUpEnabled(true)
            // Tapping the toolbar navigation icon behaves like the back button.
            Utils.setNavigationOnClickListener(findViewById<Toolbar>(R.id.toolbar), View.OnClickListener { onBackPressed() })

            // The order of addFrag calls fixes the tab indices: 0 building info, 1 assessment, 2
            // repairs.
            pagerAdapter = PagerAdapter(supportFragmentManager, this)
            pagerAdapter.addFrag(DamageAssessmentInfoFragment.newInstance(assessment!!), getString(R.string.building_info))
            pagerAdapter.addFrag(DamageAssessmentDetailsFragment.newInstance(assessment!!), getString(R.string.assessment))
            pagerAdapter.addFrag(DamageAssessmentRepairsFragment.newInstance(assessment!!), getString(R.string.repairs))
            findViewById<ViewPager>(R.id.viewpager).adapter = pagerAdapter
            findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))

            // The lambda reads the field when clicked, so it passes whichever assessment is
            // current at that moment under the "assessment" key.
            Utils.setOnClickListener(findViewById<TextView>(R.id.btnDemolitionAssessment), View.OnClickListener { goTo(DemolitionCreateActivity::class.java, false, mapOf("assessment" to assessment)) })
        }
    }

    private fun loadData() {
        if (assessment != null) {
            // The title is set before the request is sent, so it appears without waiting for the
            // network.
            findViewById<TextView>(R.id.toolbarTitle).text = assessment!!.building.name

            // The building creator's id is appended as a path segment to the user list URL.
            val usersUrl = "${AppConfig.USERS_LISTS()}/${assessment!!.building.createdBy.`val`()}"
            val req = DamageAssessmentLoadDataRequest(
                this,
                usersUrl,
                Request.Method.GET,
                usersUrl,
                Response.Listener<JSONObject> { response ->
                    Utils.LogI(TAG, "Response: $response")
                    try {
                        // A missing data object or a parse failure goes to the catch, which hands
                        // the URL and raw response to ExceptionHandler.
                        val model = UserModel.fromJson(response.getJSONObject("data"), true)
                        findViewById<TextView>(R.id.toolbarSubtitle).text = model.full_name
                        Utils.loadProfilePicture(model, findViewById<CircleImageView>(R.id.toolbarIcon), this)
                    } catch (e: Exception) {
                        ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, usersUrl, response)
                    }
                },
                Response.ErrorListener { e ->
                    ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this, usersUrl, e)
                }
            )
            // Initial timeout 0 ms, one retry and backoff multiplier 1, so every attempt uses the
            // same timeout.
            req.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

            // add request to queue
            AppController.getInstance().addToRequestQueue(req)
        }
    }
}
