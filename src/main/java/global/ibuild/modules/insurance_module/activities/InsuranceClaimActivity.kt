/*
 * Loads one insurance claim together with its coverage and the purchase's coverage, then shows
 * them in two tabs. onCreate reads the three IDs from the intent and sets up the toolbar, then
 * loadData sends one batched Volley request built from three URLs. The response listener parses
 * the three entries by position and hands them to setData, which fills the pager and may show the
 * portal action. Any empty or failed response goes to errorLoading, which shows a toast and
 * finishes the screen.
 */
package global.ibuild.modules.insurance_module.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.libraries.enums.InsuranceStatus
import global.ibuild.modules.fundimjanja.Commoners.BaseActivity
import global.ibuild.modules.fundimjanja.Commoners.PagerAdapter
import global.ibuild.modules.fundimjanja.Commoners.showViews
import global.ibuild.modules.fundimjanja.Commoners.hideViews
import global.ibuild.modules.insurance_module.fragments.InsuranceClaimDetailsFragment
import global.ibuild.modules.insurance_module.fragments.InsuranceClaimQuestionsFragment
import global.ibuild.modules.insurance_module.models.InsuranceClaim
import global.ibuild.modules.insurance_module.models.InsuranceCoverage
import global.ibuild.modules.insurance_module.models.InsurancePurchase
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController

import kotlinx.android.synthetic.main.activity_insurance_claim.*

class InsuranceClaimActivity : BaseActivity() {
    // Set from intent extras in onCreate and read later by initViews and loadData; a missing or
    // wrongly typed extra leaves the value null.
    private var claimId: ID.Insurance? = null
    private var coverageId: ID.Insurance? = null
    private var purchaseId: ID.Insurance? = null

    private val TAG = javaClass.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance_claim)

        claimId = Utils.getIntentSerializable(intent, ExtrasTag.claimId) as? ID.Insurance
        coverageId = Utils.getIntentSerializable(intent, ExtrasTag.coverageId) as? ID.Insurance
        purchaseId = Utils.getIntentSerializable(intent, ExtrasTag.purchaseId) as? ID.Insurance

        // All three IDs are needed to build the request URLs, so missing any one of them is
        // treated as a load error.
        if (claimId == null || coverageId == null || purchaseId == null) {
            errorLoading()
        }

        initViews()
        loadData()
    }

    private fun initViews() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The claim ID is inserted into the claim_id format string through its string form.
        supportActionBar?.title = getString(R.string.claim_id, claimId)

        Utils.setNavigationOnClickListener(toolbar, View.OnClickListener {
            onBackPressed()
        })
    }

    private fun loadData() {
        showViews(this, loader)
        // The listener below reads the result entries by index, so these URLs must stay in this
        // order: claim at 0, coverage at 1, purchase coverage at 2.
        val requests = Utils.makeSimpleListQueryBody(
                session,
                "${AppConfig.INSURANCE_URL()}claims/${claimId?.`val`()}",
                "${AppConfig.INSURANCE_URL()}coverage/${coverageId?.`val`()}",
                "${AppConfig.INSURANCE_URL()}purchases/${purchaseId?.`val`()}/coverage"
        )

        val listingRequest = Utils.makeSimpleListQuery(session, this,
                Response.Listener { jsonArr ->
                    try {
                        Utils.LogI(TAG, "Response: ", jsonArr)
                        val array = Utils.getJSONArray(jsonArr, "data")
                        // Only emptiness is checked here; anything thrown while reading the three
                        // entries lands in the catch below and is reported the same way as no
                        // data.
                        if (array != null && array.length() > 0) {
                            // Each array entry wraps its payload in its own "data" object, which
                            // is unwrapped before parsing.
                            val claim = InsuranceClaim.fromJson(Utils.getJSONObject(Utils.getJSONObject(array, 0), "data"))
                            val coverage = InsuranceCoverage.fromJson(Utils.getJSONObject(Utils.getJSONObject(array, 1), "data"))
                            val purchase = InsurancePurchase.fromJson(Utils.getJSONObject(Utils.getJSONObject(array, 2), "data"))
                            setData(claim, coverage, purchase)
                        } else {
                            Utils.LogE(TAG, "No data")
                            errorLoading()
                        }
                    } catch (e: Exception) {
                        errorLoading()
                        Utils.LogE(TAG, "Error loading insurance offerings: $e")
                    }
                },
                requests)
        // Sets a Volley timeout of 0 ms and one retry, using the default backoff multiplier.
        listingRequest.retryPolicy = DefaultRetryPolicy(0, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        AppController.getInstance().addToRequestQueue(listingRequest)
    }

    // Runs only after all three models have parsed, so the loader is hidden only once there is
    // content to show.
    private fun setData(claim: InsuranceClaim, coverage: InsuranceCoverage, purchase: InsurancePurchase) {
        hideViews(this, loader)

        supportActionBar?.subtitle = coverage.name

        // The first tab holds the details fragment (claim plus purchase) under the claim_request
        // label, and the second holds the questions fragment under the details label.
        val adapter = PagerAdapter(supportFragmentManager, this)
        adapter.addFrag(InsuranceClaimDetailsFragment.newInstance(claim, purchase), getString(R.string.claim_request))
        adapter.addFrag(InsuranceClaimQuestionsFragment.newInstance(claim), getString(R.string.details))

        viewpager.adapter = adapter
        tabs.setupWithViewPager(viewpager)

        //show action view
        if (claim.status == InsuranceStatus.SUBMITTED) {
            showViews(this, actionView)

            Utils.setOnClickListener(btnAction, View.OnClickListener {
                // ACTION_VIEW with the portal URL hands the link to whatever app handles it,
                // usually a browser.
                Utils.startActivity(this, Utils.Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.insurance_portal_url))))
            })
        }
    }

    private fun errorLoading() {
        Utils.toast(this, getString(R.string.error_loading_claim))
        finish(true)
    }
}
