/*
 * Shows the signed-in user's insurance claims as a list fetched from the insurance API, and
 * reloads it on every resume and on pull-to-refresh. Each load clears the adapter and shows the
 * loader, then sends one Volley GET. The response's data array is parsed into InsuranceClaim
 * objects, or the empty-state panel is shown. Tapping a claim opens InsuranceClaimActivity. The
 * empty-state browse button calls back into the hosting InsuranceProtocol.
 */
package global.ibuild.modules.insurance_module.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response

import global.ibuild.R
import global.ibuild.libraries.IbuildJsonObjectRequest
import global.ibuild.libraries.IbuildRecyclerView
import global.ibuild.libraries.crush_tracker.ExceptionHandler
import global.ibuild.libraries.enums.ExtrasTag
import global.ibuild.modules.fundimjanja.Commoners.BaseFragment
import global.ibuild.modules.insurance_module.activities.InsuranceClaimActivity
import global.ibuild.modules.insurance_module.adapters.InsuranceClaimsAdapter
import global.ibuild.modules.insurance_module.interfaces.InsuranceClaimListener
import global.ibuild.modules.insurance_module.interfaces.InsuranceProtocol
import global.ibuild.modules.insurance_module.models.InsuranceClaim
import global.ibuild.modules.main_files.custom_views.LoadingView
import global.ibuild.modules.shared_files.IBuildLinearLayoutManager
import global.ibuild.modules.shared_files.Utils
import global.ibuild.modules.support_modules.helpers.AppConfig
import global.ibuild.modules.support_modules.helpers.AppController
import global.ibuild.modules.support_modules.helpers.SessionManager

import org.json.JSONObject

class InsuranceClaimsFragment : BaseFragment(), InsuranceClaimListener {

    companion object {

        /**
         * Stores the host's protocol only in a field, not in the arguments Bundle. An instance
         * made any other way keeps protocol null, so the browse button's safe call then does
         * nothing.
         */
        fun newInstance(protocol: InsuranceProtocol) = InsuranceClaimsFragment().apply {
            this.protocol = protocol
        }
    }

    private var protocol: InsuranceProtocol? = null
    private val TAG = javaClass.simpleName
    /**
     * Fetched once when the fragment is constructed; its userId is read again on each load, and
     * the same object feeds the request headers.
     */
    internal val session = SessionManager.session()
    /**
     * Created in ViewCreated. loadClaims relies on that having run first, which holds because
     * onResume comes after the view is created.
     */
    private lateinit var claimsAdapter: InsuranceClaimsAdapter

