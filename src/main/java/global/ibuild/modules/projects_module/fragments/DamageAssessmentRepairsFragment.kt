/*
 * Shows the stabilization repair estimate for one damage assessment and lets queued estimate
 * photos be uploaded. Each resume or swipe-to-refresh calls loadData, which requests the estimates
 * for the assessment's building. It fills the shared adapter's floors and items from the first
 * estimate, then rebuilds a per-repair cost summary with a total. initPhotoUploads then sets up
 * the upload status control from photos held in the local Db under that estimate's id. The adapter
 * is created in ViewCreated; every adapter access is null-safe, so a load before that point
 * changes nothing.
 */
package global.ibuild.modules.projects_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import global.ibuild.R
import global.ibuild.libraries.ApiUtils
import global.ibuild.libraries.CurrencyQuantity
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.fundimjanja.Commoners.Db
import global.ibuild.modules.fundimjanja.Commoners.extractArr
import global.ibuild.modules.fundimjanja.Commoners.forEach
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.main_files.custom_views.UploadView
import global.ibuild.modules.main_files.forms.demolition.PhotoUploads
import global.ibuild.modules.projects_module.adapters.StabilizationRepairAdapter
import global.ibuild.modules.projects_module.models.DamageAssessment
import global.ibuild.modules.projects_module.models.FloorPlan
import global.ibuild.modules.projects_module.models.StabilizationEstimate
import global.ibuild.modules.projects_module.models.StabilizationRepair
import global.ibuild.modules.shared_files.ID
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.SessionManager

class DamageAssessmentRepairsFragment : BaseFragment() {
    companion object {
        fun newInstance(assessment: DamageAssessment): DamageAssessmentRepairsFragment {
            val f = DamageAssessmentRepairsFragment()
            // The assessment goes in the arguments, so a fragment the system restores (rotation,
            // process restore) still has it for loadData.
            f.arguments = Bundle().apply { putSerializable("assessment", assessment) }
            return f
        }
    }

    /**
     * Lazy, so the Bundle is read on first use, after newInstance has stored the assessment; a
     * fragment built any other way has no such argument and fails here.
     */
    private val damageAssessment by lazy { requireArguments().getSerializable("assessment") as DamageAssessment }
    private var stabAdapter: StabilizationRepairAdapter? = null
    /**
     * Read only as the fallback currency for the summary total.
     */
    private var session = SessionManager.session()

    override fun CreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_damage_assessment_repairs, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)
        stabAdapter = StabilizationRepairAdapter(myActivity(), childFragmentManager)
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = stabAdapter
        requireView().findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(false)
        // Pull-to-refresh reruns the same load that onResume starts.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).setOnRefreshListener { loadData() }
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first time the fragment is shown.
        loadData()
    }

    private fun loadData() {
        // Clearing before the request means a failed or empty response leaves an empty list rather
        // than rows from the previous load.
        stabAdapter?.floors?.clear()
        stabAdapter?.items?.clear()
        stabAdapter?.notifyDataSetChanged()

        ApiUtils.Builder(
            myActivity()
        ).url(
            AppConfig.MIYAMOTO()
                    + "/demolition-assessment/estimates/${damageAssessment.buildingId}?assessment_id=${damageAssessment.id}"
        ).showProgress {
            showProgress()
        }.hideProgress {
            hideProgress()
        }
            .get()
            .build { response, obj ->
                val goodToProceed =
                    AppConfig.isResponseGoodToProceed_Without_Message(response, myActivity())
                if (goodToProceed) {
                    val estimateArr = Utils.getJSONArray(obj, "estimates")
                    if (estimateArr.length() == 0)
                        // With no estimate, the description, summary rows and upload control keep
                        // whatever they showed before.
                        return@build

                    // Only the first estimate is shown; any others in the array are ignored.
                    val estimateObj = Utils.getJSONObject(estimateArr, 0)

                    val buildingPlans = estimateObj.extractArr("building_floor_plans")
                    val estimate = StabilizationEstimate.fromJson(estimateObj)

                    requireView().findViewById<TextView>(R.id.description).text =
                        estimate.description
                    // Cleared again right before filling because two overlapping refreshes would
                    // each append their repairs and duplicate the rows.
                    stabAdapter?.floors?.clear()
                    stabAdapter?.items?.clear()
                    var total: Double?

                    // Only floors that have repairs are listed
                    buildingPlans.forEach { it ->
                        val it = FloorPlan.fromJson(it)
                        if (it.repairs.isEmpty())
                            return@forEach

                        // Floors are keyed by id, so a repeated id replaces the earlier floor
                        // while both floors' repairs stay in items.
                        stabAdapter?.floors?.put(it.id, it)
                        stabAdapter?.items?.addAll(it.repairs)
                    }

                    stabAdapter?.notifyDataSetChanged()

                    requireView().findViewById<LinearLayout>(R.id.summary).removeAllViews()
                    // addRepairSummary adds one row and returns that repair's cost, so this map
                    // builds the rows and the sum together. For example, repairs costing 1200.0
                    // and 300.5 give two rows and a total of 1500.5. The container was emptied
                    // first so a reload does not stack rows.
                    total = stabAdapter?.items?.map { addRepairSummary(it) }?.sum()
                    // The total is labelled with the first repair's currency, or the user's
                    // currency when there are no repairs; costs in other currencies are still
                    // added into it.
                    requireView().findViewById<TextView>(R.id.summaryTotal).text =
                        CurrencyQuantity(total.toString(),
                            stabAdapter?.items?.firstOrNull()?.estimated_cost_currency ?: session.getCurrentUserCurrency()
                        ).prettyString()

                    initPhotoUploads(estimate.id)

                } else {
                    Utils.toast(myActivity(), Utils.getMessage(response))
                }
            }
    }


    /**
     * Pending photos are stored and deleted under the estimate id's string form.
     */
    private fun initPhotoUploads(estimateID: ID.StabilizationEstimate?) {
        val db = Db.instance(myActivity())
        val uploads = db.getUploads(estimateID.toString())
        // With nothing queued, the control shows success and no click handler is attached.
        if (uploads.isEmpty()) {
            requireView().findViewById<UploadView>(R.id.status)
                .setState(UploadView.State.Success)
            return
        }

        requireView().findViewById<UploadView>(R.id.status).reset()
        requireView().findViewById<UploadView>(R.id.status).setOnClickListener {
            // Reread at tap time, so photos removed by an earlier successful upload are not sent
            // again.
            val pending = db.getUploads(estimateID.toString())
            if (pending.isEmpty()) {
                requireView().findViewById<UploadView>(R.id.status)
                    .setState(UploadView.State.Success)
                return@setOnClickListener
            }
            val endpoint = AppConfig.MIYAMOTO() + "/atc-20/assessmentfiles"
            requireView().findViewById<UploadView>(R.id.status).setIndeterminate(true)
            PhotoUploads.Builder(myActivity())
                .url(endpoint)
                .photos(pending)
                .hideProgress {
                    requireView().findViewById<UploadView>(R.id.status).showLoader(false)
                }
                .onSuccess { responseObj, ids ->
                    ids?.forEach {
                        // Each id the server acknowledges is deleted locally, so the next tap
                        // sends only what is left.
                        db.deletePhoto(estimateID.toString(), it)
                    }
                }
                .onError { call, t ->
                    requireView().findViewById<UploadView>(R.id.status)
                        .setState(UploadView.State.Error)
                }
                .onProgress {
                    requireView().findViewById<UploadView>(R.id.status).setProgress(it)
                }
                .build {}
        }
    }

    /**
     * Inflated without a parent and then added to the summary container; the returned cost is what
     * loadData sums into the total.
     */
    private fun addRepairSummary(repair: StabilizationRepair): Double {
        val costIncome = repair.totalCost()
        val view = layoutInflater.inflate(R.layout.row_repair_summary, null, false)
        view.findViewById<TextView>(R.id.key).text = repair.stabilization_repair_type?.name
        view.findViewById<TextView>(R.id.value).text =
            CurrencyQuantity(costIncome.toString(), repair.estimated_cost_currency).prettyString()
        requireView().findViewById<LinearLayout>(R.id.summary).addView(view)
        return costIncome
    }


    /**
     * Used by the showProgress hook of the estimates request.
     */
    override fun showProgress() {
        requireView().findViewById<LoadingView>(R.id.loader).visibility = View.VISIBLE
    }

    /**
     * Used by the hideProgress hook of the estimates request.
     */
    override fun hideProgress() {
        requireView().findViewById<LoadingView>(R.id.loader).visibility = View.GONE
    }
}