    override fun CreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_insurance_claims, container, false)
    }

    override fun ViewCreated(view: View, savedInstanceState: Bundle?) {
        super.ViewCreated(view, savedInstanceState)

        Utils.setOnClickListener(requireView().findViewById<Button>(R.id.browseOfferings), View.OnClickListener { protocol?.browseOfferings() })
        // Pull-to-refresh reruns the whole load, so the list is cleared and the loader shown
        // before the new request goes out.
        Utils.setOnRefreshListener(requireView().findViewById<SwipeRefreshLayout>(R.id.refresh), SwipeRefreshLayout.OnRefreshListener { loadClaims() })

        claimsAdapter = InsuranceClaimsAdapter(this)

        val recycler = requireView().findViewById<IbuildRecyclerView>(R.id.recycler)
        recycler.setHasFixedSize(true)
        recycler.layoutManager = IBuildLinearLayoutManager(myActivity())
        recycler.adapter = claimsAdapter
    }

    override fun onResume() {
        super.onResume()
        // Loading on every resume means that coming back from InsuranceClaimActivity, or from any
        // other screen, fetches the list again.
        loadClaims()
    }

    private fun loadClaims() {

        // The response appends through addClaims, so clearing first keeps rows from an earlier
        // load out of the new result.
        claimsAdapter.clear()
        showLoading()

        // For a session userId of 42, this yields INSURANCE_URL() followed by claims?user_id=42.
        val url = AppConfig.INSURANCE_URL() + "claims?user_id=${session.userId}"

        val jsonRequest: IbuildJsonObjectRequest =
                object : IbuildJsonObjectRequest(
                        Request.Method.GET,
                        url,
                        Response.Listener<JSONObject> { response ->
                            Utils.LogI(TAG, response)

                            try {

                                val dataArr = Utils.getJSONArray(response, "data")

                                // A missing data array and a zero-length one are handled the same
                                // way: both show the empty-state panel instead of an empty list.
                                if (dataArr != null && dataArr.length() > 0) {

                                    // Indices run 0 until length, so a data array of three objects
                                    // yields three claims in the server's order.
                                    val claims = (0 until dataArr.length()).map { InsuranceClaim.fromJson(Utils.getJSONObject(dataArr, it)) }
                                    claimsAdapter.addClaims(claims)

                                    showData()

                                } else {
                                    showEmptyState()
                                }


                            } catch (e: Exception) {
                                // If parsing any entry throws, the whole batch is dropped before
                                // addClaims. The empty state is shown, and the error is reported
                                // with the url and raw response while the app carries on.
                                showEmptyState()
                                ExceptionHandler.handleAndContinue(e, AppController.getAppContext(), this@InsuranceClaimsFragment, url, response)
                            }
                        },
                        Response.ErrorListener { error ->

                            showEmptyState()
                            // Network and HTTP failures also end on the empty-state panel, with
                            // the Volley error handed to ExceptionHandler.
                            ExceptionHandler.handleAndContinue(error, AppController.getAppContext(), this@InsuranceClaimsFragment, url, error)

                        }) {

                    // Headers are built from the session and host activity each time Volley asks
                    // for them, not when the request object is created.
                    override fun getHeaders(): Map<String, String> = AppConfig.getHeadersForJsonUSER(session, myActivity())
                }

        jsonRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        AppController.getInstance().addToRequestQueue(jsonRequest)

    }

    override fun onClaimSelected(claim: InsuranceClaim) {

        // The claim, coverage and purchase ids travel as extras keyed by ExtrasTag, so the detail
        // screen can identify the claim.
        val intent = Utils.Intent(myActivity(), InsuranceClaimActivity::class.java)

        Utils.putIntentExtra(intent, ExtrasTag.claimId, claim.id)
        Utils.putIntentExtra(intent, ExtrasTag.coverageId, claim.coverageId)
        Utils.putIntentExtra(intent, ExtrasTag.purchaseId, claim.purchaseId)

        Utils.startActivity(this, intent)
    }

    /**
     * Each of the three view helpers hides two of loader, list and empty panel and shows the
     * third, so only one is visible afterwards. Only showData and showEmptyState stop the
     * swipe-refresh spinner, which stays up while a load is running.
     */
    private fun showLoading() {
        hideViews(requireView().findViewById<IbuildRecyclerView>(R.id.recycler), requireView().findViewById<ConstraintLayout>(R.id.emptyLayout))
        showViews(requireView().findViewById<LoadingView>(R.id.loader))
    }

    private fun showData() {
        hideViews(requireView().findViewById<LoadingView>(R.id.loader), requireView().findViewById<ConstraintLayout>(R.id.emptyLayout))
        showViews(requireView().findViewById<IbuildRecyclerView>(R.id.recycler))
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false
    }

    private fun showEmptyState() {
        hideViews(requireView().findViewById<IbuildRecyclerView>(R.id.recycler), requireView().findViewById<LoadingView>(R.id.loader))
        showViews(requireView().findViewById<ConstraintLayout>(R.id.emptyLayout))
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing = false

        // The message and icon are set on every entry into the empty state, filling the shared
        // empty layout with claims-specific content.
        requireView().findViewById<TextView>(R.id.emptyMessage).text = getString(R.string.no_claims_submitted)
        requireView().findViewById<ImageView>(R.id.emptyIcon).setImageResource(R.drawable.ic_submit_claim_large)
    }
}
